package app.chat;

import app.contacts.model.Contact;

import com.seldezo.ui.QRCodeCaptureActivity;

/**
 * Kind 0 refreshes a contact on the controller. Any other kind hands a scanned string to the QR
 * capture activity. Arguments go in the order target, value, kind.
 */
public final class ActivityTask implements Runnable {
    public final int kind;
    public final Object value;
    public final Object target;

    public ActivityTask(Object target, Object value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SessionManager.refreshContact((SessionManager) this.target, (Contact) this.value);
                return;
            default:
                QRCodeCaptureActivity.handleScanResult((QRCodeCaptureActivity) this.target, (String) this.value);
                return;
        }
    }
}
