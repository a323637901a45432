package app.connection

/**
 * BAD through EXCELLENT are declared in rising quality order after the unrated states; VOICE and
 * VOIP are the call modes that ConnectionEvent reports.
 */
enum class ConnectionQuality(val label: String) {
    UNKNOWN("unknown"),
    RECONNECTING("reconnecting"),
    ERROR("error"),
    BAD("bad"),
    POOR("poor"),
    MEDIUM("medium"),
    GOOD("good"),
    EXCELLENT("excellent"),
    VOICE("voice"),
    VOIP("voip");
}
