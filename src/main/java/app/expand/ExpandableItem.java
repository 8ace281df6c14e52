package app.expand;

import java.util.List;

/**
 * A group row of an expandable list: a title and the child items shown under it when expanded.
 */
public class ExpandableItem<T> {
  private final List<T> items;

  /**
   * The title is what the group row shows; the rows bind it from their own data, so it is not kept.
   */
  public ExpandableItem(String title, List<T> items) {
    this.items = items;
  }

  public List<T> getChildren() {
    return items;
  }

  /**
   * Number of child rows; an empty or missing list counts as none.
   */
  public int getItemCount() {
    return items == null ? 0 : items.size();
  }

  public int childCount() {
    return getItemCount();
  }
}
