package account

import app.core2.AppState

/**
 * The app's shift repository: a ShiftManager on the app's messaging context, made on first use.
 */
object DefaultShiftRepository : ShiftRepository by ShiftManager(DelegatingComponent(AppState.getContactsStore()))
