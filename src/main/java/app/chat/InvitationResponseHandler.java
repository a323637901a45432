package app.chat;

import androidx.annotation.Nullable;

import app.connection.HttpClient;
import app.connection.Network;
import app.connection.TransferCallback;
import app.core.ByteArrayUtils;
import app.core2.ArrayList2;
import app.core2.TimerManager;
import app.util2.SortedObjectList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The invitation service's answer to InvitationSender: the invitation link, and which of the
 * invited were users ("usernames") and which phone numbers or e-mail addresses ("numbers").
 */
final class InvitationResponseHandler implements TransferCallback {
    private final InvitationSender sender;

    /**
     * The request's client and the invited (numbers and usernames) are the sender's; the reply
     * says which of them the service took.
     */
    InvitationResponseHandler(InvitationSender sender, HttpClient http, SortedObjectList contacts,
            @Nullable SortedObjectList usernames) {
        this.sender = sender;
    }

    @Override
    public void onData(@Nullable Network handle, @Nullable byte[][] data) {
        TimerManager.getInstance().cancelTask("send invitations");
        byte[] body = ByteArrayUtils.concat(data);
        JSONObject json = null;
        try {
            json = body != null ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
        } catch (Throwable ex) {
            Log2.logError("(INVITE) Bad reply (" + ex.getMessage() + ")");
        }
        if (json == null) {
            sender.onFailure();
            return;
        }
        sender.onComplete(json.optString("url", null), names(json.optJSONArray("usernames")),
                names(json.optJSONArray("numbers")));
    }

    @Override
    public void onError(@Nullable Network handle, int code, @Nullable String message) {
        TimerManager.getInstance().cancelTask("send invitations");
        Log2.logError("(INVITE) Failed to send invitations (" + code + ", " + message + ")");
        sender.onFailure();
    }

    private static SortedObjectList names(@Nullable JSONArray array) {
        ArrayList2 result = new ArrayList2();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String name = array.optString(i, null);
                if (name != null) {
                    result.add(name);
                }
            }
        }
        return result;
    }
}
