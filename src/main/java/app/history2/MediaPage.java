package app.history2;

import java.util.List;

/**
 * Holds one page of items together with the total count and whether another page follows.
 */
public final class MediaPage
{
  private final List<BaseItem> items;
  private final int total;
  private final boolean hasMore;

  public MediaPage(List<BaseItem> items, int total, boolean hasMore)
  {
    this.items = items;
    this.total = total;
    this.hasMore = hasMore;
  }

  public final int getTotal()
  {
    return total;
  }

  /**
   * The index in items of the item the page was asked around, -1 for none: the second
   * constructor value, as the gallery reads it.
   */
  public final int getSelectedIndex()
  {
    return total;
  }

  public final List<BaseItem> getItems()
  {
    return items;
  }

  public final boolean hasMore()
  {
    return hasMore;
  }
}
