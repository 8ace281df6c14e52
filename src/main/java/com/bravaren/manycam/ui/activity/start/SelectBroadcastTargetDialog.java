/*
 * Shows a three-column grid dialog for choosing where to broadcast: fixed Facebook, YouTube and
 * NDI tiles, then saved RTMP hosts ordered by timestamp, then a final tile for adding a custom
 * server. Tapping a tile reports the choice to the TargetSelectionListener and dismisses the
 * dialog. Long-pressing a saved host toggles a selection mode that shows check marks and a delete
 * button. The dialog-level fields selectionMode and selectedIds are read and changed by both the
 * adapter and the row classes, so each change is followed by a delete-button update or an adapter
 * refresh. screenHelper and hostStore arrive through the @Inject setters when the constructor
 * calls Injector.inject. deleteButton, titlePlaceholder and adapter exist only after onCreate has
 * run initViews.
 */
package com.bravaren.manycam.ui.activity.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import javax.inject.Inject;

import app.di2.Injector;
import app.logging.LoggerFacade;
import app.screen.ScreenHelper;
import storage.RtmpHostStore;
import storage.StorageRegistry;

import com.bravaren.manycam.R;
import com.bravaren.manycam.output.rtmp.PlatformType;
import com.bravaren.manycam.ui.controls.BaseDismissDialog;
import com.bravaren.manycam.ui.widgets.ActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectBroadcastTargetDialog extends BaseDismissDialog {

    private static final String TAG = SelectBroadcastTargetDialog.class.getSimpleName();
    private ScreenHelper screenHelper;
    private CardView titlePlaceholder;
    private RtmpHostStore hostStore;
    private final TargetSelectionListener listener;
    private ActionButton deleteButton;
    private AlertDialog confirmDialog;
    private final Activity activity;
    /**
     * When true, a tap on a saved host does nothing and check marks are drawn. Only a long-press
     * flips it, and clearSelection resets it to false.
     */
    private boolean selectionMode = false;
    /**
     * Ids of saved hosts marked for deletion. Because it is a set, toggling the same host twice
     * removes its id again.
     */
    private final Set<String> selectedIds = new HashSet<>();
    private TargetAdapter adapter;

    public SelectBroadcastTargetDialog(Activity activity, TargetSelectionListener listener) {
        super(activity);
        // Window features must be requested before content is set, and setContentView only runs
        // later from initViews.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fills screenHelper and hostStore, which initViews and the adapter constructor read, so
        // it must come before onCreate.
        Injector.inject(this);
        this.activity = activity;
        this.listener = listener;
    }

    private void updateDeleteButton() {
        // The size is passed twice. For example, with 2 ids selected, the first 2 picks the plural
        // form and the second fills its format argument.
        deleteButton.setLabel(activity.getResources().getQuantityString(R.plurals.delete_button_title, selectedIds.size(), selectedIds.size()));
    }

    private void attachScrollListener(RecyclerView recyclerView) {
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int offset = recyclerView.computeVerticalScrollOffset();
                // The title card lies flat only while the list sits exactly at its top. Any offset
                // above 0 lifts it by 5 scaled units.
                titlePlaceholder.setCardElevation(offset == 0 ? 0 : screenHelper.scale(5));
            }
        });
    }

    private void clearSelection() {
        deleteButton.setVisibility(View.GONE);
        selectionMode = false;
        selectedIds.clear();
        // The store has changed after a deletion, so the cached rows list is rebuilt before the
        // full refresh.
        adapter.rebuildHostRows();
        adapter.notifyDataSetChanged();
    }

    private List<RtmpHostStore.RtmpHost> getSortedHosts() {
        // Copies the store's list so that sorting never reorders the store's own collection.
        List<RtmpHostStore.RtmpHost> list = new ArrayList<>(hostStore.getHosts());
        // Sorts ascending, so the host with the smallest timestamp comes first after the fixed
        // platform tiles.
        Collections.sort(list, (host1, host2) -> compareHosts(host1, host2));
        return list;
    }

    private static int compareHosts(RtmpHostStore.RtmpHost h1, RtmpHostStore.RtmpHost h2) {
        long t1 = h1.getTimestamp();
        long t2 = h2.getTimestamp();
        // Compares the long timestamps directly, so large differences keep the correct sign.
        return Long.compare(t1, t2);
    }

    private void onDeleteConfirmed(DialogInterface dlg, int which) {
        // Loops over a copy, so removals made through h.remove() cannot disturb the iteration.
        for (RtmpHostStore.RtmpHost h : new ArrayList<>(hostStore.getHosts())) {
            if (selectedIds.contains(h.getId())) {
                h.remove();
            }
        }
        clearSelection();
    }

    private void showDeleteConfirmation(View self) {
        // Kept in a field so that onStop can close the prompt if it is still open.
        confirmDialog = new AlertDialog.Builder(activity)
                .setMessage(activity.getResources().getQuantityString(R.plurals.are_you_sure_delete_rtmp, selectedIds.size()))
                .setPositiveButton(R.string.delete, (dlg, which) -> onDeleteConfirmed(dlg, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.select_rtmp_target_dlg);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        if (recyclerView == null) {
            // Fails fast when the layout lacks the list, since the adapter and scroll listener
            // depend on it.
            throw new RuntimeException("Necessary recycler view not found");
        }
        adapter = new TargetAdapter();
        // Three columns, so the three platform tiles fill the first row and saved hosts start on
        // the second.
        GridLayoutManager layoutMgr = new GridLayoutManager(getContext(), 3);
        layoutMgr.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutMgr);
        recyclerView.setAdapter(adapter);
        attachScrollListener(recyclerView);
        titlePlaceholder = findViewById(R.id.title_placeholder);
        deleteButton = new ActionButton(findViewById(R.id.delete_button));
        // On first creation selectionMode is false, so the button starts hidden with its label set
        // for a count of 0.
        deleteButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(self -> showDeleteConfirmation(self));
        updateDeleteButton();
        Window window = getWindow();
        // In landscape only, the window gets a transparent background and is pinned to the bottom.
        // The vertical margin there is a fraction of the screen height.
        if (window != null && screenHelper.getOrientation().isLandscape()) {
            Drawable background = new ColorDrawable(Color.TRANSPARENT);
            window.setBackgroundDrawable(background);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.verticalMargin = 0.02f;
            window.setAttributes(lp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoggerFacade.info(TAG, "Opening SelectBroadcastTargetDialog");
        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes a still-visible delete prompt, so it is not left on screen after this dialog
        // stops.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    @Inject
    void setScreenHelper(ScreenHelper screenHelper) {
        this.screenHelper = screenHelper;
    }

    @Inject
    void setStorage(StorageRegistry storage) {
        hostStore = storage.getRtmpStorage();
    }

    public interface TargetSelectionListener {
        void onPlatformSelected(PlatformType platform);
        void onHostSelected(RtmpHostStore.RtmpHost host);
    }

    /**
     * Gives every tile the same interface. getHost is non-null only for saved hosts, and the
     * adapter uses that to decide whether a check mark can appear. A null long-click listener
     * means the tile has no long-press action.
     */
    private interface TargetRow {
        RtmpHostStore.RtmpHost getHost();
        String getLabel();
        int getIconRes();
        View.OnClickListener getClickListener();
        View.OnLongClickListener getLongClickListener();
    }

    private static class TargetViewHolder extends RecyclerView.ViewHolder {
        View rowView;
        ImageView iconView;
        TextView textView;
        ImageView selectorView;

        public TargetViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon_view);
            textView = itemView.findViewById(R.id.text_view);
            selectorView = itemView.findViewById(R.id.item_selector);
            rowView = itemView;
        }
    }

    private class ExistingTargetRow implements TargetRow {

        private final RtmpHostStore.RtmpHost host;

        ExistingTargetRow(RtmpHostStore.RtmpHost host) {
            this.host = host;
        }

        private void onRowClick(View self) {
            if (!selectionMode) {
                // Reads the row back from the view tag, which onBindViewHolder sets to the row
                // whose listener is attached to that view.
                ExistingTargetRow row = (ExistingTargetRow) self.getTag();
                listener.onHostSelected(row.host);
                dismiss();
            }
        }

        private boolean onRowLongClick(View self) {
            // Entering selection mode selects only this host. Leaving it hides the button. Either
            // way, the set ends up holding just this host's id.
            selectionMode = !selectionMode;
            selectedIds.clear();
            selectedIds.add(host.getId());
            deleteButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            updateDeleteButton();
            // A full refresh, so every saved-host tile shows or hides its check mark at once.
            adapter.notifyDataSetChanged();
            return true;
        }

        @Override
        public RtmpHostStore.RtmpHost getHost() {
            return host;
        }

        @Override
        public String getLabel() {
            return host.getName();
        }

        @Override
        public View.OnClickListener getClickListener() {
            return (self) -> onRowClick(self);
        }

        @Override
        public View.OnLongClickListener getLongClickListener() {
            return self -> onRowLongClick(self);
        }

        @Override
        public int getIconRes() {
            return R.drawable.custom_selection_item;
        }
    }

    private class AddServerRow implements TargetRow {

        private void onAddServerClick(View self) {
            // Passes null rather than a host, which sets this tile apart from saved hosts for the
            // listener.
            listener.onHostSelected(null);
            dismiss();
        }

        @Override
        public String getLabel() {
            return activity.getString(R.string.add_custom_server);
        }

        @Override
        public View.OnClickListener getClickListener() {
            return (self) -> onAddServerClick(self);
        }

        @Override
        public View.OnLongClickListener getLongClickListener() {
            return null;
        }

        @Override
        public RtmpHostStore.RtmpHost getHost() {
            return null;
        }

        @Override
        public int getIconRes() {
            return R.drawable.add_rtmp_server_selection_item;
        }
    }

    private class FacebookRow implements TargetRow {

        private void onFacebookClick(View self) {
            // Platform tiles dismiss before notifying, while saved-host tiles notify first.
            dismiss();
            listener.onPlatformSelected(PlatformType.facebook);
        }

        @Override
        public String getLabel() {
            return activity.getString(R.string.facebook);
        }

        @Override
        public View.OnClickListener getClickListener() {
            return (self) -> onFacebookClick(self);
        }

        @Override
        public View.OnLongClickListener getLongClickListener() {
            return null;
        }

        @Override
        public RtmpHostStore.RtmpHost getHost() {
            return null;
        }

        @Override
        public int getIconRes() {
            return R.drawable.facebook_selection_item;
        }
    }

    private class YoutubeRow implements TargetRow {

        private void onYoutubeClick(View self) {
            dismiss();
            listener.onPlatformSelected(PlatformType.youtube);
        }

        @Override
        public String getLabel() {
            return activity.getString(R.string.youtube);
        }

        @Override
        public View.OnClickListener getClickListener() {
            return (self) -> onYoutubeClick(self);
        }

        @Override
        public View.OnLongClickListener getLongClickListener() {
            return null;
        }

        @Override
        public RtmpHostStore.RtmpHost getHost() {
            return null;
        }

        @Override
        public int getIconRes() {
            return R.drawable.youtube_selection_item;
        }
    }

    private class NdiRow implements TargetRow {

        private void onNdiClick(View self) {
            dismiss();
            listener.onPlatformSelected(PlatformType.ndi);
        }

        @Override
        public String getLabel() {
            return activity.getString(R.string.ndi);
        }

        @Override
        public View.OnClickListener getClickListener() {
            return (self) -> onNdiClick(self);
        }

        @Override
        public View.OnLongClickListener getLongClickListener() {
            return null;
        }

        @Override
        public RtmpHostStore.RtmpHost getHost() {
            return null;
        }

        @Override
        public int getIconRes() {
            return R.drawable.ndi_selection_item;
        }
    }

    private class TargetAdapter extends RecyclerView.Adapter<TargetViewHolder> {
        /**
         * Fixed platform tiles, always shown first in the order Facebook, YouTube, NDI.
         */
        private final List<TargetRow> staticRows = new ArrayList<>(4);
        private final TargetRow addServerRow;
        /**
         * One row per saved host, replaced as a whole by rebuildHostRows.
         */
        private List<TargetRow> rows;

        TargetAdapter() {
            staticRows.add(new FacebookRow());
            staticRows.add(new YoutubeRow());
            staticRows.add(new NdiRow());
            addServerRow = new AddServerRow();
            // Built in the constructor so that rows is non-null before the list first asks for
            // getItemCount.
            rebuildHostRows();
        }

        /**
         * Maps a list position to its tile. With 3 platform tiles and 2 hosts, positions 0 to 2
         * are platforms, 3 and 4 are hosts, and 5 is the add-server tile.
         */
        private TargetRow getRow(int position) {
            if (position < staticRows.size()) {
                return staticRows.get(position);
            } else {
                if (position - staticRows.size() < rows.size()) {
                    return rows.get(position - staticRows.size());
                } else {
                    return addServerRow;
                }
            }
        }

        /**
         * Updates only this holder's icon and the button label, with no adapter refresh, so the
         * grid does not rebind.
         */
        private void onCheckToggled(RtmpHostStore.RtmpHost host, TargetViewHolder vh, View self) {
            String id = host.getId();
            if (selectedIds.contains(host.getId())) {
                selectedIds.remove(id);
            } else {
                selectedIds.add(id);
            }
            updateDeleteButton();
            updateCheckIcon(vh.selectorView, host);
        }

        private void updateCheckIcon(ImageView v, RtmpHostStore.RtmpHost host) {
            int res = selectedIds.contains(host.getId()) ?
                    R.drawable.rtmp_item_selector_checked : R.drawable.rtmp_item_selector_unchecked;
            v.setImageResource(res);
        }

        void rebuildHostRows() {
            List<RtmpHostStore.RtmpHost> hosts = getSortedHosts();
            rows = new ArrayList<>(hosts.size());
            for (RtmpHostStore.RtmpHost current : hosts) {
                rows.add(new ExistingTargetRow(current));
            }
        }

        @Override
        public int getItemCount() {
            // Platform rows, saved hosts, and the trailing "add server" row
            return staticRows.size() + rows.size() + 1;
        }

        @Override
        public void onBindViewHolder(TargetViewHolder vh, int position) {
            TargetRow row = getRow(position);
            vh.rowView.setOnClickListener(row.getClickListener());
            vh.iconView.setImageResource(row.getIconRes());
            vh.textView.setText(row.getLabel());
            View.OnLongClickListener onLongClick = row.getLongClickListener();
            // A null listener replaces any handler left over from this recycled holder's earlier
            // binding.
            vh.rowView.setOnLongClickListener(onLongClick);
            RtmpHostStore.RtmpHost host = row.getHost();
            boolean showCheck = selectionMode && host != null;
            // The selector is hidden explicitly, because a recycled holder may still show it from
            // a saved-host binding.
            vh.selectorView.setVisibility(showCheck ? View.VISIBLE : View.GONE);
            if (showCheck) {
                updateCheckIcon(vh.selectorView, host);
                vh.selectorView.setOnClickListener(self -> onCheckToggled(host, vh, self));
            }
            // Stores the row on the view so that onRowClick can recover it from the clicked view.
            vh.rowView.setTag(row);
        }

        @Override
        public TargetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every tile uses the same item layout, so viewType is ignored.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View row = inflater.inflate(R.layout.rtmp_target_item, parent, false);
            return new TargetViewHolder(row);
        }
    }
}
