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

        /** The same controller, under the name the Java menus read. */
        val manager: OverlayController get() = overlay
    }

    /** What SeldezoActivity.onResume reaches: the overlay controller. */
    object Provider {
        @JvmStatic
        fun get(): OverlayController = the_manager
    }

    @JvmField
    val instance: Accessor = Accessor()
}
