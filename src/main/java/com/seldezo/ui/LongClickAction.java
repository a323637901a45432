/*
 * Long-click listener that runs a Kotlin Function0 and returns false, so the event is not reported
 * as consumed.
 */
package com.seldezo.ui;

import android.view.View;

public final class LongClickAction implements View.OnLongClickListener {
    public final kotlin.jvm.functions.Function0 action;

    public LongClickAction(kotlin.jvm.functions.Function0 action) {
        this.action = action;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.action.invoke();
        return false;
    }
}
