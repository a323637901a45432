/*
 * Builds and posts one Android notification under a fixed id. Chained setters fill content fields,
 * and each post turns them into a fresh NotificationCompat.Builder. show marks the notification
 * visible and posts at once. update posts only while visible and defers through the main-thread
 * handler when the last post was under 500 ms ago, with pendingTask holding at most one queued
 * ActionTask. hide cancels that task, removes the notification and releases image references.
 * Subclasses hook in through onBuild, isReady, applyLights and configureBuilder overrides, and
 * create picks the subclass from the running SDK level.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.ColorInt;
import androidx.core.app.NotificationCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.core2.ImageUtils;
import app.icons.DrawableProvider;
import app.icons.FileNode;
import app.ui.AppGlobals;

public abstract class AppNotification {
    private PendingIntent contentIntent;
    /**
     * Shared counter for generated ids; the first generated id is 1000.
     */
    private static int nextId = 999;
    private boolean autoCancel;
    protected List<NotificationCompat.Action> actions = new ArrayList<>();
    private PendingIntent deleteIntent;
    private final Context context;
    protected int color;
    protected List<CharSequence> contentLines;
    protected CharSequence text;
    protected CharSequence title;
    protected CharSequence summary;
    protected int smallIcon;
    protected CharSequence ticker;
    protected int number;
    protected long when;
    protected int lightColor;
    protected int lightOnMs;
    protected int lightOffMs;
    private final int notificationId;
    private boolean ongoing;
    /**
     * Held weakly so the notification does not keep the listener alive; a collected listener
     * counts as absent.
     */
    private WeakReference<NotificationImageCallback> listenerRef;
    /**
     * Image set by setImage; it owns one reference until it is replaced or hide runs.
     */
    private FileNode imageRequest;
    /**
     * References taken for the current post and passed to the listener; they are released at the
     * start of the next post and on hide.
     */
    private final ArrayList imageRequests = new ArrayList<>();
    protected boolean useInboxStyle;
    private boolean visible;
    @NonNull
    private final Handler handler;
    /**
     * Non-null means a deferred update is already queued, and further update calls return null
     * until it runs.
     */
    @Nullable
    private ActionTask pendingTask;
    /**
     * Elapsed-realtime of the last post, measured by update's 500 ms throttle.
     */
    private long lastShownTime;

    public static void flushPending(AppNotification notification) {
        // Cleared before calling update, or update would see this very task as pending and return
        // without posting.
        notification.pendingTask = null;
        if (notification.visible) {
            notification.update();
        }
    }

    protected AppNotification(@NonNull Context context, int id) {
        // Ids below 1 get the next generated one
        if (id < 1) {
            // Example: with nextId at 999 the id is 1000 and nextId becomes 1000, so the next
            // generated id is 1001.
            int idNext = nextId;
            nextId = idNext + 1;
            id = idNext + 1;
        }
        notificationId = id;
        this.context = context.getApplicationContext();
        // Main looper, so deferred updates run on the UI thread whichever thread called update.
        handler = new Handler(Looper.getMainLooper());
    }

    private void releaseRequests() {
        Iterator it = imageRequests.iterator();
        while (it.hasNext()) {
            FileNode request = (FileNode) it.next();
            request.release();
        }
        imageRequests.clear();
    }

    @Nullable
    private Notification postNotification() {
        NotificationImageCallback listener;
        // Set before building, so the throttle measures from this attempt even if building fails
        // below.
        lastShownTime = SystemClock.elapsedRealtime();
        Reference<NotificationImageCallback> ref = listenerRef;
        listener = ref != null ? ref.get() : null;
        if (listener != null) {
            listener.onImagesDone();
        }
        releaseRequests();
        ArrayList arr = new ArrayList<>();
        FileNode imageRequest = this.imageRequest;
        if (imageRequest != null) {
            // The post keeps its own reference, so the image stays held for this notification even
            // if setImage replaces it before the next post.
            imageRequests.add(imageRequest.addRef());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "");
        // onBuild runs before configureBuilder, so a subclass can become ready within the same
        // build.
        onBuild(builder);
        configureBuilder(builder);
        if (listener != null) {
            listener.applyImages(builder, imageRequests);
        }
        Notification notification;
        try {
            notification = builder.build();
        } catch (Throwable e) {
            AppGlobals.getLogSink().error("(NOTIFICATION) Failed to build a notification", e);
            // A build failure returns null without notifying.
            return null;
        }
        try {
            getNotificationManager().notify(notificationId, notification);
            return notification;
        } catch (Throwable e) {
            AppGlobals.getLogSink().error("(NOTIFICATION) Bad implementation: update failed", e);
            // A failed notify is logged, but the built notification is still returned.
            return notification;
        }
    }

    public static AppNotification create(@NonNull Context context, int id, @Nullable String channelId) {
        // O and later use channels; Lollipop to N get the coloured variant; older devices get the
        // legacy one.
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.O) {
            return new ChannelNotification(context, id, channelId);
        }
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            return new ColoredNotification(context, id);
        }
        return new LegacyNotification(context, id);
    }

    @NonNull
    public final Notification show() {
        // Posts immediately, skipping the visibility, pending-task and throttle checks that update
        // applies.
        visible = true;
        return postNotification();
    }

    protected void configureBuilder(@NonNull NotificationCompat.Builder builder) {
        // When not ready, nothing below runs, so the builder carries only what onBuild set and
        // what an overriding subclass adds.
        if (!isReady()) {
            return;
        }
        applyLights(builder);
        List<CharSequence> lines = contentLines;
        // No lines uses text. One line gives BigTextStyle. Two or more give InboxStyle with the
        // last line as collapsed text, e.g. lines a, b, c show c collapsed and all three expanded.
        if (lines == null || lines.isEmpty()) {
            if (Build.VERSION.SDK_INT >= 24 && useInboxStyle) {
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                style.addLine(text);
                builder.setStyle(style);
            } else {
                builder.setContentText(text);
            }
        } else {
            builder.setContentText(contentLines.get(contentLines.size() - 1));
            if (contentLines.size() == 1) {
                NotificationCompat.BigTextStyle style2 = new NotificationCompat.BigTextStyle();
                CharSequence line = contentLines.get(0);
                style2.bigText(line);
                style2.setBigContentTitle(ImageUtils.orEmpty(title));
                if (!ImageUtils.isEmpty(summary)) {
                    style2.setSummaryText(summary);
                }
                builder.setContentText(line);
                builder.setStyle(style2);
            } else {
                NotificationCompat.InboxStyle style3 = new NotificationCompat.InboxStyle();
                Iterator it = contentLines.iterator();
                while (it.hasNext()) {
                    CharSequence line2 = (CharSequence) it.next();
                    style3.addLine(line2);
                }
                style3.setBigContentTitle(ImageUtils.orEmpty(title));
                if (!ImageUtils.isEmpty(summary)) {
                    style3.setSummaryText(summary);
                }
                builder.setStyle(style3);
            }
        }
        // setOnlyAlertOnce keeps repeated posts under the same id from alerting again.
        NotificationCompat.Builder builder2 = builder.setOnlyAlertOnce(true).setAutoCancel(autoCancel).setOngoing(ongoing).setSmallIcon(smallIcon).setTicker(ticker).setContentIntent(contentIntent).setDeleteIntent(deleteIntent).setNumber(number).setWhen(when).setColor(color);
        FileNode icon = imageRequest;
        Bitmap bitmap = null;
        // The large icon comes only from a BitmapDrawable in the image's metadata; anything else,
        // or a recycled bitmap, leaves it null.
        if (icon != null) {
            DrawableProvider metadataObj = icon.getMetadata();
            if (metadataObj != null) {
                Drawable drawable = metadataObj.get();
                if ((drawable instanceof BitmapDrawable)) {
                    Bitmap bitmap2 = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap2 != null && bitmap2.isRecycled()) {
                        AppGlobals.getLogSink().warn("(NOTIFICATION) Bad implementation: detected an attempt to use a recycled bitmap");
                    } else {
                        bitmap = bitmap2;
                    }
                }
            }
        }
        builder2.setLargeIcon(bitmap);
        Iterator it = actions.iterator();
        while (it.hasNext()) {
            NotificationCompat.Action action = (NotificationCompat.Action) it.next();
            // The builder is new for each post, so actions are not added twice across updates.
            builder.addAction(action);
        }
        if (!ImageUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }
    }

    public final void hide() {
        // A second hide returns here without touching the manager or references.
        if (!visible) {
            return;
        }
        visible = false;
        if (pendingTask != null) {
            // Drops a queued deferred update so it cannot post again after the cancel.
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        try {
            getNotificationManager().cancel(notificationId);
        } catch (Throwable e) {
            AppGlobals.getLogSink().error("(NOTIFICATION) Failed to hide notification", e);
        }
        if (imageRequest != null) {
            // After hide the image is gone, so a later show has no large icon until setImage is
            // called again.
            imageRequest.release();
            imageRequest = null;
        }
        releaseRequests();
    }

    @Nullable
    public final Notification update() {
        if (!visible) {
            return null;
        }
        if (pendingTask != null) {
            // The queued post reads the fields when it runs, so this call's changes are not lost.
            return null;
        }
        // Updates that follow the previous post too closely are deferred
        long milliseconds = SystemClock.elapsedRealtime() - lastShownTime;
        // Example: last post at 1000 ms and update at 1300 ms gives 300 < 500. A task runs about
        // 200 ms later and calls update again; at 500 ms or more since the post it posts,
        // otherwise it defers again.
        if (milliseconds < 500) {
            pendingTask = new ActionTask(this, 0);
            handler.postDelayed(pendingTask, 200);
            return null;
        }
        return postNotification();
    }

    public final AppNotification setActions(@NonNull List<NotificationCompat.Action> value) {
        actions = value;
        return this;
    }

    public final AppNotification enableInboxStyle() {
        useInboxStyle = true;
        return this;
    }

    public final AppNotification setAutoCancel2(boolean value) {
        autoCancel = value;
        return this;
    }

    public AppNotification setColor2(@ColorInt int value) {
        color = value;
        return this;
    }

    public final AppNotification setContentIntent2(@Nullable PendingIntent value) {
        contentIntent = value;
        return this;
    }

    public final AppNotification setText(@Nullable CharSequence value) {
        text = value;
        return this;
    }

    public final AppNotification setTitle(@Nullable CharSequence value) {
        title = value;
        return this;
    }

    public final AppNotification setDeleteIntent2(@Nullable PendingIntent value) {
        deleteIntent = value;
        return this;
    }

    public final void setListener(@Nullable NotificationImageCallback value) {
        listenerRef = value != null ? new WeakReference<>(value) : null;
    }

    public final AppNotification setContentLines(@Nullable List<CharSequence> value) {
        contentLines = value;
        return this;
    }

    public final AppNotification setOngoing2(boolean value) {
        ongoing = value;
        return this;
    }

    public final AppNotification setSmallIcon2(int value) {
        smallIcon = value;
        return this;
    }

    protected void applyLights(@NonNull NotificationCompat.Builder builder) {
        // Lights are set per notification here; ChannelNotification overrides this with a no-op.
        builder.setLights(lightColor, lightOnMs, lightOffMs);
    }

    public void onBuild(@NonNull NotificationCompat.Builder builder) {
    }

    @NonNull
    protected final Context getContext() {
        return context;
    }

    public final int getNotificationId() {
        return notificationId;
    }

    protected final NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService("notification");
    }

    public boolean isReady() {
        return true;
    }

    public final AppNotification setImage(@Nullable FileNode value) {
        // Releases the old reference before taking one on the new node; passing null just drops
        // the current image.
        FileNode fileNode = imageRequest;
        if (fileNode != null) {
            fileNode.release();
        }
        imageRequest = value;
        if (value != null) {
            value.addRef();
        }
        return this;
    }
}
