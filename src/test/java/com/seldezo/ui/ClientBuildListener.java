package com.seldezo.ui;

import java.util.concurrent.TimeUnit;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Before each test, waits (at most 10 s) until no earlier test's app is still building its client
 * off the main thread (SeldezoClientHelper.create): every Robolectric test starts the app, and a
 * quick one ends before that build does, whose client would then replace the next test's own in
 * the process-wide AppState and ClientHolder while that test runs. Surefire registers it (pom).
 */
public class ClientBuildListener extends RunListener {
    @Override
    public void testStarted(Description description) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (building() && System.nanoTime() < end) {
            Thread.sleep(10);
        }
    }

    private static boolean building() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("com.seldezo.ui.SeldezoClientHelper")) {
                    return true;
                }
            }
        }
        return false;
    }
}
