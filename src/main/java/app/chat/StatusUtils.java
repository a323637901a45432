/*
 * Holds two static status methods taking a task callback; both bodies are empty.
 */
package app.chat;

public final class StatusUtils {
    public static void clearStatus(TaskCallback task) {
    }

    public static void setStatusFlag(TaskCallback task, boolean flag) {
    }
}
