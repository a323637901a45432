package app.chat;

final class CompletionRunnable implements Runnable {
    final MessageManager host;
    final OutgoingMessage task;

    @Override // java.lang.Runnable
    public final void run() {
        // Starts recording only if this message is still the manager's current outgoing one. A
        // superseded message is ignored.
        synchronized (this) {
            if (this.task == MessageManager.getOutgoingOf(this.host)) {
                this.task.startRecorder();
            }
        }
    }

    CompletionRunnable(MessageManager messagemanager, OutgoingMessage outgoingmessage) {
        this.host = messagemanager;
        this.task = outgoingmessage;
    }
}
