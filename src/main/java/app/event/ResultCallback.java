package app.event;

import app.codes.EventCode;

/**
 * Generic result callback interface that sends event results to interested parties
 */
public interface ResultCallback
{

    /**
     * Notification of the event result.
     *
     * @param code Result code of the event
     */
    void onResult(EventCode code);
}
