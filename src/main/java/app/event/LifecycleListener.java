package app.event;

import app.codes.ResultCode;

/**
 * Generic lifecycle listener interface.
 */
public interface LifecycleListener
{
    void onStart();             // On startup

    void onStop();              // On shutdown

    /**
     * Carries a ResultCode, not the EventCode that ResultCallback reports.
     */
    void onEvent(ResultCode r); // Event notification
}
