/*
 * Fragment panel with two RecyclerViews, one of effect categories and one of effects, whose
 * arrangement follows a LayoutMode. setLayoutMode records the mode and the effects list's scroll
 * position, then detaches both adapters. onResume then runs applyLayout, which sets orientation,
 * ordering, gravity and sizes and builds fresh adapters, followed by updateSelection, which
 * selects and scrolls to the current effect. Choosing a category refilters the effects list, and
 * choosing an effect reports it to the EffectActivationListener. The mode must be set before
 * onResume because applyLayout switches on it.
 */
package com.bravaren.manycam.ui.activity.start;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bravaren.manycam.R;
import com.bravaren.manycam.effects.model.Effect;
import com.bravaren.manycam.ui.activity.start.adapters.CategoriesAdapter;
import com.bravaren.manycam.ui.activity.start.adapters.EffectsAdapter;
import com.bravaren.manycam.ui.layout.LayoutMode;
import com.bravaren.manycam.ui.controls.LayoutUtils;

public class EffectsPanel extends BasePanel {
    public interface EffectActivationListener {
        void onActivateEffect(Effect value);
    }

    private EffectActivationListener activationListener;

    private LayoutMode layoutMode;
    private LinearLayout panelLayout;
    private View effectListContainer;
    private RecyclerView effectsRecyclerView;
    private EffectsAdapter effectsAdapter;
    private LinearLayoutManager effectsLayoutManager;

    private View categoriesContainer;
    private RecyclerView categoriesRecyclerView;
    private CategoriesAdapter categoriesAdapter;
    private LinearLayoutManager categoriesLayoutManager;

    /**
     * Sum of the two dimension resources, set in each onCreateView; for example, 60 px of
     * categories and 90 px of effects give 150. Being static, it is shared by all instances and
     * stays 0 until a view is first created.
     */
    public static int panelSize;

    private static int categoriesSize;
    private static int effectsSize;
    private Effect selectedEffect = null;
    /**
     * -1 means no pending restore. Any other value is an effects position to scroll to on the next
     * updateSelection, which then resets it to -1.
     */
    int pendingScrollPosition = -1;
    /**
     * Lets the scroll to the start, with nothing selected, happen once per panel instance.
     */
    private boolean initialScroll = true;

    public void setActivationListener(EffectActivationListener activationListener) {
        this.activationListener = activationListener;
    }

    public void setLayoutMode(LayoutMode value) {
        layoutMode = value;
        if (effectsRecyclerView != null) {
            // The views keep the old mode until applyLayout runs, so the scroll position is saved
            // now. This call returns RecyclerView.NO_POSITION (-1) when no item is fully visible,
            // which reads as nothing pending.
            pendingScrollPosition = effectsLayoutManager.findLastCompletelyVisibleItemPosition();
            effectsRecyclerView.setAdapter(null);
        }
        if (categoriesRecyclerView != null) {
            categoriesRecyclerView.setAdapter(null);
        }
    }

    public void setSelectedEffect(Effect value) {
        selectedEffect = value;
        updateSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        categoriesSize = getResources().getDimensionPixelSize(R.dimen.ep_categories_dim);
        effectsSize = getResources().getDimensionPixelSize(R.dimen.ep_effects_dim);
        panelSize = categoriesSize + effectsSize;

        View view = inflater.inflate(R.layout.effects_panel, container, false);
        panelLayout = (LinearLayout) view.findViewById(R.id.effects_panel);
        effectsRecyclerView = (RecyclerView) view.findViewById(R.id.effects_panel_recycler_view_effects);
        effectListContainer = view.findViewById(R.id.effect_list_container);
        categoriesRecyclerView = (RecyclerView) view.findViewById(R.id.effects_panel_recycler_view_categories);
        categoriesContainer = view.findViewById(R.id.effect_categories_container);

        // Orientation, reverse layout and stack-from-end set here are all overwritten by
        // applyLayout on every onResume.
        effectsLayoutManager = new LinearLayoutManager(null);
        effectsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        effectsLayoutManager.setReverseLayout(true);
        effectsLayoutManager.setStackFromEnd(true);
        effectsRecyclerView.setHasFixedSize(true);
        effectsRecyclerView.setLayoutManager(effectsLayoutManager);

        categoriesLayoutManager = new LinearLayoutManager(null);
        categoriesLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        categoriesLayoutManager.setReverseLayout(true);
        categoriesLayoutManager.setStackFromEnd(true);
        categoriesRecyclerView.setHasFixedSize(true);
        categoriesRecyclerView.setLayoutManager(categoriesLayoutManager);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        applyLayout();
        updateSelection();
    }

    /**
     * Uses the adapters built in applyLayout, so it cannot run before the first onResume. A
     * pending scroll position wins over scrolling to the selected effect: if setLayoutMode saved
     * position 7, the effects list goes to 7 instead of the effect's own position, and the pending
     * value is then cleared.
     */
    public void updateSelection() {
        if (selectedEffect == null) {
            effectsAdapter.setSelectedEffect(null);
            if ((pendingScrollPosition == -1)&&(initialScroll)) {
                effectsLayoutManager.scrollToPosition(0);
                initialScroll = false;
            }
        } else {
            // The category is applied to both adapters so the effects list shows the selected
            // effect's category before the effect's position is looked up.
            categoriesAdapter.setSelectedCategory(selectedEffect.getCategory());
            effectsAdapter.setCategory(selectedEffect.getCategory());
            effectsAdapter.setSelectedEffect(selectedEffect);
            categoriesRecyclerView.scrollToPosition(categoriesAdapter.getPosition(selectedEffect.getCategory()));
            if (pendingScrollPosition == -1) {
                effectsRecyclerView.scrollToPosition(effectsAdapter.getPosition(selectedEffect));
            }
        }
        if (pendingScrollPosition != -1) {
            effectsLayoutManager.scrollToPosition(pendingScrollPosition);
            pendingScrollPosition = -1;
        }
    }

