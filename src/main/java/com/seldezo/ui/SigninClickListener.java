/*
 * Click listener shared by two screens. On each click it either sends from a `ChatController` or
 * updates the work mode of a `SigninActivity`, depending on `kind`.
 */
package com.seldezo.ui;

import android.view.View;

public final class SigninClickListener
implements View.OnClickListener
{
    public final int kind;
    public final Object target;

    public SigninClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 needs a ChatController. Any other kind needs a SigninActivity.
        switch (kind){
            default:
                ((SigninActivity)target).updateWorkMode(); break;
            case 0:
                ChatController.onSendClick((ChatController)target);
        }
    }
}
