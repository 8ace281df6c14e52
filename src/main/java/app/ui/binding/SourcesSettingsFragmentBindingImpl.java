/*
 * Keeps five SwitchCompat toggles in step with the Boolean ObservableFields of a
 * SettingsToggleViewModel, in both directions. A field change reaches onFieldChange through the
 * registration made in executeBindings, sets one dirty bit and requests a rebind; that pass reads
 * the field again, unboxes it and calls setChecked on the matching switch. Checked changes travel
 * back two ways: a CheckedChangeHandler calls a view-model setter chosen by its source id in
 * onChecked, and an InverseBindingListener writes isChecked into a field. All pending work sits in
 * the mDirtyFlags bitmask, which changes only under this object's lock.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CompoundButton;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;

import com.bravaren.manycam.R;

import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import checkbox.CheckedChangeHandler;
import ui.settings.SettingsToggleViewModel;

public class SourcesSettingsFragmentBindingImpl extends SourcesSettingsFragmentBinding implements
    CheckedChangeHandler.CheckedCallback  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps layout ids to slots 6 to 23 of the bindings array. Slot 0 is the root and slots 1 to 5
     * hold the five switches, which are not listed here; together that makes the 24 slots passed
     * to mapBindings.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.header, 6);
        sViewsWithIds.put(R.id.button_back, 7);
        sViewsWithIds.put(R.id.appCompatTextView, 8);
        sViewsWithIds.put(R.id.local_video_section, 9);
        sViewsWithIds.put(R.id.local_video_section_title, 10);
        sViewsWithIds.put(R.id.playback_on_transition_item, 11);
        sViewsWithIds.put(R.id.playback_on_transition_title, 12);
        sViewsWithIds.put(R.id.loop_movie_item, 13);
        sViewsWithIds.put(R.id.loop_movie_title, 14);
        sViewsWithIds.put(R.id.use_simplified_picker_item, 15);
        sViewsWithIds.put(R.id.use_simplified_picker_title, 16);
        sViewsWithIds.put(R.id.use_simplified_picker_tips, 17);
        sViewsWithIds.put(R.id.divider_1, 18);
        sViewsWithIds.put(R.id.camera_setup_section, 19);
        sViewsWithIds.put(R.id.camera_setup_section_title, 20);
        sViewsWithIds.put(R.id.divider_2, 21);
        sViewsWithIds.put(R.id.remote_devices_section, 22);
        sViewsWithIds.put(R.id.remote_devices_section_title, 23);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    private final CompoundButton.OnCheckedChangeListener mCallback1;
    private final CompoundButton.OnCheckedChangeListener mCallback2;
    private final CompoundButton.OnCheckedChangeListener mCallback3;
    private final CompoundButton.OnCheckedChangeListener mCallback4;
    private final CompoundButton.OnCheckedChangeListener mCallback5;
    // Inverse Binding Event Handlers
    private InverseBindingListener localVideoSwitchandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // writes the switch state back into viewModel.secondOptionState
            boolean callbackArg_0 = localVideoSwitch.isChecked();
            ObservableField<Boolean> viewModelSecondOptionState = null;
            boolean viewModelSecondOptionStateJavaLangObjectNull = false;
            boolean viewModelJavaLangObjectNull = false;
            SettingsToggleViewModel viewModel = mViewModel;
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModelSecondOptionState = viewModel.getSecondOptionState();

                viewModelSecondOptionStateJavaLangObjectNull = (viewModelSecondOptionState) != (null);
                if (viewModelSecondOptionStateJavaLangObjectNull) {
                    // set() notifies the field's observers. This binding watches the field as slot
                    // 3, so onFieldChange(3, ..., 0) sets bit 0x8, and the next pass calls
                    // setChecked on localVideoSwitch with the value just written, which the switch
                    // already shows.
                    viewModelSecondOptionState.set(((boolean) callbackArg_0));
                }
            }
        }
    };
    /**
     * Uses the same null guards as the local-video listener. Its target field is watched as slot
     * 4, so a write here sets bit 0x10 and applies the value to playbackOnTransitionSwitch again.
     */
    private InverseBindingListener playbackOnTransitionSwitchandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // writes the switch state back into viewModel.thirdOptionState
            boolean callbackArg_0 = playbackOnTransitionSwitch.isChecked();
            ObservableField<Boolean> viewModelThirdOptionState = null;
            SettingsToggleViewModel viewModel = mViewModel;
            boolean viewModelThirdOptionStateJavaLangObjectNull = false;
            boolean viewModelJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModelThirdOptionState = viewModel.getThirdOptionState();

                viewModelThirdOptionStateJavaLangObjectNull = (viewModelThirdOptionState) != (null);
                if (viewModelThirdOptionStateJavaLangObjectNull) {
                    viewModelThirdOptionState.set(((boolean) callbackArg_0));
                }
            }
        }
    };
    /**
     * Its field is watched as slot 2, so a write sets bit 0x4 and the next pass applies the value
     * to loopMovieSwitch again.
     */
    private InverseBindingListener loopMovieSwitchandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // writes the switch state back into viewModel.firstOptionState
            boolean callbackArg_0 = loopMovieSwitch.isChecked();
            boolean viewModelFirstOptionStateJavaLangObjectNull = false;
            boolean viewModelJavaLangObjectNull = false;
            SettingsToggleViewModel viewModel = mViewModel;
            ObservableField<Boolean> viewModelFirstOptionState = null;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModelFirstOptionState = viewModel.getFirstOptionState();

                viewModelFirstOptionStateJavaLangObjectNull = (viewModelFirstOptionState) != (null);
                if (viewModelFirstOptionStateJavaLangObjectNull) {
                    viewModelFirstOptionState.set(((boolean) callbackArg_0));
                }
            }
        }
    };
    /**
     * Its field is watched as slot 0, so a write sets bit 0x1 and the value is applied to
     * simplifiedPickerSwitch again.
     */
    private InverseBindingListener simplifiedPickerSwitchandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // writes the switch state back into viewModel.fourthOptionState
            boolean callbackArg_0 = simplifiedPickerSwitch.isChecked();
            boolean viewModelFourthOptionStateJavaLangObjectNull = false;
            boolean viewModelJavaLangObjectNull = false;
            SettingsToggleViewModel viewModel = mViewModel;
            ObservableField<Boolean> viewModelFourthOptionState = null;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModelFourthOptionState = viewModel.getFourthOptionState();

                viewModelFourthOptionStateJavaLangObjectNull = (viewModelFourthOptionState) != (null);
                if (viewModelFourthOptionStateJavaLangObjectNull) {
                    viewModelFourthOptionState.set(((boolean) callbackArg_0));
                }
            }
        }
    };
    /**
     * Its field is watched as slot 1, so a write sets bit 0x2 and the value is applied to
     * remoteDevicesSwitch again.
     */
    private InverseBindingListener remoteDevicesSwitchandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // writes the switch state back into viewModel.fifthOptionState
            boolean callbackArg_0 = remoteDevicesSwitch.isChecked();
            boolean viewModelFifthOptionStateJavaLangObjectNull = false;
            ObservableField<Boolean> viewModelFifthOptionState = null;
            boolean viewModelJavaLangObjectNull = false;
            SettingsToggleViewModel viewModel = mViewModel;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModelFifthOptionState = viewModel.getFifthOptionState();

                viewModelFifthOptionStateJavaLangObjectNull = (viewModelFifthOptionState) != (null);
                if (viewModelFifthOptionStateJavaLangObjectNull) {
                    viewModelFifthOptionState.set(((boolean) callbackArg_0));
                }
            }
        }
    };

    public SourcesSettingsFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings fills 24 slots from the root's view hierarchy before the private constructor
        // casts them.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 24, sIncludes, sViewsWithIds));
    }
    private SourcesSettingsFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 5 reserves observable slots 0 to 4, one for each ObservableField that
        // executeBindings registers.
        super(bindingComponent, root, 5
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[7]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[19]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[20]
            , (android.view.View) bindings[18]
            , (android.view.View) bindings[21]
            , (androidx.cardview.widget.CardView) bindings[6]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
            , (androidx.appcompat.widget.SwitchCompat) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[13]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[14]
            , (androidx.appcompat.widget.SwitchCompat) bindings[4]
            , (androidx.appcompat.widget.SwitchCompat) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[11]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[22]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[23]
            , (androidx.appcompat.widget.SwitchCompat) bindings[5]
            , (androidx.appcompat.widget.SwitchCompat) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[15]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[17]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[16]
            );
        // Tags are cleared on the root and the five switches once they are mapped; the id-mapped
        // views are not touched.
        this.localVideoSwitch.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.playbackOnTransitionSwitch.setTag(null);
        this.loopMovieSwitch.setTag(null);
        this.simplifiedPickerSwitch.setTag(null);
        this.remoteDevicesSwitch.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new CheckedChangeHandler(this, 2);
        // Each CheckedChangeHandler carries the source id that onChecked switches on. setListeners
        // in executeBindings decides which switch each handler serves.
        mCallback2 = new CheckedChangeHandler(this, 5);
        mCallback3 = new CheckedChangeHandler(this, 1);
        mCallback4 = new CheckedChangeHandler(this, 4);
        mCallback5 = new CheckedChangeHandler(this, 3);
        // Called last because the pass it schedules installs mCallback1 to mCallback5, which must
        // already exist.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // Replaces the all-ones initial value with the full-pass bit alone. That is enough,
            // because each per-field mask in executeBindings (0x61, 0x62, 0x64, 0x68, 0x70)
            // contains 0x40, and the listener block tests 0x40 directly.
            mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Also true for bits set while a pass is running, since that pass cleared the flags
            // before it read the model.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 1 is the viewModel variable id (the one setViewModel notifies).
        if (variableId == 1) {
            // An object of another type fails the cast with ClassCastException. Null is accepted,
            // clears the model, and the next pass unchecks every switch.
            setViewModel((SettingsToggleViewModel) variable);
            return true;
        }
        // Any other id is reported as not handled.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        // localFieldId is the slot given to updateRegistration in executeBindings: 0 is the
        // fourth, 1 the fifth, 2 the first, 3 the second and 4 the third option field. For
        // example, setting the fourth field to true calls this with (0, field, 0): bit 0x1 is set,
        // true is returned so a rebind is requested, and that pass updates simplifiedPickerSwitch.
        switch (localFieldId) {
            case 0 :
                return onLocalVideoChanged((ObservableField<Boolean>) variable, fieldId);
            case 1 :
                return onPlaybackChanged((ObservableField<Boolean>) variable, fieldId);
            case 2 :
                return onLoopMovieChanged((ObservableField<Boolean>) variable, fieldId);
            case 3 :
                return onSimplifiedPickerChanged((ObservableField<Boolean>) variable, fieldId);
            case 4 :
                return onRemoteDevicesChanged((ObservableField<Boolean>) variable, fieldId);
        }
        // Any other slot is ignored and requests no rebind.
        return false;
    }
    /**
     * Handler for slot 0. Bit 0x1 runs the fourth-field block and the simplifiedPickerSwitch
     * update again; a fieldId other than 0 changes nothing.
     */
    private boolean onLocalVideoChanged(ObservableField<Boolean> ViewModelSecondOptionState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Handler for slot 1. Bit 0x2 covers the fifth field and remoteDevicesSwitch.
     */
    private boolean onPlaybackChanged(ObservableField<Boolean> ViewModelThirdOptionState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Handler for slot 2. Bit 0x4 covers the first field and loopMovieSwitch.
     */
    private boolean onLoopMovieChanged(ObservableField<Boolean> ViewModelFirstOptionState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Handler for slot 3. Bit 0x8 covers the second field and localVideoSwitch.
     */
    private boolean onSimplifiedPickerChanged(ObservableField<Boolean> ViewModelFourthOptionState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * Handler for slot 4. Bit 0x10 covers the third field and playbackOnTransitionSwitch.
     */
    private boolean onRemoteDevicesChanged(ObservableField<Boolean> ViewModelFifthOptionState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(SettingsToggleViewModel ViewModel) {
        // Stored before the bit is set, so the requested pass reads the new model. Bit 0x20 is in
        // every per-field mask, so all five fields are read and registered again against this
        // model. Listeners stay as installed because 0x40 is not set.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        // Notifies observers registered on this binding that variable 1 changed, before the pass
        // is scheduled.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing the bits in one locked step means a change that arrives while views
        // are being updated sets new bits and gets its own pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // viewModel.fifthOptionState.get()
        boolean viewModelFifthOptionStateGet = false;
        // viewModel.secondOptionState
        ObservableField<Boolean> viewModelSecondOptionState = null;
        // viewModel.thirdOptionState.get()
        boolean viewModelThirdOptionStateGet = false;
        // viewModel.firstOptionState.get()
        boolean viewModelFirstOptionStateGet = false;
        // viewModel.fifthOptionState.get()
        java.lang.Boolean viewModelFifthOptionStateGetJavaLangBoolean = null;
        // viewModel
        SettingsToggleViewModel viewModel = mViewModel;
        // viewModel.fourthOptionState.get()
        boolean viewModelFourthOptionStateGet = false;
        // viewModel.fourthOptionState
        ObservableField<Boolean> viewModelFourthOptionState = null;
        // viewModel.firstOptionState
        ObservableField<Boolean> viewModelFirstOptionState = null;
        // viewModel.fifthOptionState
        ObservableField<Boolean> viewModelFifthOptionState = null;
        // viewModel.thirdOptionState
        ObservableField<Boolean> viewModelThirdOptionState = null;
        // viewModel.secondOptionState.get()
        boolean viewModelSecondOptionStateGet = false;
        // viewModel.thirdOptionState.get()
        java.lang.Boolean viewModelThirdOptionStateGetJavaLangBoolean = null;
        // viewModel.firstOptionState.get()
        java.lang.Boolean viewModelFirstOptionStateGetJavaLangBoolean = null;
        // viewModel.fourthOptionState.get()
        java.lang.Boolean viewModelFourthOptionStateGetJavaLangBoolean = null;
        // viewModel.secondOptionState.get()
        java.lang.Boolean viewModelSecondOptionStateGetJavaLangBoolean = null;


        // 0x7f spans all seven bits in use. If none is set, no field is read or registered.
        if ((dirtyFlags & 0x7fL) != 0) {


            // 0x61 combines the fourth field (0x1), the model (0x20) and the full pass (0x40). The
            // four blocks below follow the same pattern with 0x2, 0x4, 0x8 and 0x10.
            if ((dirtyFlags & 0x61L) != 0) {

                    // With a null model every field local stays null, so the get() calls below are
                    // skipped.
                    if (viewModel != null) {

                        // read viewModel.fourthOptionState
                        viewModelFourthOptionState = viewModel.getFourthOptionState();
                    }

                    // Points slot 0 at whichever field is current, replacing any earlier one, so
                    // later set() calls on it reach onFieldChange. With a null model the field is
                    // null and slot 0 watches nothing.
                    updateRegistration(0, viewModelFourthOptionState);


                    if (viewModelFourthOptionState != null) {

                        // read viewModel.fourthOptionState.get()
                        viewModelFourthOptionStateGetJavaLangBoolean = viewModelFourthOptionState.get();
                    }

                    // safeUnbox turns a null Boolean into false, so a missing model or an unset
                    // value shows the switch unchecked.
                    viewModelFourthOptionStateGet = ViewDataBinding.safeUnbox(viewModelFourthOptionStateGetJavaLangBoolean);
            }
            if ((dirtyFlags & 0x62L) != 0) {

                    if (viewModel != null) {

                        // read viewModel.fifthOptionState
                        viewModelFifthOptionState = viewModel.getFifthOptionState();
                    }

                    // Slot 1 tracks the fifth field, whose value goes to remoteDevicesSwitch
                    // below.
                    updateRegistration(1, viewModelFifthOptionState);


                    if (viewModelFifthOptionState != null) {

                        // read viewModel.fifthOptionState.get()
                        viewModelFifthOptionStateGetJavaLangBoolean = viewModelFifthOptionState.get();
                    }

                    viewModelFifthOptionStateGet = ViewDataBinding.safeUnbox(viewModelFifthOptionStateGetJavaLangBoolean);
            }
            if ((dirtyFlags & 0x64L) != 0) {

                    if (viewModel != null) {

                        // read viewModel.firstOptionState
                        viewModelFirstOptionState = viewModel.getFirstOptionState();
                    }

                    // Slot 2 tracks the first field, shown on loopMovieSwitch.
                    updateRegistration(2, viewModelFirstOptionState);


                    if (viewModelFirstOptionState != null) {

                        // read viewModel.firstOptionState.get()
                        viewModelFirstOptionStateGetJavaLangBoolean = viewModelFirstOptionState.get();
                    }

                    viewModelFirstOptionStateGet = ViewDataBinding.safeUnbox(viewModelFirstOptionStateGetJavaLangBoolean);
            }
            if ((dirtyFlags & 0x68L) != 0) {

                    if (viewModel != null) {

                        // read viewModel.secondOptionState
                        viewModelSecondOptionState = viewModel.getSecondOptionState();
                    }

                    // Slot 3 tracks the second field, shown on localVideoSwitch.
                    updateRegistration(3, viewModelSecondOptionState);


                    if (viewModelSecondOptionState != null) {

                        // read viewModel.secondOptionState.get()
                        viewModelSecondOptionStateGetJavaLangBoolean = viewModelSecondOptionState.get();
                    }

                    viewModelSecondOptionStateGet = ViewDataBinding.safeUnbox(viewModelSecondOptionStateGetJavaLangBoolean);
            }
            if ((dirtyFlags & 0x70L) != 0) {

                    if (viewModel != null) {

                        // read viewModel.thirdOptionState
                        viewModelThirdOptionState = viewModel.getThirdOptionState();
                    }

                    // Slot 4 tracks the third field, shown on playbackOnTransitionSwitch.
                    updateRegistration(4, viewModelThirdOptionState);


                    if (viewModelThirdOptionState != null) {

                        // read viewModel.thirdOptionState.get()
                        viewModelThirdOptionStateGetJavaLangBoolean = viewModelThirdOptionState.get();
                    }

                    viewModelThirdOptionStateGet = ViewDataBinding.safeUnbox(viewModelThirdOptionStateGetJavaLangBoolean);
            }
        }

        // Each setChecked is guarded by the same mask as its read, so only switches whose field,
        // model or full pass is dirty are touched. With dirty bits 0x8, only localVideoSwitch is
        // set.
        if ((dirtyFlags & 0x68L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.localVideoSwitch, viewModelSecondOptionStateGet);
        }
        // Listeners go on only during a full pass, that is the first pass after construction or
        // after invalidateAll. Each switch receives its checked handler and its inverse listener
        // in one call, and setViewModel alone leaves them in place.
        if ((dirtyFlags & 0x40L) != 0) {
            CompoundButtonBindingAdapter.setListeners(this.localVideoSwitch, mCallback1 ,
                    localVideoSwitchandroidCheckedAttrChanged);
            CompoundButtonBindingAdapter.setListeners(this.playbackOnTransitionSwitch, mCallback4 ,
                    playbackOnTransitionSwitchandroidCheckedAttrChanged);
            CompoundButtonBindingAdapter.setListeners(this.loopMovieSwitch, mCallback3 ,
                    loopMovieSwitchandroidCheckedAttrChanged);
            CompoundButtonBindingAdapter.setListeners(this.simplifiedPickerSwitch, mCallback2 ,
                    simplifiedPickerSwitchandroidCheckedAttrChanged);
            CompoundButtonBindingAdapter.setListeners(this.remoteDevicesSwitch, mCallback5 ,
                    remoteDevicesSwitchandroidCheckedAttrChanged);
        }
        if ((dirtyFlags & 0x70L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.playbackOnTransitionSwitch, viewModelThirdOptionStateGet);
        }
        if ((dirtyFlags & 0x64L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.loopMovieSwitch, viewModelFirstOptionStateGet);
        }
        if ((dirtyFlags & 0x61L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.simplifiedPickerSwitch, viewModelFourthOptionStateGet);
        }
        if ((dirtyFlags & 0x62L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.remoteDevicesSwitch, viewModelFifthOptionStateGet);
        }
    }
    // callback impls
    @Override
    public final void onChecked(int sourceId , android.widget.CompoundButton callbackArg_0, boolean callbackArg_1) {
        // sourceId is the id its CheckedChangeHandler was built with, and callbackArg_1 is the
        // switch's new checked state. An id outside 1 to 5 matches no case and is ignored, and
        // each case skips the setter while mViewModel is null.
        switch(sourceId) {
            case 1: {
                // Read once into a local so the null check and the setter call act on the same
                // model, even if setViewModel runs in between.
                SettingsToggleViewModel viewModel = mViewModel;
                boolean viewModelJavaLangObjectNull = false;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.setThirdOption(callbackArg_1);
                }
                break;
            }
            case 2: {
                SettingsToggleViewModel viewModel = mViewModel;
                boolean viewModelJavaLangObjectNull = false;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.setSecondOption(callbackArg_1);
                }
                break;
            }
            case 3: {
                SettingsToggleViewModel viewModel = mViewModel;
                boolean viewModelJavaLangObjectNull = false;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.setFirstOption(callbackArg_1);
                }
                break;
            }
            case 4: {
                boolean viewModelJavaLangObjectNull = false;
                SettingsToggleViewModel viewModel = mViewModel;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.setFifthOption(callbackArg_1);
                }
                break;
            }
            case 5: {
                SettingsToggleViewModel viewModel = mViewModel;
                boolean viewModelJavaLangObjectNull = false;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.setFourthOption(callbackArg_1);
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
	/* flag mapping
		flag 0 (0x1L): viewModel.fourthOptionState
		flag 1 (0x2L): viewModel.fifthOptionState
		flag 2 (0x4L): viewModel.firstOptionState
		flag 3 (0x8L): viewModel.secondOptionState
		flag 4 (0x10L): viewModel.thirdOptionState
		flag 5 (0x20L): viewModel
		flag 6 (0x40L): switch listeners
	flag mapping end*/
}
