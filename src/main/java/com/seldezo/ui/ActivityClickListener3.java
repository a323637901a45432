/*
 * Handles a view click according to the kind fixed at construction. Kind 0 treats the held
 * activity as a ReportActivity and calls its reportSex helper. Every other kind treats it as an
 * AboutActivity and opens ThirdPartyInfoActivity from it. The activity passed in must match the
 * type its kind expects, or the cast throws ClassCastException.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.view.View;

import com.seldezo.ui.settings.support.AboutActivity;

public final class ActivityClickListener3 implements View.OnClickListener {
    public final int kind;
    public final SeldezoActivity activity;

    public ActivityClickListener3(SeldezoActivity seldezoActivity, int kind) {
        this.kind = kind;
        this.activity = seldezoActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                SeldezoActivity seldezoActivity = this.activity;
                ReportActivity.reportSex((ReportActivity) seldezoActivity);
                return;
            default:
                AboutActivity aboutActivity = (AboutActivity) this.activity;
                aboutActivity.startActivity(new Intent(aboutActivity, ThirdPartyInfoActivity.class));
                return;
        }
    }
}
