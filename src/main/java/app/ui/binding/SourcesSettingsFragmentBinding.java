/*
 * View binding for the sources settings screen. It keeps the back button and five SwitchCompat
 * toggles, and it holds a SettingsToggleViewModel whose option states drive those toggles.
 * Instances come from inflate through the library's inflateInternal with the default component.
 * The concrete subclass supplies setViewModel, which stores the model and schedules a rebind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.bravaren.manycam.R;

import ui.settings.SettingsToggleViewModel;

public abstract class SourcesSettingsFragmentBinding extends ViewDataBinding {
  public final AppCompatImageButton backButton;

  public final SwitchCompat localVideoSwitch;

  public final SwitchCompat loopMovieSwitch;

  public final SwitchCompat playbackOnTransitionSwitch;

  public final SwitchCompat remoteDevicesSwitch;

  public final SwitchCompat simplifiedPickerSwitch;

  /**
   * Set only through setViewModel. Each rebind reads it, and so do the switch listeners, which do
   * nothing while it is null.
   */
  protected SettingsToggleViewModel mViewModel;

  /**
   * Receives twenty-three views but keeps only six. The section containers, titles, dividers and
   * header are dropped, so they can be reached only from the root view.
   */
  protected SourcesSettingsFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView appCompatTextView, AppCompatImageButton backButton,
      ConstraintLayout cameraSetupSection, AppCompatTextView cameraSetupSectionTitle, View divider1,
      View divider2, CardView header, ConstraintLayout localVideoSection,
      AppCompatTextView localVideoSectionTitle, SwitchCompat localVideoSwitch,
      ConstraintLayout loopMovieItem, AppCompatTextView loopMovieTitle,
      SwitchCompat playbackOnTransitionSwitch, SwitchCompat loopMovieSwitch,
      ConstraintLayout playbackOnTransitionItem, AppCompatTextView playbackOnTransitionTitle,
      ConstraintLayout remoteDevicesSection, AppCompatTextView remoteDevicesSectionTitle,
      SwitchCompat simplifiedPickerSwitch, SwitchCompat remoteDevicesSwitch,
      ConstraintLayout useSimplifiedPickerItem, AppCompatTextView useSimplifiedPickerTips,
      AppCompatTextView useSimplifiedPickerTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backButton = backButton;
    this.localVideoSwitch = localVideoSwitch;
    this.playbackOnTransitionSwitch = playbackOnTransitionSwitch;
    this.loopMovieSwitch = loopMovieSwitch;
    this.simplifiedPickerSwitch = simplifiedPickerSwitch;
    this.remoteDevicesSwitch = remoteDevicesSwitch;
  }

  public static SourcesSettingsFragmentBinding inflate(LayoutInflater inflater) {
    return inflateInternal(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SourcesSettingsFragmentBinding inflateInternal(LayoutInflater inflater,
      Object component) {
    // Inflated without a parent and not attached, so the caller adds the root to its container.
    return (SourcesSettingsFragmentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.sources_settings_fragment, null, false, component);
  }

  /**
   * Implementations store the model and schedule a rebind. Passing null leaves every switch
   * unchecked on the next pass.
   */
  public abstract void setViewModel(SettingsToggleViewModel viewModel);
}
