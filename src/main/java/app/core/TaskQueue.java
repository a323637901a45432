/*
 * Collects runnables until flush. flush marks the queue flushed, detaches the pending list under
 * the lock and starts a FlushTask with it outside the lock. Tasks enqueued after a flush go into a
 * new list and run only on a later flush. dequeue removes the first equal entry.
 */
package app.core;

import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TaskQueue {
   private ArrayList pending;
   private boolean flushed;

   public final synchronized void enqueue(@Nullable Runnable task) {
      if (task == null) {
         return;
      }

      if (this.pending == null) {
         this.pending = new ArrayList();
      }

      this.pending.add(task);
   }

   public final synchronized void dequeue(@Nullable Runnable task) {
      if (task != null && this.pending != null) {
         this.pending.remove(task);
      }

   }

   public final void flush() {
      ArrayList tasks;
      synchronized(this) {
         this.flushed = true;
         tasks = this.pending;
         this.pending = null;
      }

      if (tasks != null) {
         (new TaskQueue.FlushTask(tasks)).startTask();
      }

   }

   public final synchronized boolean isFlushed() {
      return this.flushed;
   }

   static final class FlushTask extends BaseTask {
      final List tasks;

      @Override
      protected final void execute() {
         Iterator iterator = this.tasks.iterator();

         while(iterator.hasNext()) {
            Runnable task = (Runnable)iterator.next();
            // Tasks run in the order they were enqueued, duplicates included.
            task.run();
         }

      }

      FlushTask(List tasks) {
         super("async trigger set");
         this.tasks = tasks;
      }
   }
}
