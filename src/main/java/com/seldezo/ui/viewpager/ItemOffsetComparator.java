/*
 * Singleton comparator that sorts ViewPagerVertical.ItemInfo objects by ascending position, using
 * the difference of their positions. For example, positions 3 and 5 give -2, so the item at
 * position 3 sorts first.
 */
package com.seldezo.ui.viewpager;

import java.util.Comparator;

public final class ItemOffsetComparator implements Comparator {
  public static final ItemOffsetComparator INSTANCE = new ItemOffsetComparator();

  private ItemOffsetComparator() {
  }

  public final int compare(Object first, Object second) {
    ViewPagerVertical.ItemInfo firstItem = (ViewPagerVertical.ItemInfo) first;
    ViewPagerVertical.ItemInfo secondItem = (ViewPagerVertical.ItemInfo) second;
    return firstItem.position - secondItem.position;
  }
}
