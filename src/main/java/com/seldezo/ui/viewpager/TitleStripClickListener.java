/*
 * Click listener bound to one page index. A click on any view calls ViewPagerTitleStrip.selectPage
 * with the stored strip and that position; the clicked view itself is not used.
 */
package com.seldezo.ui.viewpager;

import android.view.View;

public final class TitleStripClickListener implements View.OnClickListener {
  public final ViewPagerTitleStrip titleStrip;

  public final int position;

  public TitleStripClickListener(ViewPagerTitleStrip titleStrip, int position) {
    this.titleStrip = titleStrip;
    this.position = position;
  }

  public final void onClick(View view) {
    ViewPagerTitleStrip.selectPage(this.titleStrip, this.position);
  }
}
