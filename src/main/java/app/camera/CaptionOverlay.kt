package app.camera

import android.graphics.Bitmap

/** The caption drawn over a picture, as an image, with its top edge in picture pixels. */
class CaptionOverlay(val image: Bitmap, val marginTop: Int)
