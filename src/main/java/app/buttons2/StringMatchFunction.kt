/*
 * Predicate true when its first string contains its second string.
 */
package app.buttons2

internal object StringMatchFunction : Function2<String, String, Boolean> {
    override fun invoke(e: String, v: String): Boolean {
        return e.contains(v)
    }
}
