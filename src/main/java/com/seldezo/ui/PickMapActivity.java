/*
 * Shows a chooser of apps that can open a map location taken from a chat item or a saved place.
 * onCreate parses the contact and an optional recent item from JSON extras, then either resolves
 * the target contact and shows the chooser at once, or sets loading and hands a PickMapListener to
 * the message view. The static accessors let other classes in this package read and change this
 * state. showPickDialog copies the coordinates and a label, queries browsers and geo handlers, and
 * then shows a MapAppListAdapter dialog or falls back to the app's own location screens.
 */
package com.seldezo.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.ibnux.banten.R;

import app.channel.Channel2;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.ui.AppGlobals;
import app.history2.HistoryQueue;
import app.history2.SavedPlace;
import app.messages.ChatItem;
import app.contacts.model.ChannelUser;
import app.settings2.ConfigAccess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PickMapActivity extends SeldezoActivity {
   /**
    * Stays 0.0 until showPickDialog copies the coordinates from the saved place or the recent
    * item.
    */
   private double latitude = 0.0;
   private double longitude = 0.0;
   private String label = "";
   private Contact target;
   private Contact contact;
   /**
    * Set only through setMessage; when present it takes precedence over recent in showPickDialog.
    */
   private SavedPlace message;
   /**
    * Both query results are kept after building the chooser so containsBrowser and containsMap can
    * tell which list an entry came from.
    */
   private List<ResolveInfo> browserActivities;
   private List<ResolveInfo> mapActivities;
   private MenuDialogController chooserDialog;
   private ChatItem recent;
   private String historyId;
   /**
    * While true, resolveContact does nothing; it is set when a callback task is registered and
    * cleared only through clearLoading.
    */
   private boolean loading;
   private boolean allowDefaultFallback;

   /**
    * Needs message or recent to be set, otherwise the activity just finishes; resolveContact
    * should run first so the label uses the resolved target.
    */
   private void showPickDialog() {
      if (this.message != null) {
         this.latitude = this.message.getLatitude();
         this.longitude = this.message.getLongitude();
         this.label = ContactTileBinder.getContactName(this.target, this.message.isLive());
      } else {
         if (this.recent == null) {
            this.finish();
            return;
         }

         this.latitude = this.recent.getLatitude();
         this.longitude = this.recent.getLongitude();
         this.label = ContactTileBinder.getContactName(this.target, this.recent.isIncoming());
      }

      // Browsers are found by asking the package manager who handles a VIEW intent for a plain web
      // URL.
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.setData(Uri.parse("http://www.google.com"));
      this.browserActivities = SeldezoBaseApplication.getInstance().getPackageManager().queryIntentActivities(intent, 0);
      // The combined list is a new copy, so adding the map handlers does not change
      // browserActivities; browsers come first, and an app matching both intents appears once from
      // each list.
      List activities = new ArrayList<>(this.browserActivities);
      intent = new Intent("android.intent.action.VIEW");
      // Built only after latitude, longitude and label are set above, since the URI embeds all
      // three.
      Uri geo = this.buildGeoUri();
      intent.setData(geo);
      this.mapActivities = SeldezoBaseApplication.getInstance().getPackageManager().queryIntentActivities(intent, 0);
      activities.addAll(this.mapActivities);
      // The fallback runs only when no app matched and the extra allowed it; with the flag false
      // the chooser is still built, even from an empty list.
      if (activities.isEmpty() && this.allowDefaultFallback) {
         // No app can open the location; fall back to the built-in handling
         if (this.target != null) {
            if (this.message != null) {
               ConfigAccess config = AppState.getConfig();
               AppGlobals.getUiManager().showPlaceLocation(this, this.target, this.message);
            } else if (this.recent != null) {
               ConfigAccess config = AppState.getConfig();
               AppGlobals.getUiManager().showRecentLocation(this, this.recent);
            }
         }

         this.finish();
      } else {
         // Dismissing the previous chooser keeps repeated calls, such as through
         // refreshPickDialog, from stacking dialogs.
         MenuDialogController chooserDialog = this.chooserDialog;
         if (chooserDialog != null) {
            chooserDialog.dismiss();
         }

         this.chooserDialog = new MapAppListAdapter(this, activities);
         // createDialog may return null, in which case nothing is shown and the activity stays
         // open.
         Dialog dialog = this.chooserDialog.createDialog(this, null);
         if (dialog != null) {
            dialog.show();
         }

      }
   }

   private Uri buildGeoUri() {
      // Example: latitude -6.2, longitude 106.8 and label Ana give
      // geo:-6.2,106.8?q=-6.2,106.8(Ana)&z=15; the label is inserted as it is.
      return Uri.parse("geo:" + this.latitude + "," + this.longitude + "?q=" + this.latitude + "," + this.longitude + "(" + this.label + ")&z=" + 15);
   }

   /**
    * Does nothing while loading. For an incoming item in a Channel2 contact, the target is the
    * item's author, looked up by name or built as a PlaceholderContact. Otherwise it is the
    * store's copy of the contact, and in every case it falls back to contact itself.
    */
   private void resolveContact() {
      if (!this.loading) {
         boolean incoming = false;
         if (this.message != null) {
            incoming = this.message.isLive();
         } else if (this.recent != null) {
            incoming = this.recent.isIncoming();
         }

         Contact c;
         if (incoming && this.contact instanceof Channel2) {
            ChannelUser u = null;
            if (this.message != null) {
               u = this.message.getAuthor();
            } else if (this.recent != null) {
               u = this.recent.getAuthor();
            }

            c = null;
            if (u != null) {
               // Authors are matched by name only, so two channel users with the same name resolve
               // to the same stored user.
               c = PairCombiner.getStore().findUser(u.getName());
               if (c == null) {
                  c = new PlaceholderContact(u.getName());
                  c.setInList(false);
               }
            }
         } else {
            c = PairCombiner.getStore().find(this.contact);
         }

         // target is never left null once this runs, because contact is non-null by the time
         // onCreate calls it.
         this.target = c != null ? c : this.contact;
      }
   }

   @Override
   protected final void onCreate(Bundle savedInstanceState) {
      // The theme must be chosen before super.onCreate so that it applies to the window.
      this.setNightMode(AppState.getConfig().booleanEntryAlias().getValue());
      if (this.isNightMode()) {
         this.setTheme(R.style.Invisible_White);
      } else {
         this.setTheme(R.style.Invisible_Black);
      }

      super.onCreate(savedInstanceState);
      SeldezoBaseApplication.getInstance().ensureStarted();
      Intent intent = this.getIntent();
      // A missing or unparsable contact leaves contact null, and the activity then finishes
      // without doing anything else.
      String json = intent.getStringExtra("contact");
      if (json != null) {
         try {
            this.contact = Contact.fromJson(new JSONObject(json));
         } catch (JSONException ignored) {
         }
      }

      if (this.contact == null) {
         this.finish();
      } else {
         json = intent.getStringExtra("recent");
         this.historyId = intent.getStringExtra("historyId");
         // Defaults to true when the extra is absent.
         this.allowDefaultFallback = intent.getBooleanExtra("allowDefaultFallback", true);
         // An empty recent string is treated the same as a missing one.
         String recentJson = !ImageUtils.isEmpty(json) ? json : null;
         if (recentJson != null) {
            try {
               this.recent = ChatItem.fromJson(new JSONObject(recentJson));
            } catch (JSONException ex) {
            }
         }

         ChatItem recentObj = this.recent;
         if (recentObj != null) {
            // A parsed recent item's own history id overrides the historyId extra.
            this.historyId = recentObj.getHid();
         }

         // With an empty history id the dialog is built at once from the recent item, if any.
         if (!ImageUtils.isEmpty(this.historyId)) {
            Objects.requireNonNull(SeldezoBaseApplication.getInstance());
            HistoryQueue messageView = AppState.getClient().getMessageView();
            // Without a message view there is nothing to wait for, so the chooser is built
            // immediately from the recent item.
            if (messageView == null) {
               this.resolveContact();
               this.showPickDialog();
            } else {
               this.loading = true;
               messageView.addCallbackTask(this.historyId, new PickMapListener(this, messageView), SeldezoBaseApplication.getInstance());
            }
         } else {
            this.resolveContact();
            this.showPickDialog();
         }
      }
   }

   static Contact getContact(PickMapActivity activity) { return activity.contact; }
   static SavedPlace getMessage(PickMapActivity activity) { return activity.message; }
   static void setMessage(PickMapActivity activity, SavedPlace message) { activity.message = message; }
   static double getLatitude(PickMapActivity activity) { return activity.latitude; }
   static double getLongitude(PickMapActivity activity) { return activity.longitude; }
   static MenuDialogController getChooserDialog(PickMapActivity activity) { return activity.chooserDialog; }
   static void clearLoading(PickMapActivity activity) { activity.loading = false; }
   static void refreshPickDialog(PickMapActivity activity) { activity.showPickDialog(); }
   static Uri getGeoUri(PickMapActivity activity) { return activity.buildGeoUri(); }
   static void resolveContactFromActivity(PickMapActivity activity) { activity.resolveContact(); }

   /**
    * Linear search of the stored map handlers by ActivityInfo; returns false before showPickDialog
    * has run, while the list is still null.
    */
   static boolean containsMap(PickMapActivity activity, ActivityInfo info) {
      if (activity.mapActivities != null) {
         Iterator<ResolveInfo> iterator = activity.mapActivities.iterator();

         while (iterator.hasNext()) {
            ResolveInfo resolve = iterator.next();
            if (resolve.activityInfo.equals(info)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Same search over the browser handlers, with the same false result before the first query.
    */
   static boolean containsBrowser(PickMapActivity activity, ActivityInfo info) {
      if (activity.browserActivities != null) {
         Iterator<ResolveInfo> iterator = activity.browserActivities.iterator();

         while (iterator.hasNext()) {
            ResolveInfo resolve = iterator.next();
            if (resolve.activityInfo.equals(info)) {
               return true;
            }
         }
      }

      return false;
   }
}
