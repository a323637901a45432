package chat;

import app.chat.ChannelRequest;
import app.chat.SessionManager;
import app.util2.StringUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Asks the server to change the signed-in user's password (change_password with the current and
 * the new password). On success the account keeps the new password and onDone runs; onError gets
 * 2 when the server refuses the current password and -1 for any other failure.
 */
public final class ChangePasswordTask implements Runnable {

    private final SessionManager client;
    private final String newPassword;
    private final String oldPassword;
    private final Function0<?> onDone;
    private final Function1<Integer, ?> onError;

    public ChangePasswordTask(SessionManager client, String newPassword, String oldPassword, Function0<?> onDone,
            Function1<Integer, ?> onError, int kind) {
        this.client = client;
        this.newPassword = newPassword;
        this.oldPassword = oldPassword;
        this.onDone = onDone;
        this.onError = onError;
    }

    @Override
    public void run() {
        final ChannelRequest request = new ChannelRequest(client) {
            @Override
            protected byte[] buildPayload() {
                return StringUtils.toUtf8Bytes("{\"command\":\"change_password\",\"password\":" + JSONObject.quote(oldPassword)
                        + ",\"new_password\":" + JSONObject.quote(newPassword) + "}");
            }
        };
        request.post(() -> {
            // isServerRefused is set when the answer carries no error.
            if (request.isServerRefused()) {
                // The account keeps the new password (hashed, as the sign-in screen keeps a typed
                // one) for its next sign-in.
                if (client.getCurrentUser() instanceof app.account.Account2) {
                    ((app.account.Account2) client.getCurrentUser()).setPassword(StringUtils.encodeString(newPassword));
                    client.onPasswordChanged();
                    client.getUserState().persist(System.currentTimeMillis());
                }
                onDone.invoke();
            } else {
                onError.invoke("invalid password".equals(request.getErrorText()) ? 2 : -1);
            }
        });
    }
}
