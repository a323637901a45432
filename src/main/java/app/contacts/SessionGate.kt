/*
 * Gates the address book experiment. It reports ready only after createSession has loaded a
 * non-empty entry list, when no client is signed in, and when the experiment flag is enabled.
 */
package app.contacts

import app.addressbook.AddressBookProvider
import app.core2.AppState
import app.core2.ArrayList2
import app.core2.FeatureFlags

class SessionGate private constructor() {
  private var session: ArrayList2? = null

  fun createSession() {
    session = AddressBookProvider().getEntries() as ArrayList2
  }

  val isReady: Boolean
    get() {
      val current = session

      if (current == null || current.isEmpty()) return false
      val client = AppState.getClient()

      // A null client counts as signed out, so it does not block readiness.
      return !(client != null && client.isSignedIn()) && FeatureFlags.getInstance().isAddressBookExperimentEnabled
    }

  companion object {
    @JvmStatic val instance = SessionGate()
  }
}
