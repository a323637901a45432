/*
 * Callback pair for a choice that ends either confirmed or cancelled.
 */
package app.chat;

public interface ResultListener {

    void onConfirm();
    void onCancel();
}
