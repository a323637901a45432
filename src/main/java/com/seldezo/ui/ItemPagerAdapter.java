/*
 * Abstract pager adapter that adds a package-visible item list for subclasses.
 */
package com.seldezo.ui;

import com.seldezo.ui.viewpager.PagerAdapter2;

import java.util.List;

abstract class ItemPagerAdapter extends PagerAdapter2 {
    List<Object> items;
}
