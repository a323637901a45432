/*
 * An emoji-capable edit text set up for multi-line text with capitalised sentences, autocorrect
 * and autocomplete, a Done action, and a length cap chosen by mode. A registered send listener
 * turns the hardware call key into a send trigger.
 */
package com.seldezo.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.core2.AppState;
import app.language.TextFormatter;

public class TextingEditText extends EmojiEditText {

    public TextingEditText(Context context) {
        super(context);
        configure();
    }

    public TextingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public enum Mode {
        TEXT,
        ALERT
    }

    private void configure() {
        setGravity(Gravity.CENTER_VERTICAL);
        setMode(Mode.TEXT);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    public void setMode(Mode mode) {
        // TEXT mode allows 4096 characters. ALERT allows 140 minus the length of the localised
        // upgrade string and one more character; a 19-character string leaves 140 - 20 = 120.
        int length = 4096;
        if (mode == Mode.ALERT) {
            TextFormatter localization = AppState.getLanguageManager();
            String s = localization.lookupString("text_message_upgrade");
            length = 140 - (s.length() + 1);
        }

        // setFilters replaces the whole filter array, so any filter set earlier is dropped
        // whenever the mode changes.
        setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(length)
        });
    }

    interface SendListener {
        void onSend(@NonNull TextingEditText e);
    }

    @Nullable private SendListener sendListener;

    public void setSendListener(@Nullable SendListener listener) {
        sendListener = listener;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The down is consumed only when a listener exists, so the matching key-up below is the
        // event that sends, and the call key keeps its default handling otherwise.
        if (keyCode == KeyEvent.KEYCODE_CALL && sendListener != null) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            SendListener listener = sendListener;
            if (listener != null) {
                // Reads the field once into a local so that the listener checked for null is the
                // same one that is called.
                listener.onSend(this);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The listener is dropped on detach and has to be set again if the view is reattached.
        setSendListener(null);
    }
}
