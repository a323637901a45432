/*
 * Runs one of three UI actions chosen by an integer code, casting the stored target and argument
 * to the types that action needs, so one Runnable class can be posted for all three. Code 0 clears
 * a channel by name on a details screen. Code 1 makes a talk options menu the listener of a seek
 * bar. Any other code shows a formatted error toast on a profile activity.
 */
package com.seldezo.ui;

import android.widget.SeekBar;

import app.language.TextFormatter;

import java.util.Objects;

public final class ActionRunnable2 implements Runnable {

    public final int action;

    public final Object target;
    public final Object argument;

    @Override
    public final void run() {
        int action = this.action;
        Object argument = this.argument;
        Object target = this.target;
        switch (action) {
            case 0:
                DetailsScreen.clearChannelByName((DetailsScreen) target, (String) argument);
                return;
            case 1:
                TalkOptionsMenu talkOptionsMenu = (TalkOptionsMenu) target;
                SeekBar seekBar = (SeekBar) argument;
                // The listener is attached only while the menu keeps its anchor (not released);
                // otherwise the seek bar is left as it was.
                if (talkOptionsMenu.anchor != null) {
                    seekBar.setOnSeekBarChangeListener(talkOptionsMenu);
                    return;
                }
                return;
            // Every code other than 0 and 1 lands here, so the target must be a ProfileActivity
            // and the argument a TextFormatter, or the casts throw.
            default:
                ProfileActivity profileActivity = (ProfileActivity) target;
                TextFormatter textFormatter = (TextFormatter) argument;
                // Throws a NullPointerException for a missing activity before the error text is
                // formatted.
                Objects.requireNonNull(profileActivity);
                profileActivity.showToastText(textFormatter.formatError(6, null));
                return;
        }
    }

    /**
     * The code comes last; callers must pair each code with the target and argument types its
     * branch casts to.
     */
    public ActionRunnable2(Object target, Object argument, int action) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }
}
