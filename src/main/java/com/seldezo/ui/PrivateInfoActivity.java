/*
 * Screen for viewing and editing the signed-in account's email and phone. onCreate binds the
 * views, keeps root hidden and calls loadInfo, which executes a UserInfoRequest. onLoadResult
 * fills the fields and fades root in, or schedules a retry. saveInfo validates the email and sends
 * an UpdateInfoTask only when a value changed, and onSaveResult reports the outcome. The
 * loadingInfo and savingInfo flags keep the two requests from overlapping, and setting root to
 * null in onDestroy turns late static callbacks into no-ops.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import app.chat.ActivityRunnable;
import app.chat.AppServices;
import app.chat.SessionManager;
import app.chat.SendWorker;
import app.chat.UpdateInfoTask;
import app.chat.UserInfoRequest;
import com.ibnux.banten.R;
import app.core2.AppState;
import app.core2.ImageUtils;
import events.Event;
import app.ui.AppGlobals;
import app.language.TextFormatter;
import app.core.StringUtils;

import java.util.Objects;

@SuppressLint({"Registered"})
public class PrivateInfoActivity extends SeldezoActivity {
   private View root;
   // Counts failed loads; reset only in onCreate, so it never goes back down after a success.
   private int loadRetries;
   private TextView emailLabel;
   private EditText emailValue;
   private TextView emailDetails;
   private TextView phoneLabel;
   private EditText phoneValue;
   private TextView phoneDetails;
   private TextView phoneVerified;
   private Button verifyButton;
   private TextView privacyText;
   private boolean loadingInfo;
   private boolean savingInfo;
   // Set from the server's verified flag or by onPhoneVerified; while false, isPhoneVerified
   // always returns false.
   private boolean phoneLoaded;
   // Null until the first successful load, after which onLoadResult stores a null value as an
   // empty string.
   private String savedEmail;
   private String savedPhone;

   // Keeps only the digits, e.g. +62 (812) 3-45 becomes 62812345.
   private String getPhoneDigits() {
      return this.phoneValue.getText().toString().replaceAll("[^\\d]", "");
   }

   private boolean isPhoneVerified() {
      // True only when the phone was reported verified and the digits now typed equal the saved
      // phone exactly.
      return !this.phoneLoaded ? false : this.savedPhone.equals(this.getPhoneDigits());
   }

   // Invalidating the menu makes onPrepareOptionsMenu run again, so the save item appears or
   // disappears with loadingInfo.
   private void refreshState() {
      this.showLoading(this.loadingInfo);
      this.supportInvalidateOptionsMenu();
   }

   @Override
   protected final void updateTexts() {
      TextFormatter languageManager = AppState.getLanguageManager();
      this.setTitle(languageManager.lookupString("private_info_title"));
      this.emailLabel.setText(languageManager.lookupString("signup_email_label"));
      this.emailDetails.setText(languageManager.lookupString("private_info_email_details"));
      this.phoneLabel.setText(languageManager.lookupString("signup_phone_label"));
      this.phoneDetails.setText(languageManager.lookupString("private_info_phone_details"));
      this.privacyText.setText(languageManager.lookupString("private_info_privacy"));
      this.isPhoneVerified();
      this.hidePhoneVerify();
      this.refreshState();
   }

   @Override
   @SuppressLint("InflateParams")
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      View content = this.getLayoutInflater().inflate(R.layout.activity_private_info, null);
      this.setContentView(content);
      this.root = this.findViewById(R.id.root);
      this.loadRetries = 0;
      View root = this.root;
      this.emailLabel = (TextView)root.findViewById(R.id.private_info_email_label);
      this.emailValue = (EditText)this.root.findViewById(R.id.private_info_email_value);
      this.emailDetails = (TextView)this.root.findViewById(R.id.private_info_email_details);
      this.phoneLabel = (TextView)this.root.findViewById(R.id.private_info_phone_label);
      this.phoneValue = (EditText)this.root.findViewById(R.id.private_info_phone_value);
      this.phoneDetails = (TextView)this.root.findViewById(R.id.private_info_phone_details);
      this.phoneVerified = (TextView)this.root.findViewById(R.id.private_info_phone_verified);
      this.verifyButton = (Button)this.findViewById(R.id.private_info_phone_verify);
      this.privacyText = (TextView)this.root.findViewById(R.id.private_info_privacy);
      // root stays hidden until a successful load makes it visible in onLoadResult.
      this.root.setVisibility(View.GONE);
      this.phoneValue.setOnEditorActionListener(new PrivateInfoEditorActionListener(this));
      this.phoneValue.addTextChangedListener(new TextWatcher() {
         // Acts only when the verified state and the button's visibility agree; the call hides
         // both verify views when verified and shows the verify button otherwise.
         public final void afterTextChanged(Editable s) {
            boolean verified = PrivateInfoActivity.checkPhoneVerified(PrivateInfoActivity.this);
            boolean visible = PrivateInfoActivity.getVerifyButton(PrivateInfoActivity.this).getVisibility() == View.VISIBLE;
            if (verified == visible) {
               PrivateInfoActivity.refreshPhoneVerify(PrivateInfoActivity.this, verified);
            }

         }

         public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         public final void onTextChanged(CharSequence s, int start, int before, int count) {
         }
      });
      this.verifyButton.setOnClickListener(new PrivateInfoClickListener(this));
      // Texts are set before loading starts, so the labels are in place when the fields are
      // filled.
      this.updateTexts();
      this.loadInfo();
   }

   // Nulling root is what the static callbacks check, so results arriving after destruction change
   // nothing.
   public final void onDestroy() {
      super.onDestroy();
      this.hideProgress();
      this.root = null;
      this.emailLabel = null;
      this.emailValue = null;
      this.emailDetails = null;
      this.phoneLabel = null;
      this.phoneValue = null;
      this.phoneDetails = null;
      this.phoneVerified = null;
      this.verifyButton = null;
      this.privacyText = null;
   }

   public final boolean onOptionsItemSelected(MenuItem item) {
      switch(item.getItemId()) {
      case R.id.menu_save:
         this.saveInfo();
         return true;
      case android.R.id.home:
         this.finish();
         KeyboardUtils.hideKeyboard(this);
         return true;
      default:
         return false;
      }
   }

   public final void onPause() {
      super.onPause();
      KeyboardUtils.hideKeyboard(this);
   }

   // Returns true without adding items; the save item is added in onPrepareOptionsMenu each time
   // the menu is invalidated.
   public final boolean onCreateOptionsMenu(@NonNull Menu menu) {
      return true;
   }

   public final boolean onPrepareOptionsMenu(@NonNull Menu menu) {
      // Clearing first keeps the save item from being added twice when the menu is rebuilt.
      menu.clear();
      if (!this.loadingInfo) {
         MenuItem menuItem = menu.add(0, R.id.menu_save, 0, AppState.
                 getLanguageManager().lookupString("menu_save"));
         menuItem.setShowAsAction(6);
         this.addAppBarButton(menuItem, true, "ic_save");
      }

      return true;
   }

   @Override
   public final void showItem(@NonNull Event event) {
      super.showItem(event);
      if (124 == event.getType()) {
         this.isPhoneVerified();
         this.hidePhoneVerify();
      }

   }

   @Override
   public final void onPhoneVerified(@NonNull String accountId) {
      // Marks the phone as verified and puts the saved number back in the field, so
      // isPhoneVerified compares equal values.
      this.phoneLoaded = true;
      this.phoneValue.setText(this.savedPhone);
      this.hidePhoneVerify();
   }

   public final void onResume() {
      super.onResume();
      AppServices.getLogger().trackScreen("/PrivateInfo", null);
   }

   // Returns early while a load or save is running. It finishes the activity when there is no
   // client, or when there is neither an account id nor a session; either of the two is enough to
   // go on.
   private void loadInfo() {
      if (!this.loadingInfo && !this.savingInfo) {
         SessionManager client = AppState.getClient();
         if (client == null) {
            AppGlobals.getLogSink().error("(PRIVATE INFO) App is not initialized", null);
            this.finish();
         } else {
            String accountId = client.getAccountId();
            if (ImageUtils.isEmpty(accountId) && !client.hasSession()) {
               this.finish();
               Svc.showToast(AppState.getLanguageManager().lookupString("error_not_signed_in"), null);
            } else {
               // loadingInfo is set before the request starts, so refreshState hides the save item
               // and blocks a second load.
               this.loadingInfo = true;
               this.refreshState();
               SendWorker req = new UserInfoRequest(client, accountId);
               req.execute(AppState.getUiRunner(), new DispatchRunnable(this, req, 1));
            }

         }
      }
   }

   // Returns early while a load or save is running, and does nothing when there is no client.
   private void saveInfo() {
      if (!this.loadingInfo && !this.savingInfo) {
         SessionManager client = AppState.getClient();
         if (client != null) {
            String accountId = client.getAccountId();
            if (ImageUtils.isEmpty(accountId) && !client.hasSession()) {
               this.showToastText(AppState.getLanguageManager().lookupString("error_not_signed_in"));
            } else {
               String email = this.emailValue.getText().toString();
               // On an invalid email nothing is sent; the text is selected and focused so the user
               // can retype it.
               if (!StringUtils.isEmailAddress(email)) {
                  this.showToastText(AppState.getLanguageManager().lookupString("error_invalid_email"));
                  this.emailValue.selectAll();
                  this.emailValue.requestFocus();
               } else {
                  KeyboardUtils.hideKeyboard(this);
                  String phone = this.getPhoneDigits();
                  // Saved values are compared with null treated as empty. E.g. saved 62812 and
                  // typed 62 812 give equal digits, so with the same email the activity just
                  // finishes without a request.
                  String saved = this.savedEmail == null ? "" : this.savedEmail;
                  String savedPhone = this.savedPhone == null ? "" : this.savedPhone;
                  if (!saved.equals(email == null ? "" : email)
                          || !savedPhone.equals(phone == null ? "" : phone)) {
                     // savingInfo blocks further saves and loads until onSaveResult clears it.
                     this.savingInfo = true;
                     this.showProgress(AppState.getLanguageManager().lookupString("private_info_saving"));
                     SendWorker req = new UpdateInfoTask(client, email, phone);
                     req.execute(AppState.getUiRunner(), new DeferredUiTask(this, req, 1));
                  } else {
                     this.finish();
                  }
               }
            }
         }
      }
   }

   // Also drops any pending phone-verify request on the client, then hides both the verified label
   // and the verify button.
   private void hidePhoneVerify() {
      SessionManager client = AppState.getClient();
      if (client != null) {
         client.clearPhoneVerifyRequest();
      }

      this.phoneVerified.setVisibility(View.GONE);
      this.verifyButton.setVisibility(View.GONE);
   }

   static Button getVerifyButton(PrivateInfoActivity activity) { return activity.verifyButton; }
   static boolean checkPhoneVerified(PrivateInfoActivity activity) { return activity.isPhoneVerified(); }
   // true hides both verify views; false only shows the button and leaves the verified label as it
   // is.
   static void refreshPhoneVerify(PrivateInfoActivity activity, boolean hide) {
      if (hide) {
         activity.hidePhoneVerify();
      } else {
         activity.verifyButton.setVisibility(View.VISIBLE);
      }
   }

   // Only action id 6 triggers a save and is reported handled; other actions return false so
   // default editor handling runs.
   public static boolean onEditorAction(PrivateInfoActivity activity, int actionId) {
      Objects.requireNonNull(activity);
      boolean handled;
      if (actionId == 6) {
         activity.saveInfo();
         handled = true;
      } else {
         handled = false;
      }

      return handled;
   }

   public static void onVerifyClick(PrivateInfoActivity activity) {
      if (!activity.isPhoneVerified()) {
         SeldezoBaseApplication application = SeldezoBaseApplication.getInstance();
         activity.getPhoneDigits();
         Objects.requireNonNull(application);
      }

   }

   // Ignored after onDestroy. On success it finishes with a toast; on failure it only toasts, so
   // the user can edit and save again.
   public static void onSaveResult(PrivateInfoActivity activity, UpdateInfoTask r) {
      if (activity.root != null) {
         activity.savingInfo = false;
         activity.hideProgress();
         if (r.isSuccessful()) {
            activity.finish();
            Svc.showToast(AppState.getLanguageManager().lookupString("private_info_saved"), null);
         } else {
            Svc.showToast(AppState.getLanguageManager().lookupString("private_info_save_error"), null);
         }
      }

   }

   // Clears loadingInfo first, because loadInfo returns early while it is set.
   public static void onReloadRequested(PrivateInfoActivity activity) {
      if (activity.root != null) {
         activity.loadingInfo = false;
         activity.loadInfo();
      }

   }

   public static void onLoadResult(PrivateInfoActivity activity, UserInfoRequest r) {
      // Cleared before the root check, so the flag is reset even when the result arrives after
      // destruction.
      activity.loadingInfo = false;
      if (activity.root != null) {
         if (r.isLoaded()) {
            String email = r.getEmail();
            activity.savedEmail = email == null ? "" : email;
            String phone = r.getPhone();
            activity.savedPhone = phone != null ? phone : "";
            activity.phoneLoaded = r.isPhoneVerified();
            activity.emailValue.setText(activity.savedEmail);
            activity.phoneValue.setText(activity.savedPhone);
            // Selecting the loaded text lets typing replace it instead of appending.
            activity.emailValue.selectAll();
            activity.phoneValue.selectAll();
            activity.hidePhoneVerify();
            Animation animation = null;
            // The fade is used only while resumed; if loading the animation throws, it stays null
            // and root appears without animation.
            if (activity.isResumed()) {
               try {
                  animation = AnimationUtils.loadAnimation(activity, R.anim.ani_in_fade);
               } catch (Throwable ignored) {
               }
            }

            activity.root.setAnimation(animation);
            activity.root.setVisibility(View.VISIBLE);
            activity.emailValue.requestFocus();
            KeyboardUtils.showKeyboard(activity.emailValue);
            activity.refreshState();
         } else if (activity.loadRetries < 3) {
            activity.loadRetries++;
            AppState.getUiRunner().postDelayed(new ActivityRunnable(activity, 1), 1000);
         } else {
            Svc.showToast(AppState.getLanguageManager().lookupString("private_info_load_error"), null);
            activity.finish();
         }
      }

   }
}
