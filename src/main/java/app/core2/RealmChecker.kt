package app.core2

/**
 * A server config that names a realm belongs to a work network.
 */
object RealmChecker {
    @JvmStatic
    fun isWorkRealm(realm: String?): Boolean = realm != null
}
