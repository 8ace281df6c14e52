/*
 * Shows a popup menu of a remote device's presets inside the given parent view. Each preset is an
 * expandable group whose children are its layers, and a layer with several sources lists them as
 * tappable rows. The menu reads presets and the live position from RemoteControlViewModel and
 * observes its LiveData to refresh rows, the empty view, the header and error toasts. Taps go back
 * through applySourceSelection, which moves the expanded group when the live preset changes.
 * rebuild must run before hide or toggle have a view to act on, while setAnchor may come first
 * because the rectangle is stored and reapplied after every inflation.
 */
package app.scene;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravaren.manycam.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import app.di2.Injector;

import app.expand.ExpandableItem;

import expand.ExpandableRecyclerAdapter;

import ui.holders.ChildViewHolder;
import ui.holders.GroupViewHolder;

import app.screen.Orientation;
import app.screen.ScreenHelper;

import app.functional.Optional;
import app.functional.Stream;

public class RemoteControlMenu {
    /**
     * Filled by Injector.inject in the constructor and replaceable through
     * RemoteControlMenuAccessor; it is only asked whether the screen is portrait when placing the
     * pointer.
     */
    @Inject ScreenHelper orientation;

    private final ViewGroup parent;
    /**
     * Held weakly so the menu does not keep the owner alive; every observe and removeObservers
     * call dereferences it again.
     */
    private final WeakReference<LifecycleOwner> lifecycleOwner;
    private final RemoteControlViewModel viewModel;

    /**
     * Pixel sizes read once from resources and used only by updatePointerPosition to offset the
     * pointer and menu from the anchor.
     */
    private final int sideMargin;
    private final int pointerHalfSize;
    private final int buttonsPadding;
    /**
     * Null until setAnchor is called; kept so each fresh inflation can place the pointer again.
     */
    private Rect anchorRect;

    private TextView headerText;
    private View menuView;
    private View pointerView;
    private View emptyView;

    /**
     * Replaced on every inflateMenu; observer callbacks and applySourceSelection always act on the
     * current instance.
     */
    private LayerAdapter adapter;

    public RemoteControlMenu(ViewModelProvider factory, LifecycleOwner lifecycleOwner, ViewGroup parent) {
        // Must run before any method that reads orientation.
        Injector.inject(this);

        // The provider returns its cached instance for this class, so a rebuilt menu sees the same
        // presets and selection.
        this.viewModel = factory.get(RemoteControlViewModel.class);
        this.parent = parent;
        this.lifecycleOwner = new WeakReference<>(lifecycleOwner);

        Resources resources = parent.getContext().getResources();
        this.sideMargin = resources.getDimensionPixelSize(R.dimen.main_page_popup_side_margin);
        this.pointerHalfSize = resources.getDimensionPixelSize(R.dimen.pointer_dim_half);
        this.buttonsPadding = resources.getDimensionPixelSize(R.dimen.main_page_buttons_padding);
    }

    /**
     * Before the first rebuild, pointerView is null, so this only stores the rectangle.
     */
    public void setAnchor(Rect rect) {
        anchorRect = rect;
        updatePointerPosition();
    }

    private void updatePointerPosition() {
        if (pointerView == null || anchorRect == null) {
            return;
        }

        // Portrait moves the pointer along X and puts the menu under the anchor; landscape moves
        // it along Y and puts the menu to the right.
        if (orientation.isPortrait()) {
            // Example: centerX 300, pointerHalfSize 12 and sideMargin 16 give a pointer X of 272.
            pointerView.setX(anchorRect.centerX() - pointerHalfSize - sideMargin);
            // Example: anchor bottom 200 and buttonsPadding 8 put the menu's top at 192,
            // overlapping the anchor by the padding.
            menuView.setY(anchorRect.bottom - buttonsPadding);
        } else {
            pointerView.setY(anchorRect.centerY() - pointerHalfSize - sideMargin);
            menuView.setX(anchorRect.right - buttonsPadding);
        }
    }

