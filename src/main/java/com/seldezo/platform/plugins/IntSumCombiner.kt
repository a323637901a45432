package com.seldezo.platform.plugins

import functions.Mapper

object IntSumCombiner: Mapper {
	/**
	 * An empty array sums to 0. A null or non-Int element throws.
	 */
	override fun apply(allValues: Any) = (allValues as Array<*>).let { array ->
		array.sumOf { it as Int }
	}
}
