/*
 * View binding for the output-resolution selection screen, exposing its back button and the
 * RecyclerView that lists the choices. inflate routes through the library's inflateInternal with
 * the default component and casts the result to this type.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bravaren.manycam.R;

public abstract class OutputResolutionSelectionFragmentBinding extends ViewDataBinding {
  public final AppCompatImageButton backButton;

  public final RecyclerView recyclerView;

  /**
   * The header card is received but not stored, so code that needs it must look it up from the
   * root view.
   */
  protected OutputResolutionSelectionFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatImageButton backButton, CardView header,
      RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backButton = backButton;
    this.recyclerView = recyclerView;
  }

  public static OutputResolutionSelectionFragmentBinding inflate(LayoutInflater inflater) {
    return inflateInternal(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static OutputResolutionSelectionFragmentBinding inflateInternal(
      LayoutInflater inflater, Object component) {
    // Inflated with no parent and attachToRoot false, so the caller attaches the root.
    return (OutputResolutionSelectionFragmentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.output_resolution_selection_fragment, null, false, component);
  }
}
