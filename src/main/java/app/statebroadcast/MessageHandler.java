/*
 * One callback that receives a non-null android.os.Message.
 */
package app.statebroadcast;

import android.os.Message;

import androidx.annotation.NonNull;

public interface MessageHandler {

    void handleMessage(@NonNull Message msg);
}
