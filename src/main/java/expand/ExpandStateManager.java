/*
 * Tracks which groups of a FlatPositionMapper are expanded and turns toggle requests into flag
 * flips plus range notifications. Callers pass either a flat row index or a group item, and both
 * are mapped to a GroupChildPosition. The group's flag in the shared expanded array is flipped,
 * and the listener is told which flat rows appeared or vanished. The flag is written before the
 * listener runs, so the mapper already reflects the new state when the listener maps positions.
 */
package expand;

import app.callback.ExpandListener;
import app.expand.ExpandableItem;
import app.expand.FlatPositionMapper;
import app.expand.GroupChildPosition;

public class ExpandStateManager {

    private FlatPositionMapper items;
    private ExpandListener listener;

    public ExpandStateManager(FlatPositionMapper items, ExpandListener listener) {
        this.items = items;
        this.listener = listener;
    }

    private void collapseRow(GroupChildPosition position){
        items.expanded[position.groupPos] = false;
        if(listener != null){
            // The removed range starts just after the toggled row and spans the group's child
            // count; row 4 with 3 children removes rows 5 to 7.
            listener.onRangeRemoved(items.flatIndexOf(position) + 1, items.groups.get(position.groupPos).getItemCount());
        }
    }

    private void expandRow(GroupChildPosition position){
        items.expanded[position.groupPos] = true;
        if(listener != null){
            listener.onRangeInserted(items.flatIndexOf(position) + 1, items.groups.get(position.groupPos).getItemCount());
        }
    }

    public boolean isExpandedAt(int index) {
        GroupChildPosition position = items.positionAt(index);
        return items.expanded[position.groupPos];
    }

    public boolean isItemExpanded(ExpandableItem item) {
        int index = items.groups.indexOf(item);
        return items.expanded[index];
    }

    /**
     * Returns the state before the toggle, so true means the group has just been collapsed.
     */
    public boolean toggleAt(int index){
        GroupChildPosition position = items.positionAt(index);
        final boolean expanded = items.expanded[position.groupPos];
        if(expanded){
            collapseRow(position);
        } else {
            expandRow(position);
        }
        return expanded;
    }

    public boolean toggleItem(ExpandableItem item) {
        GroupChildPosition position = items.positionAt(items.flatIndexOfGroup(item));
        // Reads the state directly by group index from the expanded array.
        boolean isExpanded = items.expanded[position.groupPos];
        if(isExpanded){
            collapseRow(position);
        } else {
            expandRow(position);
        }

        return isExpanded;
    }
}
