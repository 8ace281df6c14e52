/*
 * Builds and runs a scrolling selector of output sources with a central action button, a presets
 * button and an optional secondary button, and re-inflates it for each orientation. rebuildPanel
 * inflates the layout into the parent, creates one ItemViews per source from OutputViewModel, and
 * wires the touch and click handlers. The layout listener then computes each item's hit rectangle
 * and centres the selected one. ScrollObserver watches scrolling and selects the item under the
 * strip's centre, and lifting the finger animates that item to the centre. View-model LiveData
 * drive the central button, per-item refreshes and full rebuilds when the source list is replaced.
 */
package output;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import com.bravaren.manycam.R;

import app.di2.Injector;
import app.media.Callback;
import app.output.OutputType;
import app.preview.PaneState;
import app.preview.PreviewController;
import app.screen.Orientation;
import app.screen.ScreenHelper;

import ui.scroll.ScrollObserver;
import ui.scroll.ScrollViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

public class OutputControlPanel {

    /**
     * Views of one source item plus its hit rectangle in the scroll container's coordinates,
     * filled in by the layout listener and read for selection and centring.
     */
    private static class ItemViews {
        private View root;
        private ImageView icon;
        private TextView label;
        private final Rect bounds;

        private ItemViews() {
            bounds = new Rect();
        }

        static Rect getBounds(ItemViews views) {
            return views.bounds;
        }

        static View getRoot(ItemViews views) {
            return views.root;
        }
    }

    private final ViewGroup parent;

    /**
     * Sizes in pixels: the strip's visible thickness across the scroll axis, one item's extent
     * along it, the strip length between the two button slots, and the spacer before the first
     * item and after the last.
     */
    private final int selectorHeight;
    private final int itemWidth;
    private final int itemsWidth;
    private final int edgeMargin;
    @Inject Context context;

    private final List<ItemViews> itemViews = new ArrayList<>();
    private final Callback<OutputType> actionCallback;
    private final ScrollObserver touchTracker;
    @Inject PreviewController outputController;
    @Inject ScreenHelper layoutConfig;
    /**
     * scrollPosition is the panel's extent across its slide direction (height in portrait, width
     * in landscape), set by the layout listener and read by applyScrollOffset; scrollOffset keeps
     * the last offset so a relayout can reapply it.
     */
    private int scrollPosition = 0;
    private int scrollOffset;
    /**
     * Set while this class issues a programmatic scroll, so selectItemAtPoint ignores scroll
     * callbacks delivered meanwhile.
     */
    private volatile boolean layoutInProgress;
    private final OutputViewModel viewModel;

    private ViewGroup panelView;
    private View centralButtonRoot;
    private ViewGroup itemsContainer;
    private ImageView connectingIndicator;
    private ImageView presetsButton;
    private ImageView centralButton;
    private ImageView secondaryButton;
    private ScrollViewHolder itemScroller;

    private Runnable secondaryAction;
    private Drawable secondaryIcon;
    private boolean secondaryRotate;
    /**
     * Kept so rebuildPanel restores the central button's visibility after re-inflation.
     */
    private volatile boolean panelHidden = false;
    private final  View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The new panel extent is stored first because applyScrollOffset reads it to place the
            // panel.
            setScrollPosition(OutputControlPanel.this, layoutConfig.isPortrait() ?
                    getPanelView(OutputControlPanel.this).getHeight() :
                    getPanelView(OutputControlPanel.this).getWidth());
            applyScrollOffsetStatic(OutputControlPanel.this, getScrollOffset(OutputControlPanel.this));
            // Recompute each item's hit rectangle along the scroll axis; in landscape the items run bottom-up
            for(int i = 0; i < getItems(OutputControlPanel.this).size(); i++){
                OutputControlPanel.ItemViews view = (OutputControlPanel.ItemViews) getItems(OutputControlPanel.this).get(i);
                if (layoutConfig.isPortrait()) {
                    // With edgeMargin 240 and itemWidth 120, item 0 spans x 240 to 360 and item 1
                    // spans 360 to 480; item 0's centre, 300, is half of a 600 px strip.
                    int x1 = getEdgeMargin(OutputControlPanel.this) + (i * getItemWidth(OutputControlPanel.this));
                    ItemViews.getBounds(view).set(x1, 0, x1 + getItemWidth(OutputControlPanel.this), getSelectorHeight(OutputControlPanel.this));
                } else {
                    // With three items, item 0 gets reverseIndex 2 and spans y 480 to 600, the
                    // last slot.
                    int reverseIndex = getItems(OutputControlPanel.this).size() - i - 1;
                    int y1 = getEdgeMargin(OutputControlPanel.this) + reverseIndex * getItemWidth(OutputControlPanel.this);
                    ItemViews.getBounds(view).set(0, y1, getSelectorHeight(OutputControlPanel.this), y1 + getItemWidth(OutputControlPanel.this));
                }
            }

