/*
 * Abstracts running a task soon, after a delay, or with a priority.
 */
package app.core;

public interface Scheduler {
   void postDelayed(Runnable task, long delay);

   void post(Runnable task);

   void postWithPriority(Runnable task, int priority);
}
