package app.invite

import javax.inject.Inject

/**
 * Bound by InviteModule for the invite screens' components; nothing reads it yet.
 */
interface InviteStorage

class InviteStorageImpl @Inject constructor() : InviteStorage
