/*
 * Shows a dialog listing devices from a DeviceListViewModel cursor, with a radio button per row,
 * connect and cancel buttons, and swipe-to-refresh. The constructor builds the views before
 * observing the view model's LiveData, so cursor and device-count updates find the adapter and
 * list already created. Each new cursor recomputes selectedPosition from the device name saved in
 * default shared preferences. Tapping a row saves its name, reports its Device and dismisses; the
 * connect button reports the device at selectedPosition instead. Dismissing disposes any refresh
 * subscription and clears the listener, so later clicks report nothing.
 */
package com.bravaren.manycam.ui.activity.start;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.contacts.Device;
import app.contacts.DeviceType;
import app.di2.Injector;
import app.logging.LoggerFacade;
import app.topbar.DeviceListViewModel;

import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.controls.BaseDismissDialog;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import com.annimon.stream.OptionalBoolean;
import app.functional.Optional;

public class SelectTargetDeviceDialog extends BaseDismissDialog {

    private static final String TAG = SelectTargetDeviceDialog.class.getSimpleName();

    private final Context context;
    private final DeviceListViewModel viewModel;
    private DeviceSelectionListener listener;
    private DeviceAdapter adapter;
    private RecyclerView deviceList;
    private TextView emptyView;
    /**
     * Stays NO_POSITION until the first cursor arrives. Until then getDevice returns null, because
     * the cursor is unset or cannot move to -1.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * Only the first cursor scrolls the list to the remembered device; later cursors keep the
     * user's scroll position.
     */
    private boolean scrollPending = true;
    private Disposable disposable;
    private final int titleRes;
    private final int emptyTextRes;
    private final int connectTextRes;

    public SelectTargetDeviceDialog(FragmentActivity activity, DeviceSelectionListener listener, int titleRes, int emptyTextRes, int connectTextRes) {
        super(activity);
        Injector.inject(this);
        // Scoped to the activity, so the dialog gets the activity's shared view model instance
        // rather than a private one.
        ViewModelProvider appVmProvider = new ViewModelProvider(activity);
        this.viewModel = appVmProvider.get(DeviceListViewModel.class);
        this.listener = listener;
        context = activity;
        this.titleRes = titleRes;
        this.emptyTextRes = emptyTextRes;
        this.connectTextRes = connectTextRes;
        initViews();
        // The observers follow the activity's lifecycle, not the dialog's, and they rely on
        // initViews having already run above.
        viewModel.getHasDevices().observe(activity, hasDevices -> applyLoadState(hasDevices));
        viewModel.getDeviceCursor().observe(activity, cursor -> onCursorChanged(cursor));
        setOnDismissListener(this::onDialogDismissed);
    }

    private static void logReloadError(Throwable cause) {
        LoggerFacade.error(TAG, "Failed to reload devices from server", cause);
    }

    private void reloadDevices(SwipeRefreshLayout layout) {
        // Cancels an earlier refresh before starting a new one, so two pulls never report at once.
        if (disposable != null) {
            disposable.dispose();
        }
        // Work runs on the io scheduler, so completion posts to the layout to stop the spinner on
        // the UI thread. A failure is only logged.
        disposable = viewModel.getDeviceUpdates()
                .subscribeOn(Schedulers.io())
                .subscribe(
                        // Refresh completed
                        () -> layout.post(() -> stopRefreshing(layout)),
                        // Refresh failed
                        cause -> logReloadError(cause)
                );
    }

    private void applyLoadState(OptionalBoolean loadState) {
        // An empty OptionalBoolean counts as having no devices.
        boolean hasDevices = loadState.orElse(false);
        // INVISIBLE keeps the list's layout space while the empty text is shown in its place.
        deviceList.setVisibility(hasDevices ? View.VISIBLE: View.INVISIBLE);
        emptyView.setVisibility(hasDevices ? View.GONE : View.VISIBLE);
    }


    private void onCursorChanged(Optional<Cursor> opt) {
        Cursor cursor = opt.get();
        adapter.swapCursor(cursor);
    }

    private void onDialogDismissed(DialogInterface dlg) {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * Falls back to row 0 when no name has been saved. Otherwise it takes whatever findPosition
     * returns, which is also 0 when nothing matches.
     */
    private int readPreviousSelection() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceName = preferences.getString("com.bravaren.manycam.SelectTargetDeviceDialog.PREV_SELECTION", null);
        if (deviceName != null) {
            return adapter.findPosition(deviceName);
        } else {
            return 0;
        }
    }

    private void savePreviousSelection(String deviceName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes asynchronously, so the click handlers do not wait on disk.
        preferences.edit().putString("com.bravaren.manycam.SelectTargetDeviceDialog.PREV_SELECTION", deviceName).apply();
    }

    private void onConnectClick(View self) {
        if (listener != null) {
            // Reports null when selectedPosition does not point at a cursor row.
            listener.onDeviceSelected(adapter.getDevice(selectedPosition));
        }
        dismiss();
    }

    private void onCancelClick(View self) {
        dismiss();
    }