    public void applyLayout() {
        // Natural order keeps a plain layout; otherwise both lists are laid out reversed and
        // stacked from the end.
        effectsLayoutManager.setReverseLayout(!layoutMode.isNaturalOrder());
        effectsLayoutManager.setStackFromEnd(!layoutMode.isNaturalOrder());
        categoriesLayoutManager.setReverseLayout(!layoutMode.isNaturalOrder());
        categoriesLayoutManager.setStackFromEnd(!layoutMode.isNaturalOrder());

        // The first child's id decides whether LayoutUtils.reverseChildren runs. LANDSCAPE and
        // PORTRAIT_REVERSE call it when the effect list comes first; PORTRAIT and
        // LANDSCAPE_REVERSE call it when the categories come first.
        int current = panelLayout.getChildAt(0).getId();
        switch (layoutMode) {
            case LANDSCAPE:
                panelLayout.setOrientation(LinearLayout.VERTICAL);
                if (current == R.id.effect_list_container)
                    LayoutUtils.reverseChildren(panelLayout);
                break;
            case PORTRAIT_REVERSE:
                panelLayout.setOrientation(LinearLayout.HORIZONTAL);
                if (current == R.id.effect_list_container)
                    LayoutUtils.reverseChildren(panelLayout);
                break;
            case PORTRAIT:
                panelLayout.setOrientation(LinearLayout.HORIZONTAL);
                if (current == R.id.effect_categories_container)
                    LayoutUtils.reverseChildren(panelLayout);
                break;
            case LANDSCAPE_REVERSE:
                panelLayout.setOrientation(LinearLayout.VERTICAL);
                if (current == R.id.effect_categories_container)
                    LayoutUtils.reverseChildren(panelLayout);
                break;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager)effectsRecyclerView.getLayoutManager();
        if (layoutManager == null)
            throw new IllegalStateException("Failed to find layout manager");
        // Portrait modes scroll horizontally, with each list's container fixed in height.
        // Landscape modes scroll vertically, with the container fixed in width.
        layoutManager.setOrientation(layoutMode.isPortrait() ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL);

        FrameLayout.LayoutParams layoutParams;

        layoutParams = (FrameLayout.LayoutParams)effectsRecyclerView.getLayoutParams();
        layoutParams.gravity = getGravity();
        layoutParams.height = layoutMode.isPortrait() ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = layoutMode.isPortrait() ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT;

        ViewGroup.LayoutParams containerParams = effectListContainer.getLayoutParams();
        containerParams.height = layoutMode.isPortrait() ? effectsSize : ViewGroup.LayoutParams.MATCH_PARENT;
        containerParams.width = layoutMode.isPortrait() ? ViewGroup.LayoutParams.MATCH_PARENT : effectsSize;

        // A new adapter is built on each pass because it takes the mode in its constructor. It
        // starts on an empty category until updateSelection applies the selected effect's
        // category.
        effectsAdapter = new EffectsAdapter(layoutMode);
        effectsAdapter.setListener(effectSelectionListener);
        effectsRecyclerView.setAdapter(effectsAdapter);
        effectsAdapter.setCategory("");

        layoutManager = (LinearLayoutManager)categoriesRecyclerView.getLayoutManager();
        if (layoutManager == null)
            throw new IllegalStateException("Failed to find layout manager");
        layoutManager.setOrientation(layoutMode.isPortrait() ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL);

        layoutParams = (FrameLayout.LayoutParams)categoriesRecyclerView.getLayoutParams();
        layoutParams.gravity = getGravity();
        layoutParams.height = layoutMode.isPortrait() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = layoutMode.isPortrait() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;

        containerParams = categoriesContainer.getLayoutParams();
        containerParams.height = layoutMode.isPortrait() ? categoriesSize : ViewGroup.LayoutParams.MATCH_PARENT;
        containerParams.width = layoutMode.isPortrait() ? ViewGroup.LayoutParams.MATCH_PARENT : categoriesSize;

        categoriesAdapter = new CategoriesAdapter(layoutMode);
        categoriesAdapter.setListener(categoryListener);
        categoriesRecyclerView.setAdapter(categoriesAdapter);
        categoriesAdapter.setSelectedCategory("");
    }

    /**
     * Anchors both lists to the side that fits the mode: bottom, top, end or start. Any other
     * value falls through to the PORTRAIT case.
     */
    private int getGravity() {
        switch (layoutMode) {
            default:
            case PORTRAIT:
                return Gravity.BOTTOM;
            case PORTRAIT_REVERSE:
                return Gravity.TOP;
            case LANDSCAPE:
                return Gravity.END;
            case LANDSCAPE_REVERSE:
                return Gravity.START;
        }
    }

    /**
     * Only refilters the effects list; the selected effect and the activation listener are left as
     * they are.
     */
    private CategoriesAdapter.CategoryListener categoryListener = new CategoriesAdapter.CategoryListener() {
        @Override
        public void onCategorySelected(String value) {
            effectsAdapter.setCategory(value);
        }
    };

    private EffectsAdapter.EffectSelectionListener effectSelectionListener = new EffectsAdapter.EffectSelectionListener() {
        @Override
        public void onEffectSelected(Effect value) {
            // With no activation listener the tap is ignored entirely, including the selection
            // update.
            if (activationListener != null) {
                // Selecting the already active effect turns it off
                if ((value != null)&&(value.equals(selectedEffect)))
                    value = null;
                selectedEffect = value;
                activationListener.onActivateEffect(value);
                updateSelection();
            }
        }
    };
}
