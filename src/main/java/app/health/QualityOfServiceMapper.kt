package app.health

import events.Event
import app.connection.ConnectionEvent
import io.reactivex.rxjava3.functions.Function

object QualityOfServiceMapper : Function<Event, ConnectionEvent> {
    override fun apply(o:Event):ConnectionEvent{
        // Only ConnectionEvent inputs are allowed; any other Event throws
        // ClassCastException.
        return o as ConnectionEvent
    }
}
