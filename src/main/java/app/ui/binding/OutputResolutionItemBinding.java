/*
 * View binding for one row of an output-resolution list, exposing the row's title text view and
 * its radio button. Callers get an instance through inflate, which passes the default binding
 * component to the library's inflateInternal and casts the object it returns to this type.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.bravaren.manycam.R;

public abstract class OutputResolutionItemBinding extends ViewDataBinding {
  public final AppCompatTextView itemTitle;

  public final AppCompatRadioButton radioButton;

  protected OutputResolutionItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView itemTitle, AppCompatRadioButton radioButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.itemTitle = itemTitle;
    this.radioButton = radioButton;
  }

  public static OutputResolutionItemBinding inflate(LayoutInflater inflater) {
    return inflateInternal(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static OutputResolutionItemBinding inflateInternal(LayoutInflater inflater,
      Object component) {
    // Inflates with no parent and attachToRoot false, so the caller must attach the returned root
    // view itself.
    return (OutputResolutionItemBinding)ViewDataBinding.inflateInternal(inflater, R.layout.output_resolution_item, null, false, component);
  }
}
