package com.rennotia.blueparrottsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EventQueueTest {
    @Test
    public void eventWithTextKeepsItsTextAndNoUuid() {
        EventQueue queue = new EventQueue();
        queue.pushWithText(4, "BUTTON,1");
        queue.push(1);
        EventQueue.Event event = queue.poll();
        assertEquals(4, event.getCode());
        assertEquals("BUTTON,1", event.getText());
        assertNull(event.getUuid());
        assertEquals(1, queue.poll().getCode());
        assertNull(queue.poll());
    }
}
