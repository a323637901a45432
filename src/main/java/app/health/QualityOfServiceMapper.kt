package app.health

import events.Event
import n4.QualityOfServiceEvent
import io.reactivex.rxjava3.functions.Function

object QualityOfServiceMapper : Function<Event, QualityOfServiceEvent> {
    override fun apply(o:Event):QualityOfServiceEvent{
        // Only QualityOfServiceEvent inputs are allowed; any other Event throws
        // ClassCastException.
        val e = o as QualityOfServiceEvent
        return e
    }
}
