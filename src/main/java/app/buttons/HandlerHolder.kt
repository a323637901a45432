package app.buttons

object HandlerHolder {
    @JvmStatic
	var handler: ButtonConfig? = null
}
