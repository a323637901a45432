/*
 * Static helpers: wrappers around AudioRecord and AudioTrack calls that log any Throwable through
 * Log2.logException instead of throwing, plus the distance and rounding arithmetic that
 * CornerDetector uses to walk diagonal segments.
 */
package app.util3;

import android.media.AudioRecord;
import android.media.AudioTrack;

import app.chat.Log2;

public final class AudioUtils {

    public static void releaseRecorder(AudioRecord recorder) {
        if (recorder == null) {
            return;
        }
        try {
            recorder.release();
        } catch (Throwable t) {
            Log2.logException("Failed to release recorder", t);
        }
    }

    /**
     * Unlike releaseRecorder, the player methods do not check for null; a null player raises a
     * NullPointerException inside the try, where it is caught and logged.
     */
    public static void flushPlayer(AudioTrack player) {
        try {
            player.flush();
        } catch (Throwable t) {
            Log2.logException("Failed to flush player", t);
        }
    }

    public static void pausePlayer(AudioTrack player) {
        try {
            player.pause();
        } catch (Throwable t) {
            Log2.logException("Failed to pause player", t);
        }
    }

    public static void startPlayer(AudioTrack player) {
        try {
            player.play();
        } catch (Throwable t) {
            Log2.logException("Failed to start player", t);
        }
    }

    public static void releasePlayer(AudioTrack player) {
        try {
            player.release();
        } catch (Throwable t) {
            Log2.logException("Failed to release player", t);
        }
    }

    public static float distance(float aX, float aY, float bX, float bY) {
        double x = aX - bX;
        double y = aY - bY;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * The subtraction is done in int before widening, so differences beyond the int range wrap
     * around.
     */
    public static float distance(int aX, int aY, int bX, int bY) {
        double x = aX - bX;
        double y = aY - bY;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Rounds halves away from zero: 2.5 gives 3 and -2.5 gives -3, while -2.4 becomes -2.9, which
     * the int cast truncates to -2.
     */
    public static int round(float d) {
        return (int) (d + (d < 0.0F ? -0.5F : 0.5F));
    }

    /**
     * An empty array yields 0, and totals past Integer.MAX_VALUE wrap.
     */
    public static int sum(int[] array) {
        int sum = 0;
        for (int n : array) {
            sum += n;
        }
        return sum;
    }
}
