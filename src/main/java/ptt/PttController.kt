package ptt

/**
 * The push-to-talk control of the app: stop ends the talk it runs, onExternalRelease takes a PTT
 * button release that came from outside the app.
 */
interface PttController {
    fun stop()

    fun onExternalRelease()
}
