/*
 * Reads the boolean lightTheme attribute from the context's current theme, and falls back to false
 * when the attribute is absent or the lookup throws.
 */
package app.core

import android.content.Context
import android.content.res.TypedArray
import com.ibnux.banten.R

object LightThemeChecker
{
    @JvmStatic
    fun hasLightTheme( context: Context ): Boolean
    {
        var result = false
        var obtainedAttrs: TypedArray? = null
        try
        {
            obtainedAttrs = context.obtainStyledAttributes( intArrayOf( R.attr.lightTheme ) )
            result = obtainedAttrs.getBoolean( 0, false )
        }
        catch ( _: RuntimeException )
        {
        }
        finally
        {
            // The TypedArray goes back to the framework here, and the null check covers a throw
            // that happens before it is obtained.
            obtainedAttrs?.recycle()
        }
        return result
    }
}
