package app.chat;

import app.core.TaskQueue;

public final class StatusUpdateRunnable implements Runnable {
  public final TaskQueue queue;
  public final Runnable task;
  public final StatusUpdateCommand command;
  public final Runnable onSuccess;
  public final Runnable onFailure;

  public StatusUpdateRunnable(TaskQueue queue, Runnable task, StatusUpdateCommand command, Runnable onSuccess, Runnable onFailure) {
    this.queue = queue;
    this.task = task;
    this.command = command;
    this.onSuccess = onSuccess;
    this.onFailure = onFailure;
  }

  /**
   * The task is dequeued first. A closing command then logs its error and runs onFailure,
   * otherwise onSuccess runs. Null callbacks are skipped, but command must be non-null.
   */
  @Override
  public final void run() {
    TaskQueue queue = this.queue;
    Runnable task = this.task;
    StatusUpdateCommand command = this.command;
    Runnable onSuccess = this.onSuccess;
    Runnable onFailure = this.onFailure;
    if (queue != null) {
      queue.dequeue(task);
    }

    if (!command.closing) {
      if (onSuccess != null) {
        onSuccess.run();
      }
    } else {
      StringBuilder message = new StringBuilder();
      message.append("Status update failed (");
      message.append(command.getError());
      message.append(")");
      Log2.logError(message.toString());
      if (onFailure != null) {
        onFailure.run();
      }
    }

  }
}
