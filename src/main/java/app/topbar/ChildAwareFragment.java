/*
 * Links fragments into a parent/child chain in R.id.child_fragment_container. Children are added
 * through the parent fragment manager, so parent and child sit in one manager and hold plain
 * references to each other. Screen names serve as tags: onSaveInstanceState stores them and
 * restoreChildren uses them to rebuild the references. dismiss and dismissAll close this fragment,
 * its descendants, or the drawer at the root.
 */
package app.topbar;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.controls.DrawerLayout;

import java.util.Objects;

import app.effects.EffectsPanelFragment;
import app.logging.LoggerFacade;
import app.media.Callback;
import app.media.Rotation;
import app.screen.Orientation;

public abstract class ChildAwareFragment extends Fragment {
    private DrawerLayout drawer;
    private ChildAwareFragment parent;
    private ChildAwareFragment child;
    private boolean active;

    protected EffectsPanelFragment.DismissListener dismissListener;

    public ChildAwareFragment() {
        // Required empty public constructor
    }

    public void deactivate() {
        this.active = false;
    }

    public void activate() {
        this.active = true;
    }

    /**
     * Forwards the event down the chain only; subclasses override this to react to it.
     */
    public void dispatchEvent(Orientation event) {
        if(child != null) child.dispatchEvent(event);
    }

    /**
     * Commit is asynchronous, but the links are set at once, so child is non-null before the
     * fragment attaches. The screen-name tag is what restoreChildren later searches for.
     */
    public void addChild(ChildAwareFragment fragment) {
        LoggerFacade.info("Fragments", String.format("add child: %s", fragment.toString()));
        FragmentTransaction t = getParentFragmentManager().beginTransaction();
        t.add(R.id.child_fragment_container, fragment, fragment.getScreenName());
        t.commit();
        fragment.setParent(this);
        child = fragment;
    }

    /**
     * The manager instantiates the class from args, so the links are set only after commit, in
     * attachChildFragment, before the callback runs.
     */
    public void addChildFragment(Class<? extends ChildAwareFragment> fragment, Bundle args, String tag, Callback<ChildAwareFragment> callback) {
        LoggerFacade.info("Fragments", String.format("add child: %s", fragment.getCanonicalName()));
        FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.beginTransaction()
                .add(R.id.child_fragment_container, fragment, args, tag)
                .runOnCommit(() -> attachChildFragment(fragmentManager, callback))
                .commit();
    }

    private void attachChildFragment(FragmentManager manager, Callback<ChildAwareFragment> callback) {
        // Throws NullPointerException if the container holds no fragment after commit.
        ChildAwareFragment controller = (ChildAwareFragment) Objects.requireNonNull(manager.findFragmentById(R.id.child_fragment_container));
        controller.setParent(this);
        child = controller;
        callback.call(controller);
    }

    /**
     * A null bundle means nothing was saved. Only links that are still null are filled, and a tag
     * with no matching fragment leaves the link null.
     */
    protected void restoreChildren(Bundle savedInstanceState) {
        if(savedInstanceState == null) return;
        if(parent == null) {
            String parentTag = savedInstanceState.getString(getParentTag());
            parent = (ChildAwareFragment) getParentFragmentManager().findFragmentByTag(parentTag);
        }
        if(child == null) {
            String childTag = savedInstanceState.getString(getChildTag());
            child = (ChildAwareFragment) getParentFragmentManager().findFragmentByTag(childTag);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys derive from the screen name: a screen named Effects gives Effects_parent and
        // Effects_child.
        if(parent != null) {
            outState.putString(getParentTag(), parent.getScreenName());
        }
        if(child != null) {
            outState.putString(getChildTag(), child.getScreenName());
        }
    }

    private String getParentTag() {
        return String.format("%s_parent", getScreenName());
    }

    private String getChildTag() {
        return String.format("%s_child", getScreenName());
    }

    public ChildAwareFragment setDrawer(DrawerLayout drawer) {
        this.drawer = drawer;
        return this;
    }

    public void setDismissListener(EffectsPanelFragment.DismissListener listener) {
        dismissListener = listener;
    }

    public void setParent(ChildAwareFragment parent) {
        this.parent = parent;
    }
    /**
     * True only when a child exists and its isBlocking returns true.
     */
    public boolean handleBackPressed() {
        return child != null && child.isBlocking();
    }

    /**
     * The listener fires first. Then the parent removes this fragment, or, at the root, the drawer
     * closes.
     */
    public void dismiss() {
        if(dismissListener != null) {
            dismissListener.onDismiss();
        }
        if(parent != null) {
            parent.removeChild();
        } else if(drawer != null) {
            drawer.closeDrawer();
        }
    }

    protected void showToast(String message) {
        if(getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * No-op without a child; both links are cleared immediately after commit.
     */
    public void removeChild() {
        if(child != null) {
            FragmentTransaction t = getParentFragmentManager().beginTransaction();
            LoggerFacade.info("Fragments", String.format("remove child: %s", child.toString()));
            t.remove(child);
            t.commit();
            child.setParent(null);
            child = null;
        }
    }

    /**
     * Recurses to the deepest child first, and each level is removed by its parent on the way
     * back. For a chain A to B to C with A as the root: C makes B remove it, B makes A remove it,
     * then A runs dismiss and closes the drawer without animation. Only A's listener fires.
     */
    public void dismissAll() {
        if(child != null) {
            child.dismissAll();
        }
        if(parent != null) {
            parent.removeChild();
        } else {
            dismiss();
            if(drawer != null) drawer.closeDrawerWithoutAnimation();
        }
    }

    public abstract String getScreenName();

    public boolean isBlocking() {
        return false;
    }

    public boolean isSwipeEnabled() {
        return false;
    }

    public boolean isDrawerLocked() {
        return false;
    }

    public Rotation getDirection() {
        return Rotation.DOWN;
    }

    public boolean hasChild() {
        return child != null;
    }

    public boolean isActive() {
        return active;
    }

    public int getBackgroundColor(){
        return android.R.color.white;
    }
}
