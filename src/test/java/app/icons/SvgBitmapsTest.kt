package app.icons

import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import com.ibnux.banten.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Icon render: an SVG icon becomes a bitmap of the asked size, its filled elements recoloured by ID. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A plain application: the app's start loads its native library, which one JVM loads in one sandbox only.
@Config(application = android.app.Application::class)
class SvgBitmapsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun resourceIconRendersAtSizeInDefaultColor() {
        // ic_add is an orange 18 x 18 square inside a 24 x 24 view box.
        val bitmap = SvgBitmaps.get(Color.GREEN, 0, 0, 0, 0, 0, 0, 0f, 48, context, R.raw.ic_add)!!
        assertEquals(48, bitmap.width)
        assertEquals(48, bitmap.height)
        assertEquals(Color.GREEN, bitmap.getPixel(24, 24))
        assertEquals(0, bitmap.getPixel(2, 2))
    }

    @Test
    fun elementIdsPickTheirColorSlots() {
        val svg = """<svg width="30" height="10"><g id="orange1"><rect x="0" y="0" width="10" height="10" fill="#808080"/></g>""" +
            """<rect id="perm" x="10" y="0" width="10" height="10" fill="#123456"/><rect x="20" y="0" width="10" height="10" fill="#808080"/></svg>"""
        val bitmap = SvgBitmaps.decodeBitmap(Color.BLUE, Color.RED, 0, 0, 0, 0, 0, 0f, 30, context, svg.toByteArray())!!
        assertEquals(Color.RED, bitmap.getPixel(5, 5))
        assertEquals(0xFF123456.toInt(), bitmap.getPixel(15, 5))
        assertEquals(Color.BLUE, bitmap.getPixel(25, 5))
    }

    @Test
    fun wideThinIconTooLowForOnePixelGivesNoBitmap() {
        // 1000 x 2 scaled to a longer side of 30 is 30 x 0.06, a height of 0 pixels.
        val svg = """<svg width="1000" height="2"><rect x="0" y="0" width="1000" height="2" fill="#808080"/></svg>"""
        assertNull(SvgBitmaps.decodeBitmap(Color.BLUE, 0, 0, 0, 0, 0, 0, 0f, 30, context, svg.toByteArray()))
    }

    @Test
    fun unreadableDataGivesNoBitmap() {
        assertNull(SvgBitmaps.decodeBitmap(Color.BLUE, 0, 0, 0, 0, 0, 0, 0f, 30, context, "not svg".toByteArray()))
        assertNull(SvgBitmaps.get(Color.BLUE, 0, 0, 0, 0, 0, 0, 0f, 30, context, R.raw.ic_add.inv()))
    }
}
