/*
 * Forwards info and error entries to replaceable sinks, which discard everything until they are
 * set. Each call uses the sink that is current at that moment, so setting a sink affects only
 * later calls.
 */
package app.zentevan

object Logger {
    /** The logger itself, as its callers name it. */
    val instance: Logger get() = this

    private var infoSink: (entry: String) -> Unit = {}
    private var errorSink: (entry: String, e: Throwable?) -> Unit = { _, _ -> }

    fun setInfoSink(sink: (entry: String) -> Unit) {
        infoSink = sink
    }

    fun setErrorSink(sink: (entry: String, e: Throwable?) -> Unit) {
        errorSink = sink
    }

    fun info(entry: String) {
        infoSink.invoke(entry)
    }

    fun error(entry: String, e: Throwable?) {
        errorSink.invoke(entry, e)
    }
}