            // Centres the selected item only after the bounds exist, since scrollToItem reads
            // these rectangles.
            scrollToIndex(OutputControlPanel.this, getViewModel(OutputControlPanel.this).getSelectedIndex());
        }
    };

    public OutputControlPanel(Bundle savedInstanceState, ViewModelProvider factory, LifecycleOwner owner, ViewGroup parent, Callback<OutputType> actionCallback) {
        // Injection must come first because context and layoutConfig are read below.
        Injector.inject(this);
        viewModel = factory.get(OutputViewModel.class);
        if(savedInstanceState != null){
            // The key matches the one written by saveState.
            viewModel.selectIndex(savedInstanceState.getInt("output_selection_index"));
        }
        this.parent = parent;
        this.touchTracker = new ScrollObserver();
        selectorHeight = context.getResources().getDimensionPixelSize(R.dimen.output_control_panel_selector_height);
        int interVeil = context.getResources().getDimensionPixelSize(R.dimen.output_button_margins);
        int buttonWidth = context.getResources().getDimensionPixelSize(R.dimen.output_button_dim) + 2 * interVeil;
        // The strip is the screen side it runs along (the width in portrait, the height in
        // landscape) minus two button slots, each button plus its margin on both sides.
        itemsWidth = (layoutConfig.isPortrait() ? layoutConfig.getWidth() : layoutConfig.getHeight()) - (2 * buttonWidth);
        itemWidth = context.getResources().getDimensionPixelSize(R.dimen.output_scroll_element_width);
        // Spacer size that lets the first and last items reach the strip's centre; a 600 px strip
        // and 120 px items give 300 - 60 = 240.
        edgeMargin = (itemsWidth / 2) - (itemWidth / 2);
        this.actionCallback = actionCallback;
        rebuildPanel(layoutConfig.getOrientation());
        // The observers are registered after rebuildPanel because their handlers touch the
        // inflated views.
        viewModel.getSelectedLive().observe(owner, this::applyState);
        viewModel.getScrollTarget().observe(owner, this::refreshItem);
        viewModel.getLabelRefresh().observe(owner, this::refreshItemLabel);
        viewModel.getResetSignal().observe(owner, this::onSourceChanged);
    }

    /**
     * Scroll callback from ScrollObserver; l is used as the horizontal offset in portrait and y as
     * the vertical offset in landscape.
     */
    private void selectItemAtPoint(View v, int l, int y, int oldx, int oldy) {
        if(!layoutInProgress){

            // Select the item lying under the centre of the visible strip
            int x = layoutConfig.isPortrait() ? l + (itemsWidth / 2) : 0;
            int y2 = layoutConfig.isPortrait() ? 0 : y + (itemsWidth / 2);

            // A scroll of 120 in a 600 px strip probes x = 420, which lies inside item 1's span of
            // 360 to 480, so index 1 is selected; if no rectangle contains the point, nothing
            // changes.
            for (int i = 0; i < itemViews.size(); i++) {
                if (ItemViews.getBounds(itemViews.get(i)).contains(x, y2)) {
                    viewModel.selectIndex(i);
                }
            }
        }
    }

    private boolean onPanelTouch(View v, MotionEvent event) {
        // On release, the selected item is centred with animation after the current event;
        // returning false leaves the event to the scroller.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
            scrollToItemLater(viewModel.getSelectedIndex());
        }
        return false;
    }

    private void onPresetsClicked(View v) {
        outputController.toggleLock();
    }

    private void onCentralClicked(View v) {
        toggleRecording();
    }

    private void onSecondaryClicked(View v) {
        // The action runs first; the rotation only animates the button, and only when
        // setSecondaryAction asked for it.
        if (secondaryAction != null) {
            secondaryAction.run();
        }
        if (secondaryRotate) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.coup_rotation);
            anim.setStartTime(200);
            secondaryButton.startAnimation(anim);
        }
    }

    private void toggleRecording() {
        // An active source is stopped through the view model; otherwise the owner is asked to
        // start one of the selected type.
        if (viewModel.isSourceActive()) {
            viewModel.toggleCurrent();
        } else {
            actionCallback.call(viewModel.getCurrentSourceType());
        }
    }

    /**
     * Shows the selected source's view state on the central button, and shows or hides the
     * spinning connecting indicator.
     */
    private void applyState(OutputViewState viewState) {
        centralButton.setBackgroundResource(viewState.getBackgroundRes());
        centralButton.setImageResource(viewState.getIconRes());
        if (viewState.isConnecting()) {
            startConnectingAnimation();
        } else {
            stopConnectingAnimation();
        }
    }

    /**
     * Sizes a spacer to edgeMargin along the scroll axis so the first and last items can be
     * scrolled to the centre.
     */
    private void sizeEmptyItem(int id) {
        View container = itemsContainer.findViewById(id);
        ViewGroup.LayoutParams lp = container.getLayoutParams();

        if (layoutConfig.isPortrait()) {
            lp.width = edgeMargin;
        } else {
            lp.height = edgeMargin;
        }
        container.setLayoutParams(lp);
    }

    private void updateSecondaryButton(){
        // A null icon hides the button but keeps its space (INVISIBLE, not GONE).
        if(secondaryIcon != null){
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setImageDrawable(secondaryIcon);
        } else {
            secondaryButton.setVisibility(View.INVISIBLE);
        }
    }

    private void rebuildPanel(Orientation orientation){
        // Tears down the previous panel, because its item views, hit rectangles and tracker
        // attachments all belong to the old layout.
        if(panelView != null){
            parent.removeView(panelView);
            itemViews.clear();
            touchTracker.detachAll();
            panelView = null;
        }

        int layoutRes;
        if(orientation.isPortrait()){
            layoutRes = R.layout.main_output_panel_port;
        } else {
            layoutRes = R.layout.main_output_panel_land;
        }

        panelView = (ViewGroup) LayoutInflater.from(context).inflate(layoutRes, parent, false);
        View startInflate = parent.findViewById(R.id.activity_start_main_content_view);
        // Inserted right after the main content view so the panel is drawn above that view.
        parent.addView(panelView, parent.indexOfChild(startInflate) + 1);
        itemsContainer = parent.findViewById(R.id.output_items_container);
        // Each rebuild adds the listener to the new container, where the bounds are recomputed
        // after layout.
        itemsContainer.addOnLayoutChangeListener(layoutChangeListener);
        itemScroller = new ScrollViewHolder(panelView, orientation);
        centralButtonRoot = parent.findViewById(R.id.central_button_root);
        centralButtonRoot.setVisibility(panelHidden ? View.INVISIBLE : View.VISIBLE);
        centralButton = parent.findViewById(R.id.central_button);
        // The item views need itemsContainer and panelView from the steps above.
        addItemViews();
        touchTracker.attach(itemScroller.getContainer(), this::selectItemAtPoint);
        itemScroller.getContainer().setOnTouchListener(this::onPanelTouch);
        connectingIndicator = panelView.findViewById(R.id.connecting_indicator);
        // The view model sets an initial selected state in its constructor, so the value is
        // present; connectingIndicator has to be found first because applyState uses it.
        applyState(Objects.requireNonNull(viewModel.getSelectedLive().getValue()));
        presetsButton = panelView.findViewById(R.id.open_close_presets_button);
        presetsButton.setOnClickListener(this::onPresetsClicked);
        panelView.findViewById(R.id.central_button).setOnClickListener(this::onCentralClicked);
        secondaryButton = panelView.findViewById(R.id.secondary_source_function_button);
        secondaryButton.setOnClickListener(this::onSecondaryClicked);
        // Reapplies any secondary action that was set before this rebuild.
        updateSecondaryButton();
        sizeEmptyItem(R.id.left_empty_item);
        sizeEmptyItem(R.id.right_empty_item);
    }

    /**
     * Jumps without animation; it is used once the bounds are fresh after layout.
     */
    private void scrollToItem(int index) {
        layoutInProgress = true;
        ItemViews view = itemViews.get(index);
        boolean isPortrait = layoutConfig.isPortrait();
        Rect bounds = ItemViews.getBounds(view);
        int pos = isPortrait ? bounds.centerX() : bounds.centerY();
        // Scrolls so the item's centre sits at the strip's centre, clamped at 0; item 0's centre
        // of 300 in a 600 px strip gives 0.
        itemScroller.jumpScrollTo(Math.max(pos - (itemsWidth / 2), 0));
        layoutInProgress = false;
    }

    private void scrollToItemLater(int index) {
        ItemViews view = itemViews.get(index);
        // Posted to the item's view so the scroll runs after the current touch event has been
        // handled.
        ItemViews.getRoot(view).post(() -> scrollToItemView(view));
    }

    private void applyScrollOffset(int offset) {
        scrollOffset = offset;
        // Portrait example: a panel height of 400, selectorHeight 80 and offset 0 give Y = -320,
        // so the panel's far edge sits at offset + selectorHeight.
        switch (layoutConfig.getOrientation()) {
            case LANDSCAPE:
                panelView.setX(offset - scrollPosition + selectorHeight);
                panelView.setY(0);
                break;
            case PORTRAIT:
                panelView.setX(0);
                panelView.setY(offset - scrollPosition + selectorHeight);
                break;
        }
    }

    private void startConnectingAnimation() {
       Animation anim = AnimationUtils.loadAnimation(context, R.anim.connection_indicator_rotation);
        anim.setStartTime(1024);
        connectingIndicator.setVisibility(View.VISIBLE);
        connectingIndicator.startAnimation(anim);
    }

    private void stopConnectingAnimation() {
        connectingIndicator.setVisibility(View.GONE);
        connectingIndicator.clearAnimation();
    }

    private void addItemViews() {
        int resId;
        if (layoutConfig.isPortrait()) {
            resId = R.layout.main_output_item_port;
        } else {
            resId = R.layout.main_output_item_land;
        }
        // itemViews is filled in source order in both orientations, so its indexes match the view
        // model's source indexes.
        ArrayList<SourceItem> sources = viewModel.getSources();
        for (int i = 0; i < sources.size(); i++) {
            SourceItemBase item = sources.get(i);
            View itemView = LayoutInflater.from(context).inflate(resId, panelView, false);
            ItemViews views = new ItemViews();
            views.root = itemView;
            views.label = itemView.findViewById(R.id.output_item_name);
            views.icon = itemView.findViewById(R.id.output_in_progress_icon);
            views.label.setText(item.getLabel());
            // The progress icon shows only for connected sources.
            views.icon.setVisibility(item.isConnected() ? View.VISIBLE : View.GONE);
            if (item.isConnected()) {
                views.icon.setImageResource(item.getSmallIconRes());
            }
            itemViews.add(i, views);

            if (layoutConfig.isPortrait()) {
                // Portrait items go in list order after the leading spacer at index 0.
                itemsContainer.addView(itemView, i + 1);
            } else {
                // Landscape items are each inserted at index 1, reversing their order to match the
                // bottom-up bounds.
                itemsContainer.addView(itemView, 1);
            }
        }
    }

    private void refreshItem(Integer index) {
        ItemViews views = itemViews.get(index);
        SourceItemBase item = viewModel.getSources().get(index);
        views.label.setText(item.getLabel());
        views.icon.setVisibility(item.isConnected() ? View.VISIBLE : View.GONE);
        if (item.isConnected()) {
            views.icon.setImageResource(item.getSmallIconRes());
        }
        // Reapplies the selected state, since a source change can alter the central button.
        applyState(Objects.requireNonNull(viewModel.getSelectedLive().getValue()));
    }

    private void refreshItemLabel(Integer index) {
        ItemViews views = itemViews.get(index);
        SourceItemBase item = viewModel.getSources().get(index);
        views.label.setText(item.getLabel());
    }

    /**
     * Rebuilds everything because the view model has replaced its source list.
     */
    private void onSourceChanged(Object restore) {
        rebuildPanel(layoutConfig.getOrientation());
    }

    /**
     * Same centring as scrollToItem, but animated.
     */
    private void scrollToItemView(ItemViews view){
        layoutInProgress = true;
        boolean isPortrait = layoutConfig.isPortrait();
        Rect bounds = ItemViews.getBounds(view);
        int pos = isPortrait ? bounds.centerX() : bounds.centerY();
        itemScroller.animateScrollTo(Math.max(pos - (itemsWidth / 2), 0));
        layoutInProgress = false;
    }

    public void clearItemAnimations(){
        // Detaches ScrollObserver from its views; rebuildPanel attaches it again.
        touchTracker.detachAll();
    }

    public void setLayout(Orientation config){
          rebuildPanel(config);
    }

    public void updatePresetsIcon(PaneState state){
        switch (state){
            // While the presets pane is open or opening, the button offers to close it; otherwise
            // it offers to open it.
            case Opened:
            case Opening:
                presetsButton.setImageResource(R.drawable.ic_close_presets);
                break;
            case Closed:
            case Closing:
                presetsButton.setImageResource(R.drawable.ic_open_presets);
                break;
        }
    }

    public void saveState(Bundle savedInstanceState){
        savedInstanceState.putInt("output_selection_index", viewModel.getSelectedIndex());
    }

    public void setScrollOffset(int offset){
        applyScrollOffset(offset);
    }

    public void setSecondaryAction(Drawable drawable, Runnable action, boolean rotate){
        // Stored so a later rebuildPanel reapplies it; a null drawable hides the button.
        secondaryAction = action;
        secondaryIcon = drawable;
        secondaryRotate = rotate;
        updateSecondaryButton();
    }

    public void showPanel(){
        centralButtonRoot.setVisibility(View.VISIBLE);
        panelHidden = false;
    }

    /**
     * The flag survives rebuildPanel, which reapplies it to the new central button.
     */
    public void hidePanel(){
        centralButtonRoot.setVisibility(View.INVISIBLE);
        panelHidden = true;
    }

    public void selectSource(OutputType outputType){
        viewModel.selectSource(outputType);
    }

    public void clearSecondaryAction(){
        secondaryAction = null;
        secondaryIcon = null;
        secondaryRotate = false;
        updateSecondaryButton();
    }



    /**
     * Static accessors the layout listener uses to reach the panel's fields and methods.
     */
    static List<ItemViews> getItems(OutputControlPanel panel) {
        return panel.itemViews;
    }
    static int getEdgeMargin(OutputControlPanel panel) {
        return panel.edgeMargin;
    }
    static ViewGroup getPanelView(OutputControlPanel panel) {
        return panel.panelView;
    }
    static int getScrollOffset(OutputControlPanel panel) {
        return panel.scrollOffset;
    }
    static int getSelectorHeight(OutputControlPanel panel) {
        return panel.selectorHeight;
    }
    static int getItemWidth(OutputControlPanel panel) {
        return panel.itemWidth;
    }
    static OutputViewModel getViewModel(OutputControlPanel panel) {
        return panel.viewModel;
    }
    /**
     * The layout listener passes the panel's height or width here.
     */
    static void setScrollPosition(OutputControlPanel panel, int offset) {
        panel.scrollPosition = offset;
    }
    static void scrollToIndex(OutputControlPanel panel, int index) {
        panel.scrollToItem(index);
    }
    static void applyScrollOffsetStatic(OutputControlPanel panel, int offset) {
        panel.applyScrollOffset(offset);
    }
}
