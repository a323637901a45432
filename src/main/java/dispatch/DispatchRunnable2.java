/*
 * Runnable that runs one of two unrelated static handlers, chosen by an integer kind fixed at
 * construction. Kind 0 cleans up a call channel's calls through a DispatchCallController; any
 * other kind hands a loaded upsell provider to a ConsumerUpsellActivity. Arguments are cast only
 * when run executes.
 */
package dispatch;

import com.seldezo.ui.ConsumerUpsellActivity;

import app.calls.CallChannel;

import app.core2.UpsellProvider;

public final class DispatchRunnable2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchRunnable2(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DispatchCallController.cleanUpChannelCalls((CallChannel) target, (DispatchCallController) argument);
                break;
            default:
                ConsumerUpsellActivity.onUpsellLoaded((ConsumerUpsellActivity) target, (UpsellProvider) argument);
                break;
        }
    }
}
