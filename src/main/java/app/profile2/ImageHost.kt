package app.profile2

/**
 * Told how a profile request made on its behalf ended; request is the data it passed with the
 * request, id and type name the profile.
 */
interface ImageHost : BaseUploader {
    fun onProfileUpdated(request: Any?, id: String?, type: Int, profile: Peer)

    fun onProfileError(request: Any?, id: String?, type: Int)

    /**
     * The profile caches tell their BaseUploader; a host hears it under its own names.
     */
    override fun onSuccess(token: Any?, url: String?, kind: Int, peer: Peer) = onProfileUpdated(token, url, kind, peer)

    override fun onFailure(token: Any?, url: String?, kind: Int) = onProfileError(token, url, kind)
}
