/*
 * Posts a non-null task to the scheduler, or runs it on the calling thread when there is none;
 * dispatchDelayed needs a scheduler.
 */
package app.core;

public final class TaskDispatcher {

   public static void dispatch(Runnable task, Scheduler scheduler) {
      if(task != null) {
         if(scheduler != null) {
            scheduler.post(task);
         } else {
            task.run();
         }
      }

   }

   public static void dispatchDelayed(Scheduler scheduler, Runnable task, int delay) {
      scheduler.postDelayed(task, (long)delay);
   }
}
