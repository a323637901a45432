/*
 * Session callback that lets MediaButtonReceiver handle button intents first. The default
 * MediaSession handling runs only when the receiver returns false.
 */
package app.core2;

import android.content.Intent;
import android.media.session.MediaSession;

import com.seldezo.ui.MediaButtonReceiver;

import androidx.annotation.NonNull;

final class MediaCallback extends MediaSession.Callback {

    @Override
    public final boolean onMediaButtonEvent(@NonNull Intent intent) {
        return MediaButtonReceiver.Companion.handleMediaButtonEvent(intent) || super.onMediaButtonEvent(intent);
    }
}
