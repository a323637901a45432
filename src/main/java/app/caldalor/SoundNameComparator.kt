package app.caldalor

class SoundNameComparator(private val source: SoundPickerViewModel) : java.util.Comparator<SoundEntry> {
    /**
     * Compares display names looked up from each key.
     */
    override fun compare(a: SoundEntry, b: SoundEntry): Int {
        val aName = source.lookupString(a.key)
        val bName = source.lookupString(b.key)
        return compareValues(aName, bName)
    }
}
