/*
 * Maintains lists in ascending compareTo order via binary search: binarySearchIndex turns a miss
 * into its insertion point, insertSorted inserts only when no equal element sits there, and
 * findSorted returns the stored equal element or null. The list must already be sorted.
 */
package app.util2

object SortedListUtils {
	fun <T : Comparable<T>> insertSorted(existingList: MutableList<T>, incoming: T) {
		val index = binarySearchIndex(existingList, incoming)
		val shouldAdd = index < 0 || index >= existingList.size || existingList[index].compareTo(incoming) != 0
		if (shouldAdd) {
			existingList.add(index, incoming)
		}
	}

	fun <T : Comparable<T>> findSorted(entries: List<T>, query: T): T? {
		val index = binarySearchIndex(entries, query)
		if (index >= 0 && index < entries.size && entries[index].compareTo(query) == 0) {
			return entries[index]
		}
		return null
	}

	fun <T : Comparable<T>> binarySearchIndex(list: List<T>, item: T?): Int {
		val index = list.binarySearch(item)
		return if (index < 0) -index - 1 else index
	}
}
