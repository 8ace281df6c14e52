/*
 * Shows a horizontal, tappable strip of shader effects for one category and keeps it in step with
 * the preview pipeline's current target. Subclasses supply the category title, which picks the
 * registry entries; the adapter copies them once when the view is built and puts a fixed "none"
 * item in front. Tapping an item writes its effect, or null for none, to the pipeline. onResume
 * reads the pipeline back so the highlight matches effects chosen elsewhere. Dependencies must be
 * present before onCreateView and onResume run.
 */
package app.effects;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.di2.Injector;

import javax.inject.Inject;
import app.effect.EffectRegistry;
import app.preview.PreviewController;
import app.shaders.ShaderEffectDescriptor;

import com.bravaren.manycam.R;

import java.util.ArrayList;
import java.util.List;

public abstract class EffectSelectorFragment extends BaseEffectFragment {

    protected EffectRegistry effectLibrary;
    protected PreviewController pipeline;

    private EffectAdapter adapter;

    public EffectSelectorFragment() {
        Injector.inject(this);
    }

    /**
     * Category key passed to the registry's getShaders; it decides which effects this selector
     * lists.
     */
    protected abstract String getTitle();

    @Override
    protected void onSwipeDown() {
        dismiss();
    }

    @Inject
    void setEffectLibrary(EffectRegistry effectLibrary) {
        this.effectLibrary = effectLibrary;
    }

    @Inject
    void setPipeline(PreviewController pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreChildren(savedInstanceState);

        View root = inflater.inflate(R.layout.effect_selector_fragment_layout, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new PaddingItemDecoration());

        // The adapter constructor reads effectLibrary and getTitle, so injection must already have
        // happened at this point.
        adapter = new EffectAdapter();
        recyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-syncs the highlight with the pipeline's current target, which may have changed while
        // this page was not shown; adapter is set in onCreateView, which runs before this.
        var effect = pipeline.getCurrent().getTarget();
        adapter.setSelectedEffect(effect);
    }

    /**
     * Adds the effect padding before the first item and after the last; with a single item, both
     * sides get it.
     */
    private class PaddingItemDecoration extends RecyclerView.ItemDecoration {

        private final int padding;

        PaddingItemDecoration() {
            // getResources needs the fragment attached; this decoration is built inside
            // onCreateView, where that holds.
            this.padding = getResources().getDimensionPixelSize(R.dimen.shader_effect_padding);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect,
                                   @NonNull View view,
                                   @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            int itemPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
            if (itemPosition == 0) {
                outRect.left = padding;
            }

            //noinspection DataFlowIssue
            if (itemPosition == adapter.getItemCount() - 1) {
                outRect.right = padding;
            }
        }
    }

    private static class EffectViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;

        private final ImageView largePreview;
        private final ImageView smallPreview;
        private final ImageView selectionFrame;

        /**
         * effect and position are set on each bind and read by the click handler; effect is null
         * for the none entry.
         */
        private ShaderEffectDescriptor effect;
        private int position;

        public EffectViewHolder(@NonNull View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.effect_name);
            largePreview = itemView.findViewById(R.id.effect_preview_large);
            smallPreview = itemView.findViewById(R.id.effect_preview_small);
            selectionFrame = itemView.findViewById(R.id.selection_frame);
        }

        /**
         * Selected items show the frame and the large preview and hide the small one; unselected
         * items do the reverse, and the name colour changes with the state.
         */
        public void setSelectedState(boolean selected) {
            int visible = selected ? View.VISIBLE : View.GONE;
            selectionFrame.setVisibility(visible);

            largePreview.setVisibility(visible);
            smallPreview.setVisibility(selected ? View.GONE : View.VISIBLE);

            int color = selected ? 0xFF212121 : 0xFF969696;
            nameView.setTextColor(color);
        }
    }

    private class EffectAdapter extends RecyclerView.Adapter<EffectViewHolder> {

        private final List<ShaderEffectDescriptor> effects;

        // Index 0 is the "none" entry, effects start at 1.
        private int selectedIndex = 0;

        EffectAdapter() {
            // Copies the registry's list for this title, so the size and order seen by this
            // adapter stay fixed for its life.
            effects = new ArrayList<>(effectLibrary.getShaders(getTitle()));
        }

        @NonNull
        @Override
        public EffectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(requireContext()).inflate(R.layout.effects_panel_effect,
                                                                 parent, false);
            var holder = new EffectViewHolder(root);
            // The listener reads holder fields at click time, so a recycled holder reports
            // whatever it was last bound to.
            root.setOnClickListener(v -> onItemClicked(holder, v));

            return holder;
        }

        private void onItemClicked(EffectViewHolder holder, View view) {
            // notifyDataSetChanged rebinds every row so the previous selection loses its frame;
            // choosing the none entry sets the pipeline target to null.
            selectedIndex = holder.position;
            pipeline.getCurrent().setTarget(holder.effect);
            notifyDataSetChanged();
        }

        /**
         * Maps an effect to its adapter position by identity, not equals, shifted by one for the
         * none entry: with effects [A, B, C], B gives 2. A null or unlisted effect selects
         * position 0.
         */
        private void setSelectedEffect(@Nullable ShaderEffectDescriptor effect) {
            int index = 0;
            if (effect != null) {
                for (int i = 0; i < effects.size(); i++) {
                    if (effect == effects.get(i)) {
                        index = i + 1;
                        break;
                    }
                }
            }

            // Skips the full rebind when the selection is unchanged.
            if (selectedIndex != index) {
                selectedIndex = index;
                notifyDataSetChanged();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull EffectViewHolder holder, int position) {
            var selected = position == selectedIndex;
            if (position == 0) {
                holder.nameView.setText(R.string.none);
                // Only the image view that setSelectedState leaves visible gets the drawable.
                if (selected) {
                    holder.largePreview.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                                                                     R.drawable.ic_effect_none,
                                                                                     null));
                }
                else {
                    holder.smallPreview.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                                                                        R.drawable.ic_effect_none,
                                                                                        null));
                }
                holder.effect = null;
            }
            else {
                // Positions after 0 map to effects.get(position - 1).
                var effect = effects.get(position - 1);
                holder.nameView.setText(effect.getName());

                Bitmap preview = effect.getPreview();
                if (preview != null) {
                    if (selected) {
                        holder.largePreview.setImageBitmap(preview);
                    }
                    else {
                        holder.smallPreview.setImageBitmap(preview);
                    }
                }

                holder.effect = effect;
            }

            holder.position = position;
            holder.setSelectedState(selected);
        }

        @Override
        public int getItemCount() {
            // One extra row for the leading none entry.
            return effects.size() + 1;
        }
    }
}
