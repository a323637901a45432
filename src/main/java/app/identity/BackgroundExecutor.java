package app.identity;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread, shared by the process, for small clean-up jobs.
 */
public final class BackgroundExecutor implements Executor {
    private static final BackgroundExecutor INSTANCE = new BackgroundExecutor();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "background executor");
        thread.setDaemon(true);
        return thread;
    });

    private BackgroundExecutor() {
    }

    public static BackgroundExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
