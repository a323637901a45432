/*
 * Scans QR codes and acts on the decoded text: channel and user name links open a channel or a
 * profile, channel-id links are resolved through an HTTP request, and links containing /app/aso
 * start a credentials request for sign-in. handleDecode matches the text against fixed link
 * prefixes with the scheme stripped, posts work and status text to a main-thread handler, then
 * swaps the viewfinder for the result view. The Mode in the launch intent limits which codes are
 * accepted, and results from the opened screens go back to the caller through onActivityResult.
 * resultShown tracks which view is up, so a back press either finishes or resumes scanning.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ibnux.banten.R;

import analytics.ContactEvent;
import app.chat.ActivityTask;
import app.chat.AppServices;
import app.chat.CredentialsRequester;
import app.chat.Log2;
import app.chat.NetworkConfig;
import app.connection.HttpClient;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.core2.ServerConfig;
import app.language.TextFormatter;
import com.google.zxing.Result;
import app.util2.StringUtils;

import java.net.URL;

public class QRCodeCaptureActivity extends QRCodeCaptureActivityBase {
    public static final int NONE;
    // Result code that hands scanned sign-in credentials back to the caller.
    public static final int RESULT_SIGNIN = 16;

    private View resultView;
    private TextView statusView;
    private TextView resultDescription;
    private boolean resultShown;
    private Handler handler;
    private Mode mode = Mode.ANY;

    static {
        NONE = 0;
    }

    /**
     * toString gives the value written to the "mode" extra; createIntent writes none for ANY.
     */
    public enum Mode {
        ANY {
            @Override
            public final String toString() {
                return "";
            }
        },
        NETWORK {
            @Override
            public final String toString() {
                return "network";
            }
        }
    }

    private boolean matchesPrefix(String text, String prefix) {
        text = stripScheme(text);
        prefix = stripScheme(prefix);
        return text.startsWith(prefix);
    }

    private String stripScheme(String url) {
        // At most one leading scheme is removed in practice; a string starting with neither comes
        // back unchanged.
        if (url.startsWith("http://")) {
            url = url.substring(7);
        }
        if (url.startsWith("https://")) {
            url = url.substring(8);
        }
        return url;
    }

    private static String parseNameParam(String url) {
        try {
            Uri uri = Uri.parse(url);
            String channel = uri.getQueryParameter("name");
            // A name that is empty or 255 characters or longer yields null, as does a URL that
            // fails to parse.
            if (!ImageUtils.isEmpty(channel) && channel.length() < 255) {
                return channel;
            }
        } catch (Exception e) {
            Log2.logError("(SCAN) Error parsing URL (" + e.getClass().getName() + "; " + e.getMessage() + ")");
        }
        return null;
    }

    public static void goBack(QRCodeCaptureActivity camera) {
        // While the result view is up, resultShown is false and scanning resumes; once the
        // viewfinder is back it is true and the activity finishes.
        if (camera.resultShown) {
            camera.finish();
        } else {
            camera.onResume();
        }
    }

    @Override
    protected final void onLoaded() {
        TextFormatter languageManager = AppState.getLanguageManager();
        statusView.setText(languageManager.lookupString("qr_capture_default_status"));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // scanDisabled is set when a profile is opened, so coming back here from that screen
        // closes the scanner.
        if (scanDisabled) {
            finish();
        } else {
            AppServices.getLogger().trackScreen("/CaptureActivity", null);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    private void openProfile(String name, int type) {
        // A restricted client never opens a profile, and an empty name does nothing; in both cases
        // scanning stays enabled.
        if (ClientHolder.getClient().isRestricted()) {
            return;
        }
        if (!ImageUtils.isEmpty(name)) {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("context", ContactEvent.Source.QR);
            intent.putExtra("type", "CONTACT");
            intent.putExtra("contact_name", name);
            intent.putExtra("contact_type", type);
            scanDisabled = true;

            try {
                // If the profile screen can't be started, the scanner closes instead of staying
                // disabled.
                startActivityForResult(intent, 31);
            } catch (Exception ignored) {
                finish();
            }
        }
    }

    private void postStatus(String status) {
        // Posts to the main-looper handler created in onCreate, so the update runs on the UI
        // thread whichever thread calls this.
        this.handler.post(new ActivityTask(this, status, 1));
    }

    @Override
    public final void handleDecode(Result result, Bitmap barcode) {
        QRCodeCaptureActivity.Mode any = Mode.ANY;
        String text = result.getText();
        Log2.logInfo("(SCAN) " + text);
        boolean recognized = true;
        // Channel-name, user-name and channel-id codes are accepted only in ANY mode; in NETWORK
        // mode they post the invalid-code status but still count as recognized.
        if (this.matchesPrefix(text, "https://p.example/channels/s?name=")) {
            if (this.mode != any) {
                this.postStatus(AppState.getLanguageManager().lookupString("qr_capture_invalid_code"));
            } else {
                String name = parseNameParam(text);
                if (!ImageUtils.isEmpty(name)) {
                    Log2.logInfo("(SCAN) Channel name " + name);
                    // Channel names go to SetupRunnable and user names to DispatchRunnable5; the
                    // processing status is posted after the work.
                    this.handler.post(new SetupRunnable(this, name, 1));
                    this.postStatus(AppState.getLanguageManager().lookupString("qr_capture_processing"));
                } else {
                    recognized = false;
                }
            }
        } else if (this.matchesPrefix(text, "https://p.example/users/s?name=")) {
            if (this.mode != any) {
                this.postStatus(AppState.getLanguageManager().lookupString("qr_capture_invalid_code"));
            } else {
                String name = parseNameParam(text);
                if (!ImageUtils.isEmpty(name)) {
                    Log2.logInfo("(SCAN) User name " + name);
                    this.handler.post(new DispatchRunnable5(this, name, 2));
                    this.postStatus(AppState.getLanguageManager().lookupString("qr_capture_processing"));
                } else {
                    recognized = false;
                }
            }
        } else if (this.matchesPrefix(text, "https://p.example/channels/k/")) {
            // The id follows the link prefix without its scheme, so http://, https:// and
            // scheme-less links give the same id.
            String channelId = this.stripScheme(text).substring("p.example/channels/k/".length());
            if (channelId.length() > 0 && channelId.length() < 40) {
                // The id is 1 to 39 characters, e.g. a 40-character https link gives an 11-character id.
                if (this.mode != any) {
                    this.postStatus(AppState.getLanguageManager().lookupString("qr_capture_invalid_code"));
                } else {
                    Log2.logInfo("(SCAN) Channel id " + channelId);
                    HttpClient client = new HttpClient();
                    // The callback is registered before get is called, so the response for the
                    // channel-names URL reaches QrScanResultCallback.
                    client.register(new QrScanResultCallback(this, client));
                    client.get(NetworkConfig.buildChannelNamesUrl(channelId), null, true, true, null);
                    this.postStatus(AppState.getLanguageManager().lookupString("qr_capture_processing"));
                }
            } else {
                recognized = false;
            }
        } else if (text.contains("/app/aso")) {
            // Both modes pass this check, so sign-in codes are accepted from any scan.
            if (this.mode != any && this.mode != Mode.NETWORK) {
                this.postStatus(AppState.getLanguageManager().lookupString("qr_capture_invalid_code"));
            } else {
                String networkUrl = null;
                try {
                    URL url = new URL(text.contains("://") ? text : "http://" + text);
                    String host = url.getHost();
                    if (!ImageUtils.isEmpty(host)) {
                        String fullHost = ServerConfig.isShortName(host) ? host + ".teams.example" : host;
                        networkUrl = new URL(url.getProtocol(), fullHost, url.getPort(), "").toString();
                    }
                } catch (Throwable ignored) {
                }

                if (networkUrl != null) {
                    String domain = StringUtils.extractDomain(networkUrl);
                    Log2.logInfo("(SCAN) Sign in network url " + domain);
                    CredentialsRequester requester = new CredentialsRequester(
                            SeldezoBaseApplication.getInstance(), new QrSignInResultCallback(this, domain)
                    );
                    String credentialsUrl;
                    // Built from the raw text, not the parsed URL: "acme/app/aso" gives
                    // "acme/app/aso/credentials", and a trailing slash avoids a doubled one.
                    if (text.contains("/credentials")) {
                        credentialsUrl = text;
                    } else {
                        credentialsUrl = text + (text.endsWith("/") ? "credentials" : "/credentials");
                    }
                    requester.request(credentialsUrl);
                    this.postStatus(AppState.getLanguageManager().lookupString("qr_capture_processing"));
                } else {
                    recognized = false;
                }
            }
        } else {
            recognized = false;
        }

        // Every path, recognized or not, then reaches the view swap below.
        if (!recognized) {
            this.postStatus(AppState.getLanguageManager().lookupString("qr_capture_unknown_qr_code"));
        }

        // Pauses scanning and shows the result view; resultShown false makes a back press resume
        // scanning rather than finish.
        this.onPause();
        this.resultShown = false;
        this.statusView.setVisibility(View.GONE);
        this.getViewfinder().setVisibility(View.GONE);
        this.resultView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 12, 14 and RESULT_SIGNIN are passed on to this activity's caller and the scanner
        // finishes; 14 also gets the QR source added to its data, and other codes leave the
        // scanner open.
        if (resultCode == 12) {
            setResult(12);
            finish();
        } else if (resultCode == 14) {
            data.putExtra("context", ContactEvent.Source.QR);
            setResult(14, data);
            finish();
        } else if (resultCode == RESULT_SIGNIN) {
            setResult(RESULT_SIGNIN, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_capture);

        Intent intent = getIntent();
        if (intent != null) {
            String m = intent.getStringExtra("mode");
            // Only an extra equal to "network" selects NETWORK; a missing or different value gives
            // ANY.
            this.mode = m == null
                ? QRCodeCaptureActivity.Mode.ANY
                : StringUtils.compareCharSequences("network", m) == 0
                    ? QRCodeCaptureActivity.Mode.NETWORK
                    : QRCodeCaptureActivity.Mode.ANY;
        }

        // Created before any decode, so postStatus and the runnables always have a main-thread
        // handler.
        handler = new Handler(Looper.getMainLooper());
        resultView = findViewById(R.id.result_view);
        statusView = findViewById(R.id.status_view);
        resultDescription = findViewById(R.id.result_description);
        resultView.setOnClickListener(new NavigationClickListener(this, 1));
        resultShown = false;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled the same way as handleBack.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        } else {
            if (this.resultShown) {
                this.finish();
            } else {
                this.onResume();
            }

            return true;
        }
    }

    @Override
    protected final void showViewfinder() {
        // With the viewfinder visible, resultShown is true, so a back press now finishes the
        // activity.
        this.resultShown = true;
        this.resultView.setVisibility(View.GONE);
        this.statusView.setVisibility(View.VISIBLE);
        this.getViewfinder().setVisibility(View.VISIBLE);
    }

    public static Intent createIntent(Context context, QRCodeCaptureActivity.Mode mode, String sessionContext) {
        Intent intent = new Intent(context, QRCodeCaptureActivity.class);
        if (!(context instanceof Activity)) {
            // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Only NETWORK adds the mode extra; onCreate reads a missing extra as ANY.
        if (mode != Mode.ANY) {
            intent.putExtra("mode", mode.toString());
        }
        // An empty session context adds no extra.
        if (!ImageUtils.isEmpty(sessionContext)) {
            intent.putExtra("context", sessionContext);
        }
        return intent;
    }

    /**
     * These static helpers reach private members: openChannel posts the same SetupRunnable as a
     * scanned channel-name link, and the two profile helpers differ only in the contact type, 1 or
     * 0, passed to openProfile.
     */
    static void openChannel(QRCodeCaptureActivity camera, String name) {
        camera.handler.post(new SetupRunnable(camera, name, 1));
    }

    static void showScanError(QRCodeCaptureActivity camera, String status) {
        camera.postStatus(status);
    }

    public static void handleCapturedText(QRCodeCaptureActivity camera, String name) {
        camera.openProfile(name, 1);
    }

    public static void handleScanResult(QRCodeCaptureActivity camera, String text) {
        camera.resultDescription.setText(text);
    }

    public static void handleResult2(QRCodeCaptureActivity camera, String name) {
        camera.openProfile(name, 0);
    }
}
