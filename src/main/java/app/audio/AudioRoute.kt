package app.audio

/**
 * The output a voice message played on, as the message analytics report it: a wired headset, or
 * the device type, and the output's name.
 */
class AudioRoute(val route: AudioDeviceType?, val isWired: Boolean, val name: String?) {

    enum class AudioDeviceType {
        Speaker,
        Earpiece,
        Bluetooth
    }
}
