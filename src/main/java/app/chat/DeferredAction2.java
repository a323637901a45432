package app.chat;


import com.ibnux.banten.R;
import com.seldezo.ui.MediaPickerView;
import com.seldezo.ui.SeldezoActivity;

/**
 * Runs one of several small actions, picked by kind, on the given target.
 */
public final class DeferredAction2 implements Runnable {
    public DeferredAction2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // kind decides how target is cast, so a mismatched pair throws ClassCastException. Kind 2
        // and any unknown value fall to the default case, where target must be a DeferredCall.
        switch (kind) {
            case 0:
                ((PublicKeyRequest) target).cancel();
                break;
            case 1:
                ((MediaPickerView) target).setEnabled(false);
                break;
            case 3:
                SeldezoActivity activity = (SeldezoActivity) target;
                // Resets the activity window's animations to the default style.
                activity.getWindow().setWindowAnimations(R.style.AnimationDefault);
                break;
            default:
                ((DeferredCall) target).run();
                break;
        }
    }

    // Type of action to perform; also specifies the type of an object to act upon.
    public final int kind;

    // Object to perform action on.
    public final Object target;
}
