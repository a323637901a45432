/*
 * No-argument callback that, when invoked, has the host rebind its playback controls.
 */
package app.settings.model

internal class PlaybackAmplifierRefresher(
    private val host: AudioSettingsViewModel
) : Function0<Unit> {
    override fun invoke() {
        host.rebindPlaybackControls()
    }
}
