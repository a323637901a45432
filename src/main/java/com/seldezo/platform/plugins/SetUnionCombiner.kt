/*
 * Merges sets into one HashSet union; duplicates collapse, and a non-Set value throws
 * ClassCastException.
 */
package com.seldezo.platform.plugins

import io.reactivex.rxjava3.functions.Function

object SetUnionCombiner : Function<Array<Any>, Set<Any>> {
	override fun apply(allValues: Array<Any>): Set<Any> = allValues.let { array ->
		HashSet<Any>().apply {
			array.forEach { addAll(it as Set<Any>) }
		}
	}
}
