/*
 * Drives a RecyclerView over groups and their children, flattened by FlatPositionMapper, with
 * ExpandStateManager holding the expanded flags. Group view holders report clicks through test(),
 * which toggles the group. The manager then calls back onRangeInserted or onRangeRemoved, which
 * notify RecyclerView and an optional FrameListener with the affected group. Row types come from
 * the mapper, 2 for group rows and 1 for child rows, and subclasses create and bind a holder for
 * each.
 */
package expand;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.ExpandListener;
import app.callback.FrameListener;
import app.callback.IntFilter;
import app.expand.ExpandableItem;
import app.expand.FlatPositionMapper;
import app.expand.GroupChildPosition;

import ui.holders.ChildViewHolder;
import ui.holders.GroupViewHolder;

import java.util.List;

public abstract class ExpandableRecyclerAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder> extends RecyclerView.Adapter implements ExpandListener, IntFilter {

    protected FlatPositionMapper items;
    private ExpandStateManager expandManager;
    private FrameListener expandListener;
    private IntFilter clickListener;

    public ExpandableRecyclerAdapter(List<? extends ExpandableItem> groupItems) {
        this.items = new FlatPositionMapper(groupItems);
        expandManager = new ExpandStateManager(items, this);
    }

    @Override
    public void onRangeRemoved(int posStart, int itemCount) {
        // A group with no children inserts or removes no rows, so neither RecyclerView nor the
        // frame listener is notified.
        if (itemCount > 0) {
            notifyItemRangeRemoved(posStart, itemCount);
            if (expandListener != null) {
                // The collapse range starts one past the toggled row, so posStart - 1 is that row,
                // which stays visible and still maps to the collapsed group.
                int groupPos = items.positionAt(posStart - 1).groupPos;
                expandListener.onEnd(getItems().get(groupPos));
            }
        }
    }

    @Override
    public void onRangeInserted(int posStart, int itemCount) {
        if (itemCount > 0) {
            notifyItemRangeInserted(posStart, itemCount);
            if (expandListener != null) {
                // The group is already flagged expanded here, so posStart, the first inserted
                // child row, maps into that group.
                int groupPos = items.positionAt(posStart).groupPos;
                expandListener.onBegin(getItems().get(groupPos));
            }
        }
    }

    /**
     * Click hook from group view holders; the optional listener's result is ignored and the
     * returned value is the new state (true once expanded), which selects the holder.
     */
    @Override
    public boolean test(int adapterPosition) {
        if(clickListener != null){
            clickListener.test(adapterPosition);
        }
        return !expandManager.toggleAt(adapterPosition);
    }

    public List<? extends ExpandableItem> getItems(){
        return items.groups;
    }

    public boolean isItemExpanded(ExpandableItem item) {
        return expandManager.isItemExpanded(item);
    }

    @Override
    public int getItemCount() {
        return items.flatCount();
    }

    @Override
    public int getItemViewType(int position) {
        return items.positionAt(position).type;
    }

    public boolean toggleGroup(int position) {
        // Toggles the row's group as test() does, but returns its state before the change.
        return expandManager.toggleAt(position);
    }

    /**
     * Toggles by group object rather than by row, and returns the prior state like toggleGroup.
     */
    public boolean toggleItem(ExpandableItem item) {
        return expandManager.toggleItem(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        GroupChildPosition gcPos = items.positionAt(position);
        ExpandableItem item = items.groupAt(gcPos);

        switch (gcPos.type) {
            case 1: // child row
               // The casts hold because onCreateViewHolder builds a CVH for type 1 and a GVH for
               // type 2; any other type binds nothing.
               onBindChildViewHolder((CVH)h, position, item, gcPos.childPos);
               break;
            case 2: // group row
                onBindGroupViewHolder((GVH)h, position, item);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder h;
        switch (viewType) {
            case 2: {
                // Group holders get the adapter as their click filter, so their clicks reach
                // test().
                h = onCreateGroupViewHolder(parent, viewType);
                ((GVH)h).setListener(this);
                break;
            }
            case 1: {
                h = onCreateChildViewHolder(parent, viewType);
                break;
            }
            default:
                throw new IllegalArgumentException("viewType is not valid");
        }
        return h;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int position, ExpandableItem group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int position, ExpandableItem group);

}
