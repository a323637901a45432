/*
 * Base for buttons driven by Android key events, where the contact name holds the key code as a
 * decimal string. Static helpers classify key codes and fold the play/pause family into one code.
 * getPriority parses the name, and getLabel and isActiveButton build on that parse together with
 * app settings.
 */
package app.buttons2;

import android.view.KeyEvent;

import app.buttons.ButtonOrigin;
import app.buttons.Prioritized;
import app.buttons.TalkMode;
import app.chat.ContactBase;
import app.core2.AppState;
import app.language.TextFormatter;
import app.button.PttButtonSelector;
import app.settings2.AppSettings;

import androidx.annotation.NonNull;

/**
 * A button that uses a system PTT key.
 */
public abstract class KeyCodeButton extends ContactBase implements Prioritized {
    public KeyCodeButton(String id, String name, @NonNull TalkMode mode, ButtonOrigin type, boolean handleInBackground) {
        super(id, name, mode, type, handleInBackground);
    }

    /**
     * The headset hook counts as a media button here, as well as matching isHeadsetHook.
     */
    public static boolean isMediaButton(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_MEDIA_RECORD:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return true;
        }
        return false;
    }

    public static boolean isHeadsetHook(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK;
    }

    public static boolean isVolumeKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    /**
     * Stop, pause, play and play/pause all become KEYCODE_MEDIA_PLAY so they share one label; any
     * other code passes through unchanged.
     */
    public static int normalizeKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return KeyEvent.KEYCODE_MEDIA_PLAY;
        }
        return keyCode;
    }

    @Override
    public final String getLabel() {
        // Without a context the selector and language lookup are skipped, and the raw name is
        // returned.
        if(AppState.getContext() == null) {
            return this.contactName;
        } else {
            String s = this.contactName;
            if (s != null) {
                try {
                    // A name that is not a number, or any failure inside the selector, drops
                    // through to the origin-based fallback strings.
                    return PttButtonSelector.getButtonLabel(this, KeyCodeButton.normalizeKeyCode(Integer.parseInt(s)));
                } catch (Throwable ex) {
                }
            }
            TextFormatter tf = AppState.getLanguageManager();
            ButtonOrigin type = this.type;
            if (type == ButtonOrigin.Hardware) {
                return tf.lookupString("advanced_ptt_button_hardware");
            }
            if (type == ButtonOrigin.Media) {
                return tf.lookupString("advanced_ptt_button_media");
            }
            // When the key-code lookup fails, origins other than hardware and media get an empty
            // label.
            return "";
        }
    }

    public boolean isActiveButton() {
        AppSettings c = AppState.getConfig();
        // The headset hook is active whenever the headset mode setting is zero or more, whatever
        // pttKey says.
        if(isHeadsetHook(getPriority()) && c.headsetModeEntry().getValue() >= 0) return true;
        Integer keyCode = c.getInt("pttKey");
        // A negative pttKey means no key is configured.
        if (keyCode < 0) return false;
        String s = this.contactName;
        if (s == null) return false;
        try {
            return Integer.parseInt(s) == keyCode;
        } catch (Throwable ex) {
        }
        return false;
    }

    /**
     * The key code that the name holds, as getPriority gives it; -1 when the name holds none.
     */
    public final int getKeyCode() {
        return getPriority();
    }

    @Override
    public final int getPriority() {
        String s = this.contactName;
        if (s != null) {
            try {
                // The priority is the key code itself: name "24" gives 24, while "hardware" fails
                // to parse and gives -1.
                return Integer.parseInt(s);
            } catch (Throwable ex) {
            }
        }
        return -1;
    }
}
