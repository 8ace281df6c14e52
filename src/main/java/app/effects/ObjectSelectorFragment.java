/*
 * Shows a bottom panel that lists the catalog's object effects in a grid, and adds the tapped
 * effect to the target returned by the injected selection callbacks. The panel has collapsed and
 * expanded heights. Taps on the expansion mark and vertical swipes flip the shared expanded flag
 * and animate between the two heights. Orientation events reload both heights and the column
 * count. The constructor injects dependencies, and onCreateView must run before dispatchEvent,
 * because dispatchEvent uses the layout manager and adapter that onCreateView creates.
 */
package app.effects;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravaren.manycam.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.preview.PreviewController;
import app.effect.EffectRegistry;
import app.effect.ObjectEffect;
import app.contract.AuthFlow;
import app.di2.Injector;

import javax.inject.Inject;
import app.screen.Orientation;
import app.screen.ScreenHelper;

public class ObjectSelectorFragment extends BaseEffectFragment {

    private ScreenHelper layoutState;
    private EffectRegistry effectCatalog;
    private AuthFlow selectionCallbacks;

    private int collapsedHeight;
    private int expandedHeight;
    /**
     * The grid span count and the spacing decoration both call this, so offsets always match the
     * number of columns in use.
     */
    private int columnsFor(Orientation o) { return o.isPortrait() ? 3 : 5; }

    private View panelView;
    private boolean expanded = false;
    private EffectAdapter adapter;
    private GridLayoutManager layoutManager;

    public ObjectSelectorFragment() {
        super();

        // Injection runs here so that layoutState and effectCatalog are set before onCreateView
        // and the adapter constructor read them.
        Injector.inject(this);
    }

