/*
 * Sums combined values cast to Int; any non-Int value throws ClassCastException.
 */
package com.seldezo.platform.plugins

import io.reactivex.rxjava3.functions.Function

object IntSumCombiner: Function<Array<Any>, Int> {
	override fun apply(allValues: Array<Any>): Int = allValues.let { array ->
		array.sumOf { it as Int }
	}
}
