/*
 * Base fragment whose subclasses must create a ChildAwareFragment controller. They may also
 * override hooks for showing, hiding, orientation events, cancel and dismiss rules, and direction.
 * The defaults do nothing, return false, or return Rotation.DOWN.
 */
package app.topbar;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;

import app.media.Rotation;
import app.screen.Orientation;

import java.util.Objects;

public abstract class BaseSlideFragment extends Fragment {
  public boolean isCancelable(){
    return false;
  }

  public abstract ChildAwareFragment createController();

  public void onHide() {
    // empty
  }

  public void onShow() {
    // empty
  }

  public boolean isDismissible() {
    return false;
  }

  public Rotation getDefaultDirection() {
    return Rotation.DOWN;
  }

  public void onEvent(Orientation event) {
    // empty
  }

  /**
   * Throws NullPointerException before a view exists or once the view is detached. The cast
   * assumes the parent is a ViewGroup.
   */
  public ViewGroup getParentContainer() {
    View view = getView();
    Objects.requireNonNull(view);
    ViewParent parent = view.getParent();
    Objects.requireNonNull(parent);
    return (ViewGroup) parent;
  }
}
