package app.chat;

import com.seldezo.ui.SendAlertActivity;
import com.seldezo.ui.Svc;
import com.seldezo.ui.WidgetManager;

/**
 * owner must match type. With 0 it is an SessionManager, with 1 a SendAlertActivity, and with any
 * other value a Svc.
 */
public final class UiRunnable2 implements Runnable {
    public final Object owner;
    public final int type;

    public UiRunnable2(Object owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int i = this.type;
        if (i == 0) {
            SessionManager.applyChatEnabled((SessionManager) this.owner);
        } else if (i == 1) {
            SendAlertActivity.onSendFinished((SendAlertActivity) this.owner);
        } else {
            WidgetManager.getInstance((Svc) this.owner).refreshWidgetIds((Svc) this.owner);
        }
    }
}
