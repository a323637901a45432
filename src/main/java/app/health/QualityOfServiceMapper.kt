package app.health

import n4.Event
import n4.QualityOfServiceEvent
import n9.o_2

object QualityOfServiceMapper : o_2<Event, QualityOfServiceEvent> {
    override fun apply(o:Event):QualityOfServiceEvent{
        // Only QualityOfServiceEvent inputs are allowed; any other Event throws
        // ClassCastException.
        val e = o as QualityOfServiceEvent
        return e
    }
}
