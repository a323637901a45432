package com.seldezo.platform.plugins

import functions.Mapper

object SetUnionCombiner : Mapper {
	/**
	 * Duplicates across sets collapse, and an empty array yields an empty set.
	 */
	override fun apply(allUiModeChanges: Any) = (allUiModeChanges as Array<*>).let { array ->
		HashSet<Any>().apply {
			array.forEach { addAll(it as Set<Any>) }
		}
	}
}
