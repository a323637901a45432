package app.icons

import android.graphics.drawable.Drawable

/**
 * Source of a drawable on demand. get may return null.
 */
interface DrawableProvider {
// --- Interface DrawableProvider start




    fun get(): Drawable?


    val isRasterized: Boolean


    fun refresh()


// --- Interface DrawableProvider end
}
