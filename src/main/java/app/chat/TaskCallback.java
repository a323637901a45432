/*
 * Callback contract with an onComplete that takes no arguments and an onResult that carries a
 * single success flag.
 */
package app.chat;

public interface TaskCallback {
    void onComplete();
    void onResult(boolean success);
}