    /**
     * Tears down any previous menu before inflating the layout for the given orientation, so the
     * parent holds only one menu view.
     */
    private void inflateMenu(Orientation rotation) {
        if (menuView != null) {
            // Observers must go before observeViewModel adds them again; otherwise each rebuild
            // would register another set of the same callbacks.
            removeObservers();
            menuView.setTag(null);
            parent.removeView(menuView);
            menuView = null;
        }

        int menuLayout = rotation.isPortrait()
                ? R.layout.remote_control_menu_port
                : R.layout.remote_control_menu_land;
        // Inflated without attaching, so it takes the parent's layout params, then added
        // explicitly.
        menuView = LayoutInflater.from(parent.getContext()).inflate(menuLayout, parent, false);
        parent.addView(menuView);

        pointerView = menuView.findViewById(R.id.menu_pointer);
        emptyView = menuView.findViewById(R.id.no_active_presets);
        headerText = menuView.findViewById(R.id.header_text);

        RecyclerView recyclerView = menuView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(null));
        // With no item animator, toggles and full refreshes redraw immediately.
        recyclerView.setItemAnimator(null);
        // Built from the view model's current list, so the group positions match the indexes
        // getSelectedIndex returns.
        adapter = new LayerAdapter(toPresetItems(viewModel.getPresets()));
        // Toggles the selected group, which is collapsed in the new adapter, so it opens; the
        // returned state is ignored.
        adapter.toggleGroup(viewModel.getSelectedIndex());
        recyclerView.setAdapter(adapter);

