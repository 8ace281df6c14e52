/*
 * Fragment panel that shows one settings page at a time inside settings_panel_scroll_view, chosen
 * through the Section enum. The four page fragments are built once in the constructor.
 * showFragment swaps the current page out with a remove-and-add transaction and tracks it in
 * currentFragment, whose id is saved and looked up again when the panel is recreated. Every
 * onCreateView opens the main page.
 */
package com.bravaren.manycam.ui.activity.start;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravaren.manycam.R;
import com.bravaren.manycam.logging.AppLog;
import com.bravaren.manycam.ui.activity.start.settings.AccountSettingsFragment;
import com.bravaren.manycam.ui.activity.start.settings.MainSettingsFragment;
import com.bravaren.manycam.ui.activity.start.settings.OutputsSettingsFragment;
import com.bravaren.manycam.ui.activity.start.settings.SettingsFragment;
import com.bravaren.manycam.ui.activity.start.settings.SourcesSettingsFragment;
import com.bravaren.manycam.ui.controls.DrawerLayout;

public class SettingsPanel extends BasePanel {

    private static final String TAG = SettingsPanel.class.getSimpleName();

    /**
     * Compared by identity against the four page fields, so a fragment restored in onCreate never
     * matches any of them.
     */
    private Fragment currentFragment;

    private MainSettingsFragment mainFragment;
    private AccountSettingsFragment accountFragment;
    private SourcesSettingsFragment sourcesFragment;
    private OutputsSettingsFragment outputsFragment;


    public SettingsPanel() {
        mainFragment = new MainSettingsFragment();
        accountFragment = new AccountSettingsFragment();
        sourcesFragment = new SourcesSettingsFragment();
        outputsFragment = new OutputsSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_panel, container, false);
        showMain();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null)
                throw new NullPointerException("Failed to find fragment manager");
            // The saved id is the container id returned by getId, stored under a key taken from a
            // string resource. The constructor builds new fragment objects, so the first showMain
            // from onCreateView removes this restored fragment and adds mainFragment.
            currentFragment = fragmentManager.findFragmentById(savedInstanceState.getInt(getString(R.string.current_fragment)));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentFragment != null) {
            outState.putInt(getString(R.string.current_fragment), currentFragment.getId());
        }
    }

    public void setDrawerLayout(DrawerLayout value) {
        mainFragment.setDrawerLayout(value);
    }

    public void showMain() {
        showSection(Section.Main);
    }

    public void showSection(Section value) {
        switch (value) {
            case Main:
                showFragment(mainFragment);
                break;
            case Account:
                showFragment(accountFragment);
                break;
            case Sources:
                showFragment(sourcesFragment);
                break;
            case Outputs:
                showFragment(outputsFragment);
                break;
        }
    }

    private void showFragment(SettingsFragment fragment) {
        AppLog.info(TAG, "Changing fragment: %s", fragment);

        fragment.setPanel(this);
        fragment.refresh();

        if (currentFragment == fragment) {
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            // With no fragment manager, currentFragment stays unchanged and no page is swapped in.
            return;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (currentFragment != null) {
            fragmentTransaction.remove(currentFragment);
        }

        // Updated before commit. commit only schedules the transaction, so the fragment manager
        // applies the swap later.
        currentFragment = fragment;
        fragmentTransaction.add(R.id.settings_panel_scroll_view, fragment);
        fragmentTransaction.commit();
    }

    public enum Section {
        Main,
        Account,
        Sources,
        Outputs,
        Rtmp,
    }

}
