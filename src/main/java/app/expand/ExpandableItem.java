package app.expand;

import java.util.List;

/**
 * A group row of an expandable list: a title and the child items shown under it when expanded.
 */
public class ExpandableItem<T> {
  private final String title;
  private final List<T> items;

  public ExpandableItem(String title, List<T> items) {
    this.title = title;
    this.items = items;
  }

  public String getTitle() {
    return title;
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

  @Override
  public String toString() {
    return "ExpandableItem{title='" + title + "', items=" + items + '}';
  }
}
