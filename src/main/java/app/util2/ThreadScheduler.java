/*
 * Declares posting a Runnable after a delay in milliseconds and exposing the thread.
 */
package app.util2;

public interface ThreadScheduler {
    void postDelayed(Runnable runnable, long delayMs);

    Thread getThread();
}
