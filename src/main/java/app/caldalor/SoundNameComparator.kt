package app.caldalor

class SoundNameComparator(private val source: SoundPickerViewModel) : java.util.Comparator<SoundEntry> {
    /**
     * Compares display names looked up from each key.
     */
    override fun compare(a: SoundEntry, b: SoundEntry): Int {
        val aName = source.getString(a.key)
        val bName = source.getString(b.key)
        return compareValues(aName, bName)
    }
}
