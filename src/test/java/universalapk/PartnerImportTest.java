package universalapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.SessionManager;
import app.ui.SignInState;
import com.seldezo.platform.plugins.PlugInServices;
import app.core2.AppState;
import app.util2.StringUtils;
import com.seldezo.ui.SignedInApp;
import com.seldezo.universalapkplugin.UniversalApkReceiver;
import stubs.server.StandIns;

/**
 * The partner app's export reaches the app as the IMPORT broadcast: its account, marked active,
 * is added and signs in, and the app keeps a removal list of what it imported.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerImportTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void importedActiveAccountSignsIn() throws Exception {
        standIns = SignedInApp.start("kate", "secret5");
        SignedInApp.waitFor(AppState::isReady);
        Context context = AppState.getContext();
        JSONObject account = new JSONObject().put("username", "kate")
                .put("password", StringUtils.encodeString("secret5"))
                .put("profile", new JSONObject()).put("settings", new JSONObject()).put("active", true);
        File export = new File(context.getCacheDir(), "partner-export.json");
        Files.write(export.toPath(), new JSONObject().put("accounts", new JSONArray().put(account))
                .toString().getBytes(StandardCharsets.UTF_8));

        context.sendBroadcast(new Intent(UniversalApkReceiver.IMPORT).putExtra("uri", Uri.fromFile(export)));

        SessionManager client = AppState.getClient();
        SignedInApp.waitFor(() -> client.isSignedIn() && "kate".equals(client.getUsername()));
        File removal = new File(context.getFilesDir(), "accounts/remove");
        SignedInApp.waitFor(removal::exists);
        JSONObject removed = new JSONObject(new String(Files.readAllBytes(removal.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, removed.getJSONArray("accounts").length());
    }

    /**
     * The app as the exporting partner: the importer's FINISH marks its data exported and locks
     * the app out, the state in which its PTT button receiver and push handler take nothing.
     */
    @Test
    public void finishedExportLocksTheAppOut() throws Exception {
        standIns = SignedInApp.start("kate", "secret5");
        SignedInApp.waitFor(AppState::isReady);

        AppState.getContext().sendBroadcast(new Intent(UniversalApkReceiver.FINISH));

        SignedInApp.waitFor(() -> PlugInServices.getInstance().getRuntime().getRecipientsFlow().blockingFirst()
                .contains(SignInState.lockedOut));
        assertTrue(AppState.getConfig().getBoolean("dataExported"));
    }
}
