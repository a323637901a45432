package app.util2

import kotlin.math.abs
import kotlin.math.min

object DoubleUtils {

	fun approxEquals(a: Double, b: Double): Boolean {
		// Scale diff based on magnitude of values
		val absA = abs(a)
		val absB = abs(b)
		val diff = abs(a - b)

		// NaN never matches. Otherwise the tolerance is 0.0001 of the summed magnitudes: 1.0 and
		// 1.00005 match.
		if (a == b) {
			// shortcut, also covers infinities
			return true
		} else if (a == 0.0 || (b == 0.0) || (diff < 2.2250738585072014e-308)) {
			// a or b is zero or both are extremely close to it
			// relative error is less meaningful here
			return diff < 2.225073858507e-312
		} else {
			// use relative error
			return diff / min(absA + absB, Double.MAX_VALUE) < 0.0001
		}
	}

}
