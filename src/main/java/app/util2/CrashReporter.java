/*
 * Sends app diagnostics to Firebase Crashlytics and, after install, handles uncaught exceptions on
 * every thread. Until install has run, every logging method does nothing. On a crash, the handler
 * first has the current client log its config chunks through flushLogs. It then passes the
 * exception on to the handler that was the default before install.
 */
package app.util2;

import app.chat.SessionManager;

import app.core2.AppState;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.seldezo.ui.UiConstants;

public final class CrashReporter {

    private static boolean enabled;
    private static Thread.UncaughtExceptionHandler previousHandler;

    private static final Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public final void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
            StackTraceElement[] stack = e.getStackTrace();
            // When the top stack frame is in UiConstants, the process exits at once with status 1,
            // with no flush and no call to the earlier handler.
            if (stack.length > 0 && stack[0].getClassName().equals(UiConstants.class.getName())) {
                System.exit(1);
            } else {
                flushLogsOnCrash();
                getPreviousHandler().uncaughtException(t, e);
            }
        }
    };

    private static void flushLogs() {
        SessionManager client = AppState.getClient();
        if (client != null) {
            client.logConfigChunks();
        }
    }

    public static void install() {
        // The enabled check makes repeat calls no-ops, so the saved handler can never become
        // crashHandler itself.
        if (!enabled) {
            enabled = true;
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
    }

    public static void logException(Throwable exception) {
        if (enabled) {
            // flushLogs runs before each recorded exception or message. setKey and setUserId skip
            // it.
            flushLogs();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    public static void log(String message) {
        if (enabled) {
            flushLogs();
            FirebaseCrashlytics.getInstance().log(message);
        }
    }

    public static void setKey(String key, String value) {
        if (enabled) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        }
    }

    public static void setUserId(String value) {
        if (enabled) {
            FirebaseCrashlytics.getInstance().setUserId(value);
        }
    }

    /**
     * obj must not be null, since toString is called on it; unlike log, this skips the flush and
     * drops empty text.
     */
    public static void logObject(Object obj) {
        if (enabled) {
            String text = obj.toString();
            if (text.length() > 0) {
                FirebaseCrashlytics.getInstance().log(text);
            }
        }
    }

    static Thread.UncaughtExceptionHandler getPreviousHandler() {
        return previousHandler;
    }

    static void flushLogsOnCrash() {
        flushLogs();
    }
}
