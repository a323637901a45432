/*
 * No-argument callback that makes the host rebind its playback controls when invoked.
 */
package app.settings.model

internal class PlaybackAgcRefresher(
    private val host: AudioSettingsViewModel
) : Function0<Unit> {
    override fun invoke() {
        host.rebindPlaybackControls()
    }
}
