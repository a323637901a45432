package app.overlay

object OverlayHolder {
    /**
     * Built on first use. manager and Accessor.overlay share this single lazy instance.
     */
    private val lazyManager: Lazy<OverlayManager> = lazy {
        val env = AppOverlayEnvironment()

        return@lazy OverlayManager(env)
    }

    private val the_manager by lazyManager

    val manager: Lazy<OverlayManager> get() = lazyManager

    class Accessor {
        val overlay: OverlayController get() = OverlayHolder.the_manager
    }

    val instance: Accessor = Accessor()
}
