package app.profile2

/**
 * Told how a profile request made on its behalf ended; request is the data it passed with the
 * request, id and type name the profile.
 */
interface ImageHost {
    fun onProfileUpdated(request: Any?, id: String?, type: Int, profile: Peer)

    fun onProfileError(request: Any?, id: String?, type: Int)
}
