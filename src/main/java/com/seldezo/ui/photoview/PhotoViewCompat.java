/*
 * Small static helpers: extract bits 8–15 of an int, and post a runnable for the next animation
 * frame.
 */
package com.seldezo.ui.photoview;

import android.view.View;

public class PhotoViewCompat {
    /**
     * For example, 0x1234 gives 0x12.
     */
    public static int getSecondByte(int x) {
        return(x & 0xFF00) >> 8;
    }

    static void postOnAnimation(View view, Runnable r) {
        view.postOnAnimation(r);
    }
}
