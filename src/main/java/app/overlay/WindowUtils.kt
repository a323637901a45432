/*
 * Window helpers. readWindowSize writes the window size into s, using window metrics on API 30 and
 * up or the default display before that, and leaves s untouched when wm or the bounds are null.
 */
package app.overlay

import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.WindowManager

object WindowUtils {
    fun readWindowSize(wm: WindowManager?, s: Point) {
        if (Build.VERSION.SDK_INT >= 30) {
            val bounds: Rect? = wm?.currentWindowMetrics?.bounds
            if (bounds != null) s.set(bounds.width(), bounds.height())
        } else {
            wm?.defaultDisplay?.getSize(s)
        }
    }

    fun getViewBoundsOnScreen(view: View?): Rect? {
        if (view == null) return null
        val position = IntArray(2)
        view.getLocationOnScreen(position)
        val x = position[0]
        val y = position[1]
        // A 100x50 view at screen position (10, 20) gives Rect(10, 20, 110, 70).
        return Rect(x, y, x + view.width, y + view.height)
    }
}
