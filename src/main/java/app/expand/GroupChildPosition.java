/*
 * Describes one row of a flattened expandable list: group index, child index, flat position and
 * row kind. FlatPositionMapper uses kind 2 with childPos -1 for a group row and kind 1 for a child
 * row. of either takes an instance from the static pool or allocates a new one, then sets all four
 * fields. The pool is shared across threads, so every access locks on it.
 */
package app.expand;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class GroupChildPosition {

  private static ArrayList<GroupChildPosition> pool = new ArrayList<>(5);

  public int groupPos;
  public int childPos;
  int flatListPos;
  public int type;

  private GroupChildPosition() {
  }

  private static GroupChildPosition obtain() {
    synchronized (pool) {
      if (pool.size() > 0) {
        // Takes the oldest pooled instance; reset zeroes it, and of then overwrites every field
        // anyway.
        GroupChildPosition instance = pool.remove(0);
        instance.reset();
        return instance;
      }
      return new GroupChildPosition();
    }
  }

  public static GroupChildPosition of(int type, int groupPos, int childPos, int flatListPos) {
    GroupChildPosition instance = GroupChildPosition.obtain();
    instance.type = type;
    instance.groupPos = groupPos;
    instance.childPos = childPos;
    instance.flatListPos = flatListPos;
    return instance;
  }

  private void reset() {
    groupPos = childPos = flatListPos = type = 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    GroupChildPosition that = (GroupChildPosition) o;
    // Equality covers all four fields, including the package-private flatListPos, in step with
    // hashCode.
    if (this.groupPos != that.groupPos) return false;
    if (this.childPos != that.childPos) return false;
    if (this.flatListPos != that.flatListPos) return false;
    return this.type == that.type;
  }

  @Override
  public int hashCode() {
    int result = groupPos;
    result = 31 * result + childPos;
    result = 31 * result + flatListPos;
    result = 31 * result + type;
    return result;
  }

  @Override
  public String toString() {
    return "ExpandableListPosition{" +
        "groupPos=" + groupPos +
        ", childPos=" + childPos +
        ", flatListPos=" + flatListPos +
        ", type=" + type +
        '}';
  }

}
