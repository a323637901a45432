/*
 * Renders a contact's location marker into a bitmap. It inflates a white-themed layout off-screen
 * and fills in the name, location text, elapsed time and avatar. These values come from the chat
 * item when it is non-null, and otherwise from the saved place. It then measures, lays out and
 * draws the view onto an ARGB_8888 bitmap. A failed inflation or a missing child view returns null
 * instead of a bitmap, so callers must handle null.
 */
package com.seldezo.ui;

import androidx.annotation.Nullable;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ibnux.banten.R;

import app.channel.ChatEntry;
import app.chat.ChatProvider;
import app.chat.Log2;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.history2.SavedPlace;
import app.icons.SharedDispatch;
import app.icons.Icons;
import app.icons.IconTint;
import app.messages.ChatItem;
import app.profile2.ReferencedResource;
import app.core.ServerClock;

public final class ContactMapMarker {

    @Nullable
    public static Bitmap createMapMarker(
        Context context,
        boolean isContact,
        ChatEntry chatEntry,
        ChatItem recipient,
        SavedPlace session,
        ReferencedResource cachedAvatar) {
        // Wrapping the context in the White style gives the inflated views that theme whatever the
        // caller's own theme is.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(context, R.style.White));
        if (inflater == null) {
            return null;
        }
        View markerContainer;
        TextView name;
        TextView info;
        TextView recent;
        TextView data;
        ProfileImageView image;
        try {
            // Inflated with no parent, so the view is detached and gets its size only from the
            // measure pass further down.
            markerContainer = inflater.inflate(R.layout.contact_map, null);
            name = markerContainer.findViewById(R.id.name_text);
            info = markerContainer.findViewById(R.id.info_text);
            recent = markerContainer.findViewById(R.id.more);
            data = markerContainer.findViewById(R.id.data);
            image = markerContainer.findViewById(R.id.thumbnail);
        } catch (Throwable ex) {
            Log2.logException("Can't inflate a map marker", ex);
            return null;
        }
        // findViewById returns null for an id absent from the layout, and all five views are used
        // without further checks below, so any missing one aborts with null.
        if (image == null || name == null || info == null || recent == null || data == null) {
            Log2.logError("Can't inflate a map marker (the layout is corrupted)");
            return null;
        }

        // Contact name
        name.setText(ContactTileBinder.getContactName(chatEntry, isContact));

        // Address or emergency summary
        boolean emergency = recipient != null ? recipient.hasEmergencyId() : (session != null ? !ImageUtils.isEmpty(session.getEmergencyId()) : false);
        // Emergency entries put the location text into the data view and others into the recent
        // view. Only the chosen view is made visible here; the other keeps whatever visibility the
        // layout gave it.
        if (emergency) {
            data.setVisibility(View.VISIBLE);
            data.setText(getLocationText(recipient, session));
        } else {
            recent.setVisibility(View.VISIBLE);
            recent.setText(getLocationText(recipient, session));
        }

        // Timestamp
        long time = recipient != null ? recipient.getTime() : (session != null ? session.getTimeSentMs() : 0);
        // When neither a recipient nor a session is given, the time used is 0.
        info.setText(UiUtils.formatTimeDifference(time, ServerClock.getDeviceTime()));

        // Avatar
        image.setCircular(UiSettings.getInstance().useCircularAvatars());
        // A cached avatar takes precedence over any status icon. Otherwise a contact gets an icon
        // built from its status, and the own user gets one from the chat session state.
        if (cachedAvatar != null) {
            image.setOnlyTileIcon(cachedAvatar, null);
        } else {
            Icons.ThemedIcon icon = null;
            if (isContact) {
                // A null chatEntry is treated as status kind 0.
                int kind = chatEntry != null ? chatEntry.getStatus() : 0;
                icon = ContactTileBinder.createStatusIcon(chatEntry, kind, 3);
            } else {
                SessionManager chat = ChatProvider.getChat();
                // Own status icon: online states, busy, or offline for anything else
                switch (chat.hasState() ? chat.status2() : 0) {
                    // States 2, 4 and 5 share one look: premium users get the teal solo glyph,
                    // others the green online glyph. A session with no state is mapped to 0 and
                    // ends up offline.
                    case 2:
                    case 4:
                    case 5:
                        boolean solo = chat.isPremium();
                        IconTint tint = solo ? SharedDispatch.dispatch(IconTint.TEAL, 3) : SharedDispatch.dispatch(IconTint.GREEN, 3);
                        String glyph = solo ? "ic_status_user_solo" : "ic_status_user_online";
                        icon = new Icons.ThemedIcon(glyph, tint);
                        break;
                    case 3:
                        tint = SharedDispatch.dispatch(IconTint.ORANGE, 3);
                        icon = new Icons.ThemedIcon("ic_status_user_busy", tint);
                        break;
                    default:
                        tint = SharedDispatch.dispatch(IconTint.GREY, 3);
                        icon = new Icons.ThemedIcon("ic_status_user_offline", tint);
                        break;
                }
            }
            Icons.setDrawableForSize(image, icon.getName(), icon.getTheme(), ContactTileBinder.getStatusIconSize(false));
        }

        // Convert a view into a bitmap
        DisplayMetrics dm = SeldezoBaseApplication.getInstance().getDisplayMetrics();
        // The view may take at most three quarters of the screen in each direction. For example, a
        // 1080x1920 display gives limits of 810 and 1440 pixels, and the int cast drops any
        // fraction.
        int width = (int)(dm.widthPixels * 0.75);
        int height = (int)(dm.heightPixels * 0.75);
        markerContainer.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        // Layout must follow measure so that draw has bounds; the bitmap is then sized from the
        // same measured width and height.
        markerContainer.layout(0, 0, markerContainer.getMeasuredWidth(), markerContainer.getMeasuredHeight());
        markerContainer.buildDrawingCache();
        Bitmap result = Bitmap.createBitmap(
            markerContainer.getMeasuredWidth(), markerContainer.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        markerContainer.draw(canvas);
        // Detaching the bitmap from the canvas leaves the returned bitmap held only by the caller.
        canvas.setBitmap(null);
        return result;
    }

    /**
     * Uses the recipient's text if there is a recipient, else the saved place's subchannel name,
     * else empty. An empty result falls back to the localized send_location_default string.
     */
    private static String getLocationText(ChatItem recipient, SavedPlace session) {
        String name = recipient != null ? recipient.getText() :
            (session != null ? session.getSubchannelName() : "");
        if (ImageUtils.isEmpty(name)) {
            name = AppState.getLanguageManager().lookupString("send_location_default");
        }
        return name;
    }
}
