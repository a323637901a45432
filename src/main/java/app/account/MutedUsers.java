/*
 * SortedIndexList for muted users whose onCompacted hook calls renumber on itself.
 */
package app.account;

import app.util2.SortedIndexList;

final class MutedUsers extends SortedIndexList {
    @Override
    public final void onCompacted() {
        renumber(this);
    }
}