    private static void stopRefreshing(SwipeRefreshLayout layout) {
        layout.setRefreshing(false);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.sd_select_device_dialog);
        deviceList = findViewById(R.id.device_dialog_recycler_view);
        emptyView = findViewById(R.id.empty_device_list_text);
        TextView title = findViewById(R.id.title_view);
        if (title != null) title.setText(titleRes);
        if (emptyView != null) emptyView.setText(emptyTextRes);
        adapter = new DeviceAdapter();
        if (deviceList != null) {
            deviceList.setLayoutManager(new LinearLayoutManager(null, RecyclerView.VERTICAL, false));
            deviceList.setAdapter(adapter);
        }
        Button connectButton = findViewById(R.id.button_connect);
        if (connectButton != null) {
            connectButton.setText(connectTextRes);
            connectButton.setOnClickListener(self -> onConnectClick(self));
        }
        Button cancelButton = findViewById(R.id.button_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(self -> onCancelClick(self));
        }
        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipe_refresh_view);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(() -> reloadDevices(refreshLayout));
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        listener = null;
    }

    public interface DeviceSelectionListener {

        void onDeviceSelected(Device device);
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {

        /**
         * Refreshes the previously selected row so its radio button unchecks, then moves the
         * selection to this holder's position. The clicked button checks itself.
         */
        private final View.OnClickListener radioClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePreviousSelection(nameView.getText().toString());
                adapter.notifyItemChanged(selectedPosition);
                // position is whatever bind last stored, so it follows the holder's current
                // binding.
                selectedPosition = position;
            }
        };
        /**
         * A tap on the row body selects it and immediately reports and dismisses, with no need for
         * the connect button.
         */
        private final View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePreviousSelection(nameView.getText().toString());
                selectedPosition = position;
                if (listener != null) {
                    listener.onDeviceSelected(adapter.getDevice(position));
                }
                dismiss();
            }
        };
        private final TextView nameView;
        private final ImageView iconView;
        private final AppCompatRadioButton radioButton;
        private int position;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.devices_dialog_item_name);
            iconView = itemView.findViewById(R.id.devices_dialog_item_icon);
            radioButton = itemView.findViewById(R.id.radio_button);
            radioButton.setOnClickListener(radioClickListener);
            itemView.setOnClickListener(itemClickListener);
        }

        /**
         * A device type outside the four listed cases leaves the icon as it was from any earlier
         * binding.
         */
        public void bind(String deviceName, DeviceType deviceType, int position, boolean isPreviouslySelected) {
            this.position = position;
            radioButton.setChecked(isPreviouslySelected);
            nameView.setText(deviceName);
            switch (deviceType) {
                case android:
                    iconView.setImageResource(R.drawable.ic_device_android_black);
                    break;
                case ios:
                    iconView.setImageResource(R.drawable.ic_device_ios_black);
                    break;
                case win:
                    iconView.setImageResource(R.drawable.ic_device_desktop_black);
                    break;
                case mac:
                    iconView.setImageResource(R.drawable.ic_device_mac_black);
                    break;
            }
        }
    }

    private class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
        private Cursor cursor;

        /**
         * Compares column 0 against deviceName and returns the matching row's position, or 0 when
         * the loop finds none. The cursor is left wherever the scan stopped, so other readers move
         * it before use.
         */
        private int findPosition(String deviceName) {
            cursor.moveToFirst();
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (deviceName.equals(name)) {
                    return cursor.getPosition();
                }
            }
            return 0;
        }

        /**
         * Column order in the cursor: 0 name, 1 type, 2 id, 3 version, 4 premium flag with 1
         * meaning true.
         */
        private Device getDevice(int position) {
            if (cursor != null && cursor.moveToPosition(position)) {
                String deviceName = cursor.getString(0);
                DeviceType deviceType = DeviceType.fromString(cursor.getString(1));
                String deviceId = cursor.getString(2);
                int version = cursor.getInt(3);
                boolean isPremium = cursor.getInt(4) == 1;
                return new Device(deviceName, deviceType, deviceId, version, isPremium, false);
            } else {
                return null;
            }
        }

        @Override
        public int getItemCount() {
            if (cursor != null) {
                return cursor.getCount();
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder vh, int position) {
            // Binds only if the cursor can reach the row; otherwise the holder keeps its previous
            // content.
            if (cursor.moveToPosition(position)) {
                String deviceName = cursor.getString(0);
                DeviceType deviceType = DeviceType.fromString(cursor.getString(1));
                vh.bind(deviceName, deviceType, position, position == selectedPosition);
            }
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.sd_select_device_list_item, parent, false);
            return new DeviceViewHolder(row);
        }

        public void swapCursor(Cursor newCursor) {
            // The cursor must be assigned first, because readPreviousSelection searches it through
            // findPosition.
            cursor = newCursor;
            selectedPosition = readPreviousSelection();
            if (scrollPending) {
                deviceList.scrollToPosition(selectedPosition);
                scrollPending = false;
            }
            // A full refresh, since the row count and the selected row may both have changed.
            notifyDataSetChanged();
        }
    }
}
