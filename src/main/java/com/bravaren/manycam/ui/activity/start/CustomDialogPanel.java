/*
 * A slide panel that shows one ChildAwareFragment in its child_fragment_container through the
 * parent fragment manager. Direction, cancel and dismiss answers and orientation events go to that
 * fragment when one is set, and to the base class otherwise. The fragment's screen name is its
 * transaction tag and is saved in the state bundle, so the same instance can be found again after
 * recreation. setContentFragment swaps fragments in one transaction, and onShow removes the
 * current fragment.
 */
package com.bravaren.manycam.ui.activity.start;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.logging.LoggerFacade;
import app.screen.Orientation;
import app.media.Rotation;
import app.topbar.BaseSlideFragment;
import app.topbar.ChildAwareFragment;

import com.bravaren.manycam.R;

public class CustomDialogPanel extends BaseSlideFragment {
    private ChildAwareFragment contentFragment;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lookup relies on setContentFragment using getScreenName as the tag. If no fragment
        // has that tag, contentFragment stays null, and a fragment of another type fails the cast.
        if (savedInstanceState != null && savedInstanceState.containsKey("custom_panel_current_fragment")) {
            contentFragment = (ChildAwareFragment) getParentFragmentManager().findFragmentByTag (
                    savedInstanceState.getString("custom_panel_current_fragment"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here: the fragment manager adds the view to the container.
        rootView = inflater.inflate(R.layout.custom_dialog_panel, container, false);

        if (contentFragment != null) {
            // Colors the panel only when a fragment was restored in onCreate; later fragments are
            // colored in setContentFragment.
            rootView.setBackgroundColor(getResources().getColor(contentFragment.getBackgroundColor()));
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (contentFragment != null) {
            outState.putString("custom_panel_current_fragment", contentFragment.getScreenName());
        }
    }

    @Override
    public ChildAwareFragment createController() {
        return contentFragment;
    }

    @Override
    public Rotation getDefaultDirection() {
        return contentFragment != null ? contentFragment.getDirection() : super.getDefaultDirection();
    }

    @Override
    public boolean isCancelable() {
        return contentFragment != null ? contentFragment.isBlocking() : super.isCancelable();
    }

    @Override
    public void onShow() {
        // Skipped once the fragment's state is saved, since committing a transaction after that
        // throws IllegalStateException. Otherwise the fragment is removed, deactivated and the
        // reference cleared, so the delegating getters fall back to the base class.
        if (contentFragment != null && !contentFragment.isStateSaved()) {
            FragmentManager fragmentManager = getParentFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(contentFragment);
            ft.commit();
            contentFragment.deactivate();
            contentFragment = null;
        }
    }

    @Override
    public void onHide() {
        if (contentFragment != null) {
            contentFragment.activate();
        }
    }

    @Override
    public void onEvent(Orientation data) {
        if (contentFragment != null) {
            contentFragment.dispatchEvent(data);
        }
    }

    @Override
    public boolean isDismissible() {
        return contentFragment != null ? contentFragment.isDrawerLocked() : super.isDismissible();
    }

    /**
     * A non-null argument needs rootView, so this must not run before onCreateView. The background
     * is applied even when the same fragment is passed again.
     */
    public void setContentFragment(ChildAwareFragment contentFragment) {
        if (contentFragment != null) {
            rootView.setBackgroundColor(getResources().getColor(contentFragment.getBackgroundColor()));
        }

        // Passing the current fragment again makes no transaction.
        if (this.contentFragment == contentFragment) {
            return;
        }

        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Removal of the old fragment and addition of the new one share a single commit; a null
        // argument only removes.
        if (this.contentFragment != null) {
            LoggerFacade.info("Fragments", String.format("add root: %s", this.contentFragment.toString()));
            ft.remove(this.contentFragment);
        }

        this.contentFragment = contentFragment;

        if (this.contentFragment != null) {
            LoggerFacade.info("Fragments", String.format("add root: %s", this.contentFragment.toString()));
            // The screen name becomes the tag that onSaveInstanceState stores and onCreate looks
            // up.
            ft.add(R.id.child_fragment_container, this.contentFragment, this.contentFragment.getScreenName());
        }

        ft.commit();
    }
}
