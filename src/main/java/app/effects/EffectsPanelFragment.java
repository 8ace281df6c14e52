/*
 * Hosts three effect selectors as tabs of a panel and shows the chosen one in a child container.
 * Each selector is looked up or created by its tag, given this panel so it can close it, and
 * attached to a tab. Selecting a tab stores its index in effect storage and swaps the child
 * fragment. Touches on the panel root go to a gesture detector that forwards flings and single
 * taps to the visible selector. The stored tab index is reapplied in onResume, and the visible
 * selector's tag is saved so it can be found again after recreation.
 */
package app.effects;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import javax.inject.Inject;

import app.di2.Injector;

import javax.inject.Inject;
import app.media.FragmentHelper;
import app.media.Rotation;
import app.screen.Orientation;
import app.topbar.ChildAwareFragment;

import com.google.android.material.tabs.TabLayout;
import com.bravaren.manycam.R;

import storage.EffectSelectorStorage;
import storage.StorageRegistry;

public class EffectsPanelFragment extends ChildAwareFragment {

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Effect storage from the registry; the selected tab index kept here outlives the view.
     */
    private EffectSelectorStorage settings;

    private TabLayout tabLayout;
    private FilterSelectionFragment filterFragment;
    private DistortionSelectionFragment distortionFragment;
    private ObjectSelectorFragment objectFragment;

    /**
     * The selector currently added to the container, or null before the first tab is shown.
     */
    private BaseEffectFragment currentEffect;

    public EffectsPanelFragment() {
        Injector.inject(this);
    }

    @Inject
    void setSettings(StorageRegistry storage) {
        settings = storage.getEffectStorage();
    }

    public void resetSettingsMode() {
        // Index 2 is the third tab added, the objects tab; a stored 2 falls back to the filters
        // tab at 0, and other indices stay.
        if (settings.getSelectedTab() == 2) {
            settings.setSelectedTab(0);
        }
    }

    public void enterEditMode() {
        // The stored index is applied when onResume selects the tab.
        settings.setSelectedTab(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreChildren(savedInstanceState);

        View root = inflater.inflate(R.layout.effects_panel_fragment_layout, container, false);
        tabLayout = root.findViewById(R.id.tab_layout);

        FragmentManager fm = getChildFragmentManager();

        // These tags equal the screen names that the filter and distortion selectors return, which
        // are the same tags showEffect adds them under.
        filterFragment = (FilterSelectionFragment) FragmentHelper.findOrCreate("filter_selection_fragment", fm, FilterSelectionFragment::new);
        distortionFragment = (DistortionSelectionFragment) FragmentHelper.findOrCreate("distortion_selection_fragment", fm, DistortionSelectionFragment::new);
        objectFragment = (ObjectSelectorFragment) FragmentHelper.findOrCreate("object_selection_fragment", fm, ObjectSelectorFragment::new);

        String effectFragmentTag = null;
        if (savedInstanceState != null) {
            effectFragmentTag = savedInstanceState.getString("effects_current", null);
        }

        if (effectFragmentTag != null) {
            // noEffect is the factory here and only returns null, so no new selector is made for a
            // saved tag.
            currentEffect = (BaseEffectFragment) FragmentHelper.findOrCreate(effectFragmentTag, fm, EffectsPanelFragment::noEffect);
        }

        // Tab order is filters 0, distortions 1, objects 2, matching the indices stored in
        // settings.
        addEffectTab(R.string.filters, filterFragment);
        addEffectTab(R.string.distortions, distortionFragment);
        addEffectTab(R.string.objects, objectFragment);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Records the new index and swaps the container to the tab's selector; reselecting
                // a tab does nothing.
                settings.setSelectedTab(tabLayout.getSelectedTabPosition());
                showEffect((BaseEffectFragment) tab.getTag());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        ImageView buttonClose = root.findViewById(R.id.button_close);
        buttonClose.setOnClickListener(this::onCloseClicked);

        GestureDetector gestureDetector = new GestureDetector(requireActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only vertical velocity is forwarded, and BaseEffectFragment.onFling always
                // returns false, so flings are never reported as handled.
                return currentEffect != null && currentEffect.onFling(e1, e2, velocityY);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return currentEffect != null && currentEffect.onSingleTap();
            }
        });

        // Returning true takes every touch on the panel root so events do not pass to views
        // beneath; performClick on release keeps accessibility click handling.
        root.setOnTouchListener((v, e) -> {
            gestureDetector.onTouchEvent(e);
            if (e.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }

            return true;
        });

        return root;
    }

    @Override
    public boolean isDrawerLocked() {
        return true;
    }

    @Override
    public boolean isBlocking() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }

        return super.isBlocking();
    }

    @Override
    public void onResume() {
        // Re-selects the stored tab; if it is the restored currentEffect, showEffect returns early
        // and nothing is added again.
        super.onResume();
        selectTab(settings.getSelectedTab());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (filterFragment.getId() != 0) {
            outState.putInt("filter_selection_fragment", filterFragment.getId());
        }
        if (distortionFragment.getId() != 0) {
            outState.putInt("distortion_selection_fragment", distortionFragment.getId());
        }
        if (objectFragment.getId() != 0) {
            outState.putInt("object_selection_fragment", objectFragment.getId());
        }

        // Only a selector attached to a container (non-zero id) is saved, by its screen name, for
        // onCreateView to look up.
        if (currentEffect != null && currentEffect.getId() != 0) {
            outState.putString("effects_current", currentEffect.getScreenName());
        }
    }

    @Override
    public void dispatchEvent(Orientation orientation) {
        super.dispatchEvent(orientation);

        // Orientation changes are passed on to the visible selector only.
        if (currentEffect != null) {
            currentEffect.dispatchEvent(orientation);
        }
    }

    @Override
    public Rotation getDirection() {
        return Rotation.UP;
    }

    @Override
    public int getBackgroundColor() {
        return android.R.color.transparent;
    }

    @Override
    public String getScreenName() {
        return "effects_panel_fragment";
    }

    private void addEffectTab(@StringRes int name, BaseEffectFragment fragment) {
        fragment.setPanel(this);

        TabLayout.Tab tab = tabLayout.newTab().setText(name).setTag(fragment);
        tabLayout.addTab(tab);
    }

    private static ChildAwareFragment noEffect() {
        return null;
    }

    private void selectTab(int index) {
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tabLayout.selectTab(tab);
            showEffect((BaseEffectFragment) tab.getTag());
        }
    }

    private void showEffect(BaseEffectFragment fragment) {
        // Ignores null tags and the selector already shown, so the same fragment is never added
        // twice.
        if (fragment == null || currentEffect == fragment) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Removing the old selector and adding the new one in one transaction keeps a single
        // selector in the container.
        if (currentEffect != null) {
            transaction.remove(currentEffect);
        }

        currentEffect = fragment;
        // Added under its screen name, the tag saved in onSaveInstanceState and looked up in
        // onCreateView.
        transaction.add(R.id.effect_selector_container, fragment, fragment.getScreenName());
        transaction.commit();
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

}
