package app.calls

import androidx.annotation.IntDef

/**
 * Status of a dispatch call (Call.status). The server sends "ringing", "answered" and "ended";
 * DESTROYED marks the active call removed from the queue here. In DispatchPlugin, ANSWERED
 * refreshes the call manager of a sequential queue, and ENDED and DESTROYED take the channel off it.
 * The call events name them too: Active is a taken call (ANSWERED), Completed one ended by the
 * server (ENDED), Disconnected one ended with reason "disconnect" (DESTROYED), Unknown a status
 * that fromString does not know.
 */
@Retention(AnnotationRetention.SOURCE)
@IntDef(CallStatus.Unknown, CallStatus.RINGING, CallStatus.ANSWERED, CallStatus.ENDED, CallStatus.DESTROYED)
annotation class CallStatus {
    companion object {
        const val Unknown = 0
        const val RINGING = 1
        const val ANSWERED = 2
        const val ENDED = 3
        const val DESTROYED = 4

        const val Active = ANSWERED
        const val Completed = ENDED
        const val Disconnected = DESTROYED

        // The dispatch panel (CallViewModel) names them as the states of the call it shows:
        // waiting for a dispatcher, taken, ended by the server, dropped, and none known.
        const val CONNECTING = RINGING
        const val ACCEPTED = ANSWERED
        const val ERROR = DESTROYED
        const val CONNECTED = Unknown

        /**
         * The status named in upper case, e.g. "RINGING"; any other name throws
         * IllegalArgumentException.
         */
        @JvmStatic
        fun fromString(name: String): Int = when (name) {
            "RINGING" -> RINGING
            "ANSWERED" -> ANSWERED
            "ENDED" -> ENDED
            "DESTROYED" -> DESTROYED
            else -> throw IllegalArgumentException("No call status $name")
        }
    }
}
