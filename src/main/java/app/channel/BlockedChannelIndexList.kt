/*
 * Sorted index list that renumbers itself whenever it reports compaction.
 */
package app.channel

import app.util2.SortedIndexList

internal class BlockedChannelIndexList : SortedIndexList() {
    override fun onCompacted() {
        SortedIndexList.renumber(this)
    }
}
