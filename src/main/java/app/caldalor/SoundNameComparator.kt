/*
 * Orders notification sounds by their localized display names, looked up through the picker view
 * model, rather than by key.
 */
package app.caldalor

class SoundNameComparator(private val source: SoundPickerViewModel) : java.util.Comparator<NotificationSound> {
    override fun compare(a: NotificationSound, b: NotificationSound): Int {
        val aName = source.lookupString(a.localizationKey)
        val bName = source.lookupString(b.localizationKey)
        return compareValues(aName, bName)
    }
}
