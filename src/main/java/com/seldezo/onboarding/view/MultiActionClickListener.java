/*
 * Handles a view click by mode. Mode 0 calls EmailEditFragment.onButtonClicked, mode 1 starts
 * QR-code scanning in AddChannelActivity, and any other mode opens ReportProblemActivity from an
 * AboutActivity. The clicked view itself is never read.
 */
package com.seldezo.onboarding.view;

import android.content.Intent;
import android.view.View;

import com.seldezo.ui.AddChannelActivity;
import com.seldezo.ui.ReportProblemActivity;
import com.seldezo.ui.SeldezoActivityBase;
import com.seldezo.ui.settings.support.AboutActivity;

import java.util.Objects;

public final class MultiActionClickListener implements View.OnClickListener {

    public final int mode;

    public final Object target;

    public MultiActionClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                EmailEditFragment.onButtonClicked((EmailEditFragment) this.target);
                return;
            case 1:
                AddChannelActivity.startScanQrCode((AddChannelActivity) this.target);
                return;
            default:
                // The target is cast to AboutActivity and used as a SeldezoActivityBase.
                // requireNonNull throws at once on a null target, before any Intent is built.
                SeldezoActivityBase aboutActivity = (AboutActivity) this.target;
                Objects.requireNonNull(aboutActivity);
                // An explicit Intent with the activity as context names the exact class to launch.
                aboutActivity.startActivity(new Intent(aboutActivity, ReportProblemActivity.class));
                return;
        }
    }
}