        // Reapplies the stored anchor to the new pointer and menu views.
        updatePointerPosition();
        // Runs last because LiveData can deliver its current value as soon as the owner is active,
        // and the handlers need the views found above.
        observeViewModel();
    }

    void observeViewModel() {
        viewModel.getEmptyState().observe(lifecycleOwner.get(), this::setEmptyVisible);
        viewModel.getDeviceName().observe(lifecycleOwner.get(), this::setHeaderText);
        viewModel.getMenuChanged().observe(lifecycleOwner.get(), this::refreshAdapter);
        viewModel.getListChanged().observe(lifecycleOwner.get(), this::onPresetsChanged);
        viewModel.getErrorMessage().observe(lifecycleOwner.get(), this::showToast);
    }

    void removeObservers() {
        viewModel.getEmptyState().removeObservers(lifecycleOwner.get());
        viewModel.getDeviceName().removeObservers(lifecycleOwner.get());
        viewModel.getMenuChanged().removeObservers(lifecycleOwner.get());
        viewModel.getListChanged().removeObservers(lifecycleOwner.get());
        viewModel.getErrorMessage().removeObservers(lifecycleOwner.get());
    }

    private void setEmptyVisible(Boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void setHeaderText(String deviceName) {
        headerText.setText(parent.getContext().getString(R.string.remote_control_header, deviceName));
    }

    /**
     * menuChanged means flags changed on the same Preset, Layer and Source objects, so rebinding
     * the existing items is enough.
     */
    private void refreshAdapter(Object event) {
        adapter.notifyDataSetChanged();
    }

    /**
     * listChanged means the view model refilled its list with new objects, so the adapter's items
     * must be rebuilt.
     */
    private void onPresetsChanged(Object Object) {
        adapter.rebuildAdapter();
    }

    private void showToast(String message) {
        Toast.makeText(parent.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Compares the live preset's position before and after the request call, and moves the
     * expanded group only if it changed. Example: live at position 0, the user opens position 2;
     * if the view model now reports 2, group 0 collapses and group 2 expands. The view model
     * changes live flags in the request's completion callback, so a difference is seen here only
     * if that has already run.
     */
    private void applySourceSelection(int[] indexes) {
        int current = viewModel.getSelectedIndex();

        viewModel.onSourceSelected(indexes);

        final int selectedIndex = viewModel.getSelectedIndex();

        if (current != selectedIndex) {
            collapsePreset(current);
            expandPreset(selectedIndex);
        }
    }

    /**
     * presetIndex is a position in the adapter items; the expanded check keeps toggleItem from
     * opening a group that is meant to close.
     */
    private void collapsePreset(int presetIndex) {
        ExpandableItem group = adapter.getItems().get(presetIndex);
        if (adapter.isItemExpanded(group)) {
            adapter.toggleItem(group);
        }
    }

    /**
     * The mirror of collapsePreset: it toggles only when the group is closed.
     */
    private void expandPreset(int presetIndex) {
        ExpandableItem group = adapter.getItems().get(presetIndex);
        if (!adapter.isItemExpanded(group)) {
            adapter.toggleItem(group);
        }
    }

    /**
     * The preset number is stored in the item's layerId field, which onSourceClicked later sends
     * as the first element of the request.
     */
    private static LayerItem toLayerItem(int presetNumber, Layer layer) {
        return new LayerItem(layer, presetNumber);
    }

    private static List<PresetItem> toPresetItems(List<Preset> presets){
        return Stream.of(presets).map(PresetItem::new).toList();
    }

    private static List<LayerItem> filterLayers(int presetNumber, List<Layer> layers) {
        return Stream.of(layers).map(layer -> toLayerItem(presetNumber, layer)).toList();
    }

    /**
     * Builds one row per source. An active source shows the selection mark and the active icon;
     * otherwise the mark is INVISIBLE, so it keeps its space and titles stay aligned. The click
     * handler sits on the title text only.
     */
    private static View createSourceView(
        ViewGroup parent,
        Source source,
        View.OnClickListener handler) {
        View sourceView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.remote_control_source, parent, false);
        View selectionMark = sourceView.findViewById(R.id.selection_mark);
        selectionMark.setVisibility(source.getActive() ? View.VISIBLE : View.INVISIBLE);
        TextView sourceTitle = sourceView.findViewById(R.id.source_text);
        sourceTitle.setText(source.getName());
        sourceTitle.setCompoundDrawablesWithIntrinsicBounds(
            source.getActive() ? source.getType().getIconActive() : source.getType().getIconNormal(),
            0, 0, 0
        );
        sourceTitle.setOnClickListener(handler);

        return sourceView;
    }

    public void hide() {
        // Requires a prior rebuild, since menuView is null until then.
        menuView.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        // False before the first rebuild as well as when hidden.
        return menuView != null && menuView.getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        if (isShowing()) {
            menuView.setVisibility(View.GONE);
        } else {
            menuView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called for the first show and again when the orientation changes, since each orientation has
     * its own layout.
     */
    public void rebuild(Orientation rotation) {
        inflateMenu(rotation);
    }

    /**
     * Inner class so onSelected can reach applySourceSelection; layerId holds the preset index set
     * in onBindGroupViewHolder.
     */
    private class PresetViewHolder extends GroupViewHolder {
        public final View itemView;
        public final TextView title;
        public int layerId;
        public final ImageView dropdownMark;

        public PresetViewHolder(View container) {
            super(container);
            this.itemView = container;
            title = container.findViewById(R.id.preset_title);
            dropdownMark = container.findViewById(R.id.dropdown_mark);
        }

        @Override
        public void onDeselected() {
            super.onDeselected();
            dropdownMark.setImageResource(R.drawable.ic_dropdown_down);
        }

        @Override
        public void onSelected() {
            super.onSelected();
            dropdownMark.setImageResource(R.drawable.ic_dropdown_up);
            // A one-element array is read by onSourceSelected as a request to make this preset
            // live.
            applySourceSelection(new int[] {layerId});
        }
    }

    private static class LayerViewHolder extends ChildViewHolder {
        public TextView header;
        public LinearLayout sourcesContainer;
        public View itemView;

        public LayerViewHolder(View container) {
            super(container);
            this.itemView = container;
            header = container.findViewById(R.id.layer_header);
            sourcesContainer = container.findViewById(R.id.sources);
        }
    }

    /**
     * Inner class, so its callbacks reach the menu's state through the static helpers at the
     * bottom of the menu.
     */
    private class LayerAdapter extends ExpandableRecyclerAdapter<PresetViewHolder, LayerViewHolder> {
        public LayerAdapter(List<? extends ExpandableItem> items) {
            super(items);
        }

        @Override
        public boolean toggleGroup(int groupIndex) {
            // With no presets, it returns false without calling the base class; this covers the
            // position 0 that getSelectedIndex returns for an empty list.
            if (getItems().isEmpty()) {
                return false;
            }
            return super.toggleGroup(groupIndex);
        }

        @Override
        public void onBindChildViewHolder(
            LayerViewHolder holder,
            int presetIndex,
            ExpandableItem parent,
            int layerIndex) {
            PresetItem preset = (PresetItem) parent;
            // Colours follow the preset's live flag: a layer in a non-live preset is white, an
            // active layer in the live preset is second_40, and an inactive one is second_10.
            boolean presetSelected = preset.preset.getLive();
            LayerItem layerItem = (LayerItem) parent.getChildren().get(layerIndex);

            View container = holder.itemView;
            Resources resources = container.getResources();
            int backgroundColorRes = presetSelected
                    ? (getLayer(layerItem).getActive()
                        ? R.color.second_40
                        : R.color.second_10
                      )
                    : android.R.color.white;
            container.setBackgroundColor(resources.getColor(backgroundColorRes));

            if (hasPreview(layerItem)) {
                holder.sourcesContainer.setVisibility(View.VISIBLE);
                // Holders are recycled, so rows from a previous bind are removed before new ones
                // are added.
                holder.sourcesContainer.removeAllViews();
                for (Source source : getSources(layerItem)) {
                    holder.sourcesContainer.addView(
                        createSourceView(
                            holder.sourcesContainer,
                            source,
                            view -> onSourceClicked(layerItem, source, view)
                        )
                    );
                }
            } else {
                holder.sourcesContainer.setVisibility(View.GONE);
            }

            // The header shows the active source, or the first one; the icon turns active when the
            // layer is active.
            Optional<Source> selectedSource = getSelectedSource(layerItem);
            if (selectedSource.isPresent()) {
                Source source = selectedSource.get();
                holder.header.setText(source.getName());
                int iconRes = layerItem.isExpanded() ? source.getType().getIconActive() : source.getType().getIconNormal();
                holder.header.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            } else {
                // When a layer has no source, the header shows the empty-layer title with the
                // clear-layer icon.
                holder.header.setText(R.string.empty_layer_title);
                int iconRes = getLayer(layerItem).getActive()
                        ? R.drawable.ic_remote_clear_layer_active
                        : R.drawable.ic_remote_clear_layer_normal;
                holder.header.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            }
        }

        @Override
        public void onBindGroupViewHolder(
            PresetViewHolder holder,
            int flatPosition,
            ExpandableItem flatParent) {
            PresetItem parent = (PresetItem) flatParent;
            boolean presetSelected = parent.preset.getLive();
            holder.title.setText(parent.preset.getName());
            // A live preset gets the active icon and a second_10 background; the rest are white.
            int iconRes = presetSelected
                    ? R.drawable.ic_remote_preset_active
                    : R.drawable.ic_remote_preset_normal;
            holder.title.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);

            holder.itemView.setBackgroundColor(
                holder.title.getResources().getColor(
                    presetSelected ? R.color.second_10 : android.R.color.white
                )
            );

            // This is the preset number, not the adapter position; onSelected sends it as is.
            holder.layerId = parent.preset.getIndex();
        }

        @Override
        public LayerViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            // Uses the menu's parent context through the static helper; attaching is left to the
            // RecyclerView.
            View view = LayoutInflater.from(getParentGroup(RemoteControlMenu.this).getContext())
                    .inflate(R.layout.remote_control_layer, parent, false);
            return new LayerViewHolder(view);
        }

        @Override
        public PresetViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getParentGroup(RemoteControlMenu.this).getContext())
                    .inflate(R.layout.remote_control_preset, parent, false);
            return new PresetViewHolder(view);
        }

        private void onSourceClicked(
            LayerItem layer,
            Source source,
            View sourceView) {
            // The three elements are the preset number, the layer's pip number and the source id,
            // in the order onSourceSelected reads them.
            applySourceSelection(new int[] {
                layer.layerId,
                getLayer(layer).getPipNumber(),
                source.getId()
            });
        }

        /**
         * Rebuilds the items from the current presets, collapses every group and then opens the
         * selected one.
         */
        void rebuildAdapter() {
            // Clears the adapter's own list in place; the cast below relies on every item being a
            // PresetItem.
            getItems().clear();
            ((List<PresetItem>) getItems()).addAll(toPresetItems(getViewModel(RemoteControlMenu.this).getPresets()));
            // Expanded flags are reset first, so the toggle that follows opens the live group.
            updateSelectionFlags();
            toggleGroup(getViewModel(RemoteControlMenu.this).getSelectedIndex());
            notifyDataSetChanged();
        }

        // resets the expanded state of every preset
        private void updateSelectionFlags() {
            // A new array sized to the new item count, since the old one matched the previous
            // list; every entry is false.
            items.expanded = new boolean[getItems().size()];
            for (int i = 0; i < getItems().size(); ++i) {
                items.expanded[i] = false;
            }
        }
    }

    /**
     * Wraps one Layer for the adapter and exposes only what binding needs. writeToParcel writes
     * nothing, and CREATOR returns the default item.
     */
    private static class LayerItem implements Parcelable {
        private final Layer layer;
        public final int layerId;

        protected LayerItem(Layer layer, int layerId) {
            this.layer = layer;
            this.layerId = layerId;
        }

        /**
         * Gives the active source, or the first one, and is empty when the layer has none.
         */
        private Optional<Source> findSelectedSource() {
            return layer.getActiveOrFirstSource();
        }

        private java.util.List<Source> listSources() {
            return layer.getPlayList();
        }

        /**
         * Only layers with several sources show the source list.
         */
        private boolean isPreviewing() {
            return layer.hasMultipleSources();
        }

        public boolean isExpanded() {
            // Read from the layer's active flag; it selects the header icon style.
            return layer.getActive();
        }

        protected LayerItem() {
            // Layer 0 with an empty source list and id 0.
            this(new Layer(0, new ArrayList<>(), true), 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Creator<LayerItem> CREATOR = new Creator<LayerItem>() {
            @Override
            public LayerItem createFromParcel(Parcel in) {
                return new LayerItem();
            }

            @Override
            public LayerItem[] newArray(int size) {
                return new LayerItem[size];
            }
        };

    }

    /**
     * A group titled with the preset name, whose children are its layers, each tagged with the
     * preset number.
     */
    private static class PresetItem extends ExpandableItem<LayerItem> {
        public final Preset preset;

        public PresetItem(Preset preset) {
            super(preset.getName(), filterLayers(preset.getIndex(), preset.getLayers()));
            this.preset = preset;
            preset.getLive();
        }
    }

    /**
     * Static accessors that let the inner classes reach the menu's fields and the LayerItem
     * internals.
     */
    static ViewGroup getParentGroup(RemoteControlMenu menu) { return menu.parent; }
    static RemoteControlViewModel getViewModel(RemoteControlMenu menu) { return menu.viewModel; }
    private static Layer getLayer(LayerItem layerItem) { return layerItem.layer; }
    private static Optional<Source> getSelectedSource(LayerItem layerItem) {
        return layerItem.findSelectedSource();
    }
    private static java.util.List<Source> getSources(LayerItem layerItem) {
        return layerItem.listSources();
    }
    private static boolean hasPreview(LayerItem layerItem) {
        return layerItem.isPreviewing();
    }
}
