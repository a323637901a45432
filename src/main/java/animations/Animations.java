package animations;

import android.provider.Settings;

import app.ui.AppGlobals;

/**
 * Whether the system plays animations: off when the animator duration scale is set to 0 in the
 * developer options or by the battery saver.
 */
public final class Animations {
    private static final Animations instance = new Animations();

    public static Animations getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        float scale = Settings.Global.getFloat(AppGlobals.getAppContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        return scale != 0f;
    }
}
