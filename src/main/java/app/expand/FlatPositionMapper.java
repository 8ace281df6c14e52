package app.expand;

import java.util.List;

/**
 * A simple class for mapping virtual "flat" list indices to groups and children.
 */
public class FlatPositionMapper {

  /**
   * Groups are indexed by their position in this list, and expanded[i] holds the state of the
   * group at index i, so the array is sized once from the list length.
   */
  public List<? extends ExpandableItem> groups;
  public boolean[] expanded;

  public FlatPositionMapper(List<? extends ExpandableItem> groups) {
    this.groups = groups;
    expanded = new boolean[groups.size()];
    for (int i = 0; i < groups.size(); i++) {
      // Initialize expanded state
      expanded[i] = false;
    }
  }

  /**
   * Calculates the total number of rows that this group would take up based on it's expanded/
   * collapsed state
   *
   * @param groupIndex The index of the group
   * @return The number of rows the group takes up in the flat hierachy
   */
  private int rowsForGroup(int groupIndex) {
    // An expanded group takes one header row plus one row per child, and a collapsed group takes
    // only its header. For example, an expanded group with 3 children takes 4 rows.
    if (expanded[groupIndex]) {
      return groups.get(groupIndex).childCount() + 1;
    } else {
      return 1;
    }
  }

  public int flatIndexOfGroup(ExpandableItem group) {
    int flatIndex = 0;
    // Sums the rows of every group before this one. For example, groups taking 1 and 4 rows put
    // the third group's header at flat index 5.
    int groupIndex = groups.indexOf(group);
    for (int i = 0; i < groupIndex; i++) {
      flatIndex += rowsForGroup(i);
    }
    return flatIndex;
  }

  public int flatIndexOf(GroupChildPosition pos) {
    int flatIndex = 0;
    int groupIndex = pos.groupPos;
    for (int i = 0; i < groupIndex; i++) {
      flatIndex += rowsForGroup(i);
    }
    return flatIndex;
  }

  /**
   * Walks the groups while tracking the flat offset of each header. If listPos equals the offset,
   * it is the header (type 2, childPos -1). If it falls inside the group's rows, it is a child
   * whose index is its distance from the header minus one.
   */
  public GroupChildPosition positionAt(int listPos) {
    int offset = 0;
    for (int i = 0; i < groups.size(); i++) {
      int rows = rowsForGroup(i);
      if (listPos == offset) {
        // Group (type 2)
        return GroupChildPosition.of(2, i, -1, listPos);
      } else if (listPos < offset + rows) {
        // Child (type 1)
        int len = listPos - offset;
        int childPos = len - 1;
        return GroupChildPosition.of(1, i, childPos, listPos);
      } else {
        // Increment group offset
        offset += rows;
      }
    }

    throw new RuntimeException("Unknown state");
  }

  public ExpandableItem groupAt(GroupChildPosition pos) {
    return groups.get(pos.groupPos);
  }

  /**
   * Total number of rows the flat list shows for the current expanded states.
   */
  public int flatCount() {
    int sum = 0;
    for (int i = 0; i < groups.size(); i++) {
      sum += rowsForGroup(i);
    }
    return sum;
  }

}
