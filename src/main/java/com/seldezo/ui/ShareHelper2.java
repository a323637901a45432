/*
 * Builds and launches sharing and SMS-invite intents. It also caches whether any SMS app is
 * installed. The constructor registers each instance with `ActivityTransitionTracker`, so `onHide`
 * clears the cache and the next `isSmsAvailable` check queries the package manager again. Channel
 * shares use a plain-text `SEND` intent, and invites use an SMS `VIEW` intent built by
 * `createSmsIntent`.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import analytics.AnalyticsEvent;
import analytics.ContactEvent;
import app.chat.AppServices;
import app.ui.AppGlobals;
import app.core2.AppState;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.language.TextFormatter;
import androidx.annotation.Nullable;
import app.core.StringUtils;
import app.analytics.core.AnalyticsSink;
import app.util2.SortedObjectList;

public final class ShareHelper2
implements ShareHandler, ListCallback
{
    /**
     * This value is null until first computed and is reset to null in `onHide`. It is shared by
     * all instances.
     */
    private static Boolean smsAvailable;

    public ShareHelper2() {
        ActivityTransitionTracker.getInstance().onItemAdded(this);
    }

    public static boolean isSmsAvailable() {
        Boolean cached = ShareHelper2.smsAvailable;
        // The first call queries the package manager. Later calls return the cached answer until
        // it is cleared.
        if (cached != null) return cached;
        // Probes whether any activity can handle an SMS compose intent
        Intent intent = ShareHelper2.createSmsIntent("+12024561111", "white house");
        boolean resolves = SeldezoBaseApplication.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        ShareHelper2.smsAvailable = resolves;
        return ShareHelper2.smsAvailable;
    }

    public static List<Pair<ActivityInfo, Intent>> getShareTargets(final @NonNull Context context, final @NonNull String linkUrl, final @NonNull String channelName) {
        Intent intent = ShareHelper2.createShareIntent(linkUrl, channelName);
        List<ResolveInfo> items = context.getPackageManager().queryIntentActivities(intent, 0);
        ArrayList<Pair<ActivityInfo, Intent>> report = new ArrayList<>();
        // Each resolved activity gets its own copy of the share intent, made explicit with its
        // package and class. Entries without `activityInfo` are skipped, so the list can be
        // shorter than `items`.
        for (ResolveInfo resolveInfo : items) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo == null) continue;
            final Intent intent2 = new Intent(intent);
            intent2.setClassName(activityInfo.packageName, activityInfo.name);
            report.add(Pair.create(activityInfo, intent2));
        }
        return report;
    }

    private static Intent createShareIntent(final @NonNull String linkUrl, final @NonNull String channelName) {
        String body = ShareHelper2.getShareBody(linkUrl, channelName);
        Intent shareIntent = new Intent();
        shareIntent.setAction("android.intent.action.SEND");
        shareIntent.putExtra("android.intent.extra.TEXT", body);
        shareIntent.setType("text/plain");
        return shareIntent;
    }

    public static String getShareBody(final @NonNull String linkUrl, final @NonNull String channelName) {
        TextFormatter languageManager = AppState.getLanguageManager();
        // Every `%channel%` in the template is replaced by the channel name, then a newline and
        // the link are appended. So the link always ends up on the last line.
        return languageManager.lookupString("share_channel_body").replace("%channel%", channelName) + "\n" + linkUrl;
    }

    private static Intent createSmsIntent(final @Nullable String address, final @Nullable String body) {
        Object object;
        // Below API 23 the recipient goes in an `address` extra, and the intent carries the
        // mms-sms MIME type. From API 23 on it goes in an `sms:` URI instead.
        if (Build.VERSION.SDK_INT < 23)
        {
            object = new Intent("android.intent.action.VIEW");
            if (address != null) {
                ((Intent)object).putExtra("address", address);
            }
            ((Intent)object).putExtra("sms_body", body);
            ((Intent)object).setType("vnd.android-dir/mms-sms");
        }
        else {
            // Spaces are stripped from the address, so "12 34" becomes "sms:1234". A null result
            // gives a bare "sms:" URI with no recipient.
            String number = app.util2.StringUtils.replaceAll(address, " ", "");
            object = new Intent("android.intent.action.VIEW", Uri.parse("sms:" + (number != null ? number : "")));
            ((Intent)object).putExtra("sms_body", body);
        }
        return (Intent)object;
    }

    /**
     * Builds an invite text from the `email_invite` template and opens an SMS app addressed to the
     * string invitees. It returns without effect if the activity is null, there are no invitees,
     * or no SMS app is available. The analytics event is logged before the body and recipients are
     * checked.
     */
    public static void sendInvites(final Activity activity, @Nullable String link, final SortedObjectList invitees, final @NonNull ContactEvent.Source fromSource) {
        if (activity == null) {
            return;
        }
        TextFormatter languageManager = AppState.getLanguageManager();
        Objects.requireNonNull(SeldezoBaseApplication.getInstance());
        String accountId = ClientHolder.getClient().getAccountId();
        String body = languageManager.lookupString("email_invite").replace("%username%", accountId);
        // An empty link falls back to the configured download URL. If that is also null,
        // `%download%` is replaced by an empty string.
        if (ImageUtils.isEmpty(link)) {
            link = AppGlobals.getActiveConfig().getDownloadUrl();
            if (link == null)
            {
                link = "";
            }
        }
        body = body.replace("%download%", link);
        if (invitees == null || invitees.empty() || !ShareHelper2.isSmsAvailable()) {
            return;
        }
        AnalyticsSink tracker = AppServices.getLogger();
        AnalyticsEvent analyticsEvent = new AnalyticsEvent("invitation_sent");
        analyticsEvent.putValue("source", fromSource.getLabel());
        analyticsEvent.putValue("method", "text");
        // The event is tagged as a text invitation from the given source. Flag 16 is set on it
        // before logging.
        analyticsEvent.withFlags(16);
        String addresses = null;
        tracker.logEvent(new ContactEvent(analyticsEvent));
        if (ImageUtils.isEmpty(body)) return;
        if (!invitees.empty()) {
            StringBuilder list = new StringBuilder();
            // Only non-empty `String` entries are kept, joined by semicolons. For ["a", "", 5,
            // "b"] the result is "a;b".
            for (int i = 0; i < invitees.size(); ++i) {
                Object next = invitees.get(i);
                if (!(next instanceof String)) continue;
                String invitee = (String)next;
                if (invitee.length() <= 0) continue;
                if (list.length() > 0) {
                    list.append(";");
                }
                list.append(invitee);
            }
            // When no entry qualifies, `addresses` stays null, and the SMS intent is built with no
            // recipient.
            if (list.length() > 0) {
                addresses = list.toString();
            }
        }
        if (!ImageUtils.isEmpty(body))
        {
            Intent smsIntent = ShareHelper2.createSmsIntent(addresses, body);
            try {
                // Any failure to start the SMS app is swallowed, so the caller cannot tell whether
                // anything opened.
                activity.startActivity(smsIntent);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns 2 if the Drive package has no launch intent, 0 if the chooser was started, and 1 if
     * starting it threw. The result comes back to the activity under request code 44.
     */
    public static int shareViaDrive(final @NonNull Activity activity, final @NonNull String linkUrl, final @NonNull String channelName) {
        if (activity.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs") == null) {
            return 2;
        }
        Intent intent = ShareHelper2.createShareIntent(linkUrl, channelName);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, AppState.getLanguageManager().lookupString("menu_share")), 44);
            return 0;
        } catch (Throwable throwable) {
            return 1;
        }
    }

    @Override
    public final boolean canShareItem(Activity activity, final @NonNull ShareInfo shareInfo) {
        boolean canShare = false;
        // This returns false when the activity is null, the text is empty, or the query throws.
        if (activity != null && !ImageUtils.isEmpty(shareInfo.getText()))
        {
            String shareBody = shareInfo.getText();
            if (!ImageUtils.isEmpty(shareBody))
            {
                // Only checks that an SMS app would take the text; nothing is started here.
                Intent smsIntent = ShareHelper2.createSmsIntent(null, shareBody);
                try {
                    canShare = !activity.getPackageManager().queryIntentActivities(smsIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
                } catch (Throwable ignored) {}
            }
        }
        return canShare;
    }

    @Override
    public final void showShareError(final Activity activity, @Nullable final String linkUrl, final String email, final String phone) {
        AbstractCollection<Object> emails = new ArrayList2();
        if (!StringUtils.isNullOrEmpty(email)) {
            emails.add(email);
        }
        ArrayList2 phones = new ArrayList2();
        if (!StringUtils.isNullOrEmpty(phone)) {
            phones.add(phone);
        }
        // Only the phone list goes to `sendInvites`, tagged with the `ADDRESS_BOOK` source. With
        // no phone the list is empty, so `sendInvites` returns after its null-activity check and
        // the invite body setup.
        ShareHelper2.sendInvites(activity, linkUrl, phones, ContactEvent.Source.ADDRESS_BOOK);
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void shareItem(final @NonNull Context context, final @NonNull ShareInfo shareInfo, final boolean toDrive) {
        ShareHelper.share(context, shareInfo, toDrive);
    }

    @Override
    public final void onHide() {
        // Dropping the cache forces the next `isSmsAvailable` call to query the package manager
        // again. An app may have been installed or removed meanwhile.
        smsAvailable = null;
    }
}
