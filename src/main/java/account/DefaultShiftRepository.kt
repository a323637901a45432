package account

/**
 * The app's shift repository: a ShiftManager on the app's account component, made on first use.
 */
object DefaultShiftRepository : ShiftRepository by ShiftManager(DefaultAccountComponent())
