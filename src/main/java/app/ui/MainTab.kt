package app.ui

/**
 * Screen shown in the main activity: the talk screen's tabs, in the order of its flipper pages.
 */
enum class MainTab {
    TALK,
    USERS,
    HISTORY;

    companion object {
        /** Page index of the tab in the talk screen's flipper; -1 for none. */
        @JvmStatic
        fun toIndex(tab: MainTab?): Int = tab?.ordinal ?: -1

        /** The tab on the given flipper page; null for an index out of range. */
        @JvmStatic
        fun fromIndex(index: Int): MainTab? = values().getOrNull(index)
    }
}