    /**
     * Flips the flag before animating, so a second tap during the 50 ms animation reverses
     * direction.
     */
    private void toggleExpansion(View v) {
        if (expanded) {
            expanded = false;
            ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f);
            startHeightAnimation(anim);
        } else {
            expanded = true;
            ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
            startHeightAnimation(anim);
        }
    }

    private void onHeightAnimated(ValueAnimator anim) {
        float f = (float)anim.getAnimatedValue();
        applyPanelHeight(f);
    }

    /**
     * Interpolates linearly by the fraction f: with collapsed 200 px, expanded 500 px and f = 0.5,
     * the height is 200 + 300 × 0.5 = 350 px.
     */
    private void applyPanelHeight(float f) {
        ViewGroup.LayoutParams params = panelView.getLayoutParams();
        params.height = Math.round(collapsedHeight + (expandedHeight - collapsedHeight) * f);
        panelView.setLayoutParams(params);
    }

    /**
     * A new animator is passed on every call, and each frame feeds its fraction through
     * onHeightAnimated into applyPanelHeight.
     */
    private void startHeightAnimation(ValueAnimator anim) {
        anim.setDuration(50);
        anim.addUpdateListener((a) -> onHeightAnimated(a));
        anim.start();
    }

    @Override
    public void dispatchEvent(Orientation o) {
        super.dispatchEvent(o);

        // Both heights are reread from resources after the orientation change, and the panel snaps
        // to the current state without animation.
        collapsedHeight = getResources().getDimensionPixelSize(R.dimen.object_effects_panel_height);
        expandedHeight = getResources().getDimensionPixelSize(R.dimen.object_effects_panel_height_expanded);
        applyPanelHeight(expanded ? 1f : 0f);

        layoutManager.setSpanCount(columnsFor(o));
        // Rebinding all items makes the decoration recompute offsets for the new column count.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSwipeDown() {
        if (expanded) {
            expanded = false;
            ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f);
            startHeightAnimation(anim);
        }  else {
            dismiss();
        }
    }

    @Override
    protected void onSwipeUp() {
        // Swiping up when already expanded does nothing.
        if (!expanded) {
            expanded = true;
            ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
            startHeightAnimation(anim);
        }
    }

    private static class EffectViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        /**
         * Set on each bind so that the click listener, attached once per holder, adds whichever
         * effect the row shows at tap time.
         */
        private ObjectEffect effect;

        public EffectViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
        }
    }

    private class EffectAdapter extends RecyclerView.Adapter<EffectViewHolder> {
        private final List<ObjectEffect> effects;

        EffectAdapter() {
            // Copies the catalog list before sorting, and the sort is stable, so effects sharing a
            // subcategory keep their catalog order.
            effects = new ArrayList<>(effectCatalog.getObjectEffects());
            Collections.sort(effects, (e1, e2) -> compareBySubcategory(e1, e2));
        }

        private static int compareBySubcategory(ObjectEffect e1, ObjectEffect e2) {
            return e1.getSubcategory().compareTo(e2.getSubcategory());
        }

        private void onEffectClicked(EffectViewHolder holder, View v) {
            selectionCallbacks.getCurrent().addEffect(holder.effect);
        }

        @Override
        public int getItemCount() {
            return effects.size();
        }

        @Override
        public void onBindViewHolder(@NonNull EffectViewHolder holder, int position) {
            ObjectEffect effect = effects.get(position);
            holder.imageView.setImageBitmap(effect.getThumbnail());
            holder.effect = effect;
        }

        @NonNull
        @Override
        public EffectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The RecyclerView attaches the item itself, so the view is inflated with the parent
            // only for its layout params.
            View v = inflater.inflate(R.layout.object_effect_item, parent, false);
            EffectViewHolder holder = new EffectViewHolder(v);
            holder.imageView.setOnClickListener((v1) -> onEffectClicked(holder, v1));
            return holder;
        }
    }

    private class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int edgePadding;
        private final int itemDimension;

        GridSpacingDecoration() {
            edgePadding =  getResources().getDimensionPixelSize(R.dimen.object_effects_padding);
            itemDimension = getResources().getDimensionPixelSize(R.dimen.object_effect_item_dim);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // The column count is read per call from the current orientation, not cached, so it
            // follows rotations.
            int columns = columnsFor(layoutState.getOrientation());
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)view.getLayoutParams();
            int i = lp.getViewLayoutPosition();
            // Only items not in the last column get a right offset, so the rightmost item stays
            // flush with the edge padding.
            if (i % columns != columns - 1) {
                int totalPadding = edgePadding * 2;
                // The width left after both edge paddings and all item widths is split evenly
                // among the columns − 1 gaps: width 1080, padding 30, item 300, 3 columns gives
                // (1080 − 60 − 900) / 2 = 60 px.
                float width = (layoutState.getSize().getWidth() - totalPadding - itemDimension * columns) / (float)(columns - 1);
                outRect.right = Math.round(width);
            }
            // items in the last row
            int last = adapter.getItemCount() % columns;
            // a full last row leaves no remainder
            if (last == 0) {
                last = columns;
            }
            // every row but the last gets bottom spacing
            if (i < adapter.getItemCount() - last) {
                // The 20-unit gap goes through layoutState.scale, so the spacing follows the
                // screen helper's scaling.
                outRect.bottom = Math.round(layoutState.scale(20f));
            }
        }
    }

    @Inject
    void setLayoutState(ScreenHelper layoutState) {
        this.layoutState = layoutState;
    }

    @Inject
    void setEffectCatalog(EffectRegistry o) {
        effectCatalog = o;
    }

    @Inject
    void setSelectionCallbacks(PreviewController callbacks) {
        this.selectionCallbacks = callbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Child state is restored before the layout is inflated.
        restoreChildren(savedInstanceState);
        panelView = inflater.inflate(R.layout.object_selector_fragment_layout, container, false);
        RecyclerView recyclerView = panelView.findViewById(R.id.recycler_view);

        layoutManager = new GridLayoutManager(requireContext(), columnsFor(layoutState.getOrientation()));
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter copies the catalog once here, so effects added to the catalog later do not
        // appear until the view is recreated.
        adapter = new EffectAdapter();
        recyclerView.setAdapter(adapter);

        GridSpacingDecoration g = new GridSpacingDecoration();
        recyclerView.addItemDecoration(g);

        View expansionMark = panelView.findViewById(R.id.expansion_mark);
        expansionMark.setOnClickListener((v) -> toggleExpansion(v));

        return panelView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both heights are only stored here and take effect at the next animation frame or
        // orientation event.
        collapsedHeight = getResources().getDimensionPixelSize(R.dimen.object_effects_panel_height);
        expandedHeight = getResources().getDimensionPixelSize(R.dimen.object_effects_panel_height_expanded);
    }

    @Override
    public String getScreenName() {
        return "object_selection_fragment";
    }
}
