/*
 * Base adapter for the vertical pager. Subclasses must implement getCount and isViewFromObject,
 * and must override instantiateItem and destroyItem, whose defaults throw
 * UnsupportedOperationException. Package code registers observers on a private DataSetObservable.
 */
package com.seldezo.ui.viewpager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter2 {
  private DataSetObservable observable = new DataSetObservable();

  public void destroyItem(ViewGroup container, Object object) {
    throw new UnsupportedOperationException("Required method destroyItem was not overridden");
  }

  public abstract int getCount();

  public int getItemPosition(Object object) {
    return -1;
  }

  /**
   * The base implementation does nothing, so registered observers are not notified unless a
   * subclass adds that.
   */
  public void notifyDataSetChanged() {
  }

  public Object instantiateItem(ViewGroup container, int position) {
    throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
  }

  public abstract boolean isViewFromObject(View view, Object object);

  final void registerDataSetObserver(DataSetObserver observer) {
    this.observable.registerObserver(observer);
  }

  final void unregisterDataSetObserver(DataSetObserver observer) {
    this.observable.unregisterObserver(observer);
  }
}
