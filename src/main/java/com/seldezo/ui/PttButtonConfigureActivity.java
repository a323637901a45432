/*
 * Shows and edits the settings of one push-to-talk button, looked up in the button store by the id
 * in the launching intent. onCreate binds the views and attaches listeners that write each change
 * straight back through the store or the shared config. refreshUi rebuilds the visible controls
 * for the button's origin type, and runs on load, on resume, on four event types and on Bluetooth
 * LE updates for this button. Choosing a contact goes through onContactSelected, which opens a
 * picker, and onActivityResult, which stores the pick in the slot recorded beforehand in
 * selectedContactIndex.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.account.Account2;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.bluetooth.BluetoothController;
import app.bluetooth.TextListener;
import app.buttons.ButtonBinding;
import app.buttons.ButtonHandler;
import app.buttons.ButtonOrigin;
import app.buttons.HandlerHolder;
import app.buttons.Prioritized;
import app.buttons.StatusButton;
import app.buttons.TalkMode;
import app.buttons.UserButton;
import app.chat.AppServices;
import app.chat.ChatProvider;
import app.chat.ContactBase;
import app.chat.ControllerApi;
import app.chat.SessionManager;
import com.ibnux.banten.R;
import com.seldezo.sdk.Activity;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.channel.Channel2;
import contacts.ContactList;
import app.buttons2.BluetoothButton;
import app.buttons2.BluetoothLeButton;
import app.buttons2.EmergencyButton;
import app.buttons2.HardwareButton;
import app.buttons2.HeadsetButton;
import app.buttons2.VoxButton;
import emergency.EmergencyManager;
import events.Event;
import app.util2.StringUtils;
import app.language.TextFormatter;
import app.ui.AppGlobals;
import app.contacts.model.Contact;
import app.settings2.ConfigAccess;
import app.statebroadcast.ContactsTab;

import java.text.NumberFormat;
import java.util.Objects;

/**
 * Registered as a TextListener with the Bluetooth controller from onResume to onPause, so onText
 * arrives only while the screen is in the foreground.
 */
public class PttButtonConfigureActivity extends SeldezoActivity implements TextListener {
    /**
     * Intent extra naming the button to edit; onCreate resolves it with findButtonById.
     */
    private static final String BUTTON_ID = "buttonId";
    /**
     * Bundle key that carries selectedContactIndex across recreation, so a picker result that
     * arrives after the activity is rebuilt still lands in the right slot.
     */
    private static final String CONTACT_INDEX = "contactIndex";
    private Spinner activationTimeSpinner;
    private TextView activationTimeTextView;
    private TextView backgroundBatteryLevelTextView;
    private CheckBox backgroundRemoteControlCheckBox;
    private TextView backgroundRssiTextView;
    private TextView backgroundTypeTextView;
    /**
     * The button being edited. refreshUi may replace it with an EmergencyButton wrapper or unwrap
     * it back to its original, so later writes go to whichever object is current.
     */
    private ContactBase button;
    /**
     * Store that every edit is pushed to with setButton; refreshUi reads it again from AppState on
     * each run.
     */
    private ControllerApi buttonStore;
    private RadioButton buttonType1;
    private RadioButton buttonType2;
    private RadioGroup buttonTypeOptions;
    private CheckBox customProfileCheckBox;
    private CheckBox keepEnabledCheckBox;
    private Spinner deactivationTimeSpinner;
    private TextView deactivationTimeTextView;
    private Button deleteButton;
    private TextView externalTypeTextView;
    private TextView internalContactTextView;
    private TextView internalContactTextView2;
    private TextView internalContactTextView3;
    private Spinner internalKeyActionSpinner;
    private Spinner internalKeyContactSpinner;
    private TextView internalKeyLockedTextView;
    private Spinner internalKeyRoutingSpinner;
    private TextView internalKeyLockedTextView2;
    private TextView internalKeyLockedTextView3;
    private Spinner internalKeyRoutingSpinner3;
    private TextView internalKeyTextView;
    /**
     * Shared settings; the VOX sliders and time spinners read and write here rather than on the
     * button.
     */
    private ConfigAccess config;
    private SeekBar sensitivitySeekBar;
    private TextView sensitivityTextView;
    private TextView sensitivityValueTextView;
    private SeekBar voiceTailoringSeekBar;
    private TextView voiceTailoringTextView;
    private TextView voiceTailoringValueTextView;
    /**
     * Contact slot (0, 1 or 2) whose spinner last reported a selection. It is -1 until then, and
     * onActivityResult ignores results while it is negative.
     */
    private int selectedContactIndex = -1;
    /**
     * Tab name last reported by the picker; reused as the opening tab the next time the picker
     * starts.
     */
    private String selectedTab;
    /**
     * Id of the signed-in user, passed to resolveAccount to read this user's contact for each
     * slot.
     */
    private String accountId;

    /**
     * Maps seek bar positions 0 to 3 to language keys; any other level looks up an empty key.
     * Example: progress 2 shows the text for vox_sensitivity_high.
     */
    private void updateSensitivityLabel(int level) {
        String key;
        switch (level) {
            case 0:
                key = "vox_sensitivity_low";
                break;
            case 1:
                key = "vox_sensitivity_moderate";
                break;
            case 2:
                key = "vox_sensitivity_high";
                break;
            case 3:
                key = "vox_sensitivity_extreme";
                break;
            default:
                key = "";
                break;
        }
        this.sensitivityValueTextView.setText(AppState.getLanguageManager().getString(key));
    }

    /**
     * Same mapping as updateSensitivityLabel, for the voice tailoring slider: progress 0 shows
     * vox_voice_tailoring_low and 3 shows vox_voice_tailoring_extreme.
     */
    private void updateVoiceTailoringLabel(int level) {
        String key;
        switch (level) {
            case 0:
                key = "vox_voice_tailoring_low";
                break;
            case 1:
                key = "vox_voice_tailoring_moderate";
                break;
            case 2:
                key = "vox_voice_tailoring_high";
                break;
            case 3:
                key = "vox_voice_tailoring_extreme";
                break;
            default:
                key = "";
                break;
        }
        this.voiceTailoringValueTextView.setText(AppState.getLanguageManager().getString(key));
    }

    /**
     * Gives a tab the name the picker expects. Only the first three ordinals have names; any other
     * returns null, and onContactSelected skips null names when it builds the tab list.
     */
    private static String tabName(ContactsTab contactsTab) {
        int ordinal = contactsTab.ordinal();
        if (ordinal == 0) {
            return "RECENTS";
        }
        if (ordinal == 1) {
            return "USERS";
        }
        if (ordinal != 2) {
            return null;
        }
        return "CHANNELS";
    }

    @Override
    protected final void onLoaded() {
        refreshUi();
        updateTitle();
    }

    @Override
    public final void onText(@NonNull String text) {
        ContactBase pttButton = this.button;
        if (pttButton == null) {
            return;
        }
        if (pttButton.getType() == ButtonOrigin.BluetoothLe && text.equals(this.button.getId())) {
            refreshUi();
        }
    }

    @Override
    public final void showItem(@NonNull Event event) {
        // Every event is passed to the superclass first; only the four listed types also rebuild
        // the controls.
        super.showItem(event);
        int type = event.getType();
        if (type == 7 || type == 72 || type == 100 || type == 118) {
            refreshUi();
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent == null) {
            return;
        }
        this.selectedTab = intent.getStringExtra("TAB");
        // A contact is stored only for request code 0, the code onContactSelected uses, for
        // RESULT_OK (-1), and only after a slot has been recorded.
        if (this.selectedContactIndex < 0 || requestCode != 0 || resultCode != -1) {
            return;
        }
        String contactName = intent.getStringExtra("CONTACT_NAME");
        int contactType = intent.getIntExtra("CONTACT_TYPE", 0);
        // An empty name, or a name and type pair missing from the contact list, ends here without
        // changing the button.
        if (ImageUtils.isEmpty(contactName)) {
            return;
        }
        // Throws at once if the application instance is missing, before the client is used.
        Objects.requireNonNull(SeldezoBaseApplication.getInstance());
        Contact contact = ClientHolder.getClient().getContactList().getContactByNameAndType(contactName, contactType);
        if (contact == null) {
            return;
        }
        ContactBase pttButton = this.button;
        int contactIndex = this.selectedContactIndex;
        Objects.requireNonNull(SeldezoBaseApplication.getInstance());
        // Stores the contact for the recorded slot under the current user's id, then persists the
        // whole button.
        pttButton.putButtonContact(contactIndex, ClientHolder.getClient().getCurrentUser().getId(), contact.getId());
        this.buttonStore.setButton(this.button);
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        // The config is read before inflation so that it is available to every later step.
        super.onCreate(bundle);
        this.config = AppState.getConfig();
        // A failed layout inflation is logged and the screen closed instead of crashing.
        try {
            setContentView(R.layout.activity_ptt_button_configure);
        } catch (Throwable th) {
            AppGlobals.getLogSink().error("Can't start ptt button configure activity", th);
            finish();
            return;
        }
        this.internalKeyTextView = (TextView) findViewById(R.id.configureModeTitle);
        this.internalKeyActionSpinner = (Spinner) findViewById(R.id.configureModeSpinner);
        this.backgroundTypeTextView = (TextView) findViewById(R.id.buttonTypeTitle);
        this.externalTypeTextView = (TextView) findViewById(R.id.buttonConnectionTextView);
        this.backgroundRssiTextView = (TextView) findViewById(R.id.buttonRSSITextView);
        this.backgroundBatteryLevelTextView = (TextView) findViewById(R.id.buttonBatteryLevelTextView);
        this.internalContactTextView = (TextView) findViewById(R.id.contactTextView);
        this.internalContactTextView2 = (TextView) findViewById(R.id.contactTextView2);
        this.internalContactTextView3 = (TextView) findViewById(R.id.contactTextView3);
        this.internalKeyContactSpinner = (Spinner) findViewById(R.id.buttonContactSpinner);
        this.internalKeyLockedTextView = (TextView) findViewById(R.id.contactLockedTextView);
        this.internalKeyRoutingSpinner = (Spinner) findViewById(R.id.buttonContactSpinner2);
        this.internalKeyLockedTextView2 = (TextView) findViewById(R.id.contactLockedTextView2);
        this.internalKeyRoutingSpinner3 = (Spinner) findViewById(R.id.buttonContactSpinner3);
        this.internalKeyLockedTextView3 = (TextView) findViewById(R.id.contactLockedTextView3);
        this.backgroundRemoteControlCheckBox = (CheckBox) findViewById(R.id.backgroundRemoteControlCheckBox);
        this.customProfileCheckBox = (CheckBox) findViewById(R.id.showCheckBox);
        this.sensitivityTextView = (TextView) findViewById(R.id.sensitivityTextView);
        this.sensitivityValueTextView = (TextView) findViewById(R.id.sensitivityValueTextView);
        this.sensitivitySeekBar = (SeekBar) findViewById(R.id.sensitivitySeekBar);
        this.voiceTailoringTextView = (TextView) findViewById(R.id.voiceTailoringTextView);
        this.voiceTailoringValueTextView = (TextView) findViewById(R.id.voiceTailoringValueTextView);
        this.voiceTailoringSeekBar = (SeekBar) findViewById(R.id.voiceTailoringSeekBar);
        this.activationTimeTextView = (TextView) findViewById(R.id.activationTimeTextView);
        this.activationTimeSpinner = (Spinner) findViewById(R.id.activationTimeSpinner);
        this.deactivationTimeTextView = (TextView) findViewById(R.id.deactivationTimeTextView);
        this.deactivationTimeSpinner = (Spinner) findViewById(R.id.deactivationTimeSpinner);
        this.deleteButton = (Button) findViewById(R.id.buttonDelete);
        this.buttonTypeOptions = (RadioGroup) findViewById(R.id.buttonTypeOptions);
        this.buttonType1 = (RadioButton) findViewById(R.id.buttonType1);
        this.buttonType2 = (RadioButton) findViewById(R.id.buttonType2);
        // Each control listed here must exist, or the code falls through to the log and finish at
        // the bottom of the method. The success path returns early.
        if (this.internalKeyTextView != null && this.internalKeyActionSpinner != null && this.backgroundTypeTextView != null && this.externalTypeTextView != null && this.backgroundRssiTextView != null && this.backgroundBatteryLevelTextView != null && this.internalContactTextView != null && this.internalContactTextView2 != null && this.internalKeyContactSpinner != null && this.internalKeyRoutingSpinner != null && this.backgroundRemoteControlCheckBox != null && this.customProfileCheckBox != null && this.sensitivityTextView != null && this.sensitivityValueTextView != null && this.sensitivitySeekBar != null && this.voiceTailoringTextView != null && this.voiceTailoringValueTextView != null && this.voiceTailoringSeekBar != null && this.activationTimeTextView != null && this.activationTimeSpinner != null && this.deactivationTimeTextView != null && this.deactivationTimeSpinner != null && this.deleteButton != null) {
            Intent intent = getIntent();
            if (intent == null) {
                AppGlobals.getLogSink().error("Can't start ptt button configure activity #1", null);
                finish();
                return;
            }
            // Restores the slot chosen before recreation, so a pending picker result is applied to
            // it.
            if (bundle != null) {
                this.selectedContactIndex = bundle.getInt(CONTACT_INDEX, this.selectedContactIndex);
            }
            SessionManager sessionManager = AppState.getClient();
            // Without a session the app is still starting, so neither the user nor the button can
            // be resolved and the screen closes.
            if (sessionManager == null) {
                AppGlobals.getLogSink().error("Can't start ptt button configure activity: app is still starting", null);
                finish();
                return;
            }
            this.buttonStore = AppState.getPttButtons();
            // The current user is cast to Account2 to read its id; refreshUi later reads the same
            // id without the cast.
            this.accountId = ((Account2) sessionManager.getCurrentUser()).getId();
            // A missing or unknown id leaves the button null, which ends the activity.
            ContactBase pttButton = this.buttonStore.findButtonById(intent.getStringExtra(BUTTON_ID));
            this.button = pttButton;
            if (pttButton == null) {
                AppGlobals.getLogSink().error("Can't start ptt button configure activity #2", null);
                finish();
                return;
            }
            this.internalKeyActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onNothingSelected(AdapterView<?> adapterView) {
                }

                @Override
                public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // The action spinner has no entry for TalkMode.SPECIAL, so the position equal
                    // to its code is moved up to the next code before conversion.
                    if (position == TalkMode.SPECIAL.getCode()) {
                        position++;
                    }
                    // Writes only when the mode actually differs, so the selection reported after
                    // refreshUi rebuilds the adapter does not rewrite the store.
                    if (PttButtonConfigureActivity.this.button.getMode().getCode() != position) {
                        PttButtonConfigureActivity.this.button.setMode(TalkMode.fromCode(position));
                        PttButtonConfigureActivity.this.buttonStore.setButton(PttButtonConfigureActivity.this.button);
                    }
                }
            });
            this.internalKeyContactSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onNothingSelected(AdapterView<?> adapterView) {
                }

                @Override
                public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Each contact spinner forwards its own slot index (0, 1 or 2 for the three
                    // spinners), so onContactSelected knows which contact to clear or pick.
                    PttButtonConfigureActivity.onContactSelected(PttButtonConfigureActivity.this, PttButtonConfigureActivity.this.internalKeyContactSpinner, position, 0);
                }
            });
            this.internalKeyRoutingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onNothingSelected(AdapterView<?> adapterView) {
                }

                @Override
                public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    PttButtonConfigureActivity.onContactSelected(PttButtonConfigureActivity.this, PttButtonConfigureActivity.this.internalKeyRoutingSpinner, position, 1);
                }
            });
            this.internalKeyRoutingSpinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onNothingSelected(AdapterView<?> adapterView) {
                }

                @Override
                public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    PttButtonConfigureActivity.onContactSelected(PttButtonConfigureActivity.this, PttButtonConfigureActivity.this.internalKeyRoutingSpinner3, position, 2);
                }
            });
            // The checkbox listeners are attached once here, so the setChecked calls in refreshUi
            // also pass through them when they change a box.
            this.backgroundRemoteControlCheckBox.setOnCheckedChangeListener(new ToggleListener(this, 1));
            this.customProfileCheckBox.setOnCheckedChangeListener(new ToggleCheckedListener(this, 1));
            this.keepEnabledCheckBox = (CheckBox) findViewById(R.id.keepEnabledCheckBox);
            this.keepEnabledCheckBox.setOnCheckedChangeListener(new ProfileOrPttCheckListener(this, 1));
            ConfigAccess configAccess = this.config;
            // Four positions, 0 to 3, matching the four sensitivity labels.
            this.sensitivitySeekBar.setMax(3);
            this.sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every move, whether from the user or from setProgress, updates the label and
                    // writes voxSensitivity to the shared config, not to the button.
                    PttButtonConfigureActivity.this.updateSensitivityLabel(progress);
                    configAccess.putInt("voxSensitivity", progress);
                }
            });
            int sensitivity = configAccess.getInt("voxSensitivity");
            // The listener is attached before setProgress. setProgress notifies it only when the
            // value changes from the current position, so the label is also set directly to cover
            // a stored value of 0.
            this.sensitivitySeekBar.setProgress(sensitivity);
            updateSensitivityLabel(sensitivity);
            // Same four-step scale as sensitivity, stored under voxVoiceTailoring.
            this.voiceTailoringSeekBar.setMax(3);
            this.voiceTailoringSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    PttButtonConfigureActivity.this.updateVoiceTailoringLabel(progress);
                    configAccess.putInt("voxVoiceTailoring", progress);
                }
            });
            int voiceTailoring = configAccess.getInt("voxVoiceTailoring");
            this.voiceTailoringSeekBar.setProgress(voiceTailoring);
            updateVoiceTailoringLabel(voiceTailoring);
            // The time spinners store their position times 100 as milliseconds; refreshUi divides
            // by 100 to select the matching item.
            this.activationTimeSpinner.setOnItemSelectedListener(new VoxActivationTimeListener(configAccess));
            this.deactivationTimeSpinner.setOnItemSelectedListener(new VoxDeactivationTimeListener(configAccess));
            return;
        }
        // Reached only when a control from the check above is missing.
        AppGlobals.getLogSink().error("Can't start ptt button configure activity (can't find a control)", null);
        finish();
    }

    @Override
    public final void onDestroy() {
        // Hands the activity to UiUtils.clearActivityViews after the superclass teardown.
        super.onDestroy();
        UiUtils.clearActivityViews(this);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the toolbar home item is handled, and it just closes the screen. Other items return
        // false and get the default handling.
        if (menuItem.getItemId() != android.R.id.home) {
            return false;
        }
        finish();
        return true;
    }

    @Override
    public final void onPause() {
        // Unregisters from the Bluetooth controller, pairing the registration in onResume. A
        // missing controller is skipped in both places.
        super.onPause();
        BluetoothController bluetoothController = AppState.getConnection();
        if (bluetoothController != null) {
            bluetoothController.removeListener(this);
        }
    }

    @Override
    protected final void onRestoreInstanceState(@NonNull Bundle bundle) {
        // Restores the contact slot index the same way onCreate does, keeping the current value
        // when the key is absent.
        super.onRestoreInstanceState(bundle);
        if (bundle != null) {
            this.selectedContactIndex = bundle.getInt(CONTACT_INDEX, this.selectedContactIndex);
        }
    }

    @Override
    public final void onResume() {
        // Reports the screen, registers for Bluetooth text updates and rebuilds the controls,
        // since the button state may have changed while the screen was paused.
        super.onResume();
        AppServices.getLogger().trackScreen("/Settings/PTTButtonConfigure", null);
        BluetoothController bluetoothController = AppState.getConnection();
        if (bluetoothController != null) {
            bluetoothController.addListener(this);
        }
        refreshUi();
    }

    @Override
    protected final void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the slot index so a picker result can be routed after the activity is recreated.
        bundle.putInt(CONTACT_INDEX, this.selectedContactIndex);
    }

    private void refreshUi() {
        // Rebuilds every control from the current button and does nothing until both a button and
        // a session exist. It swaps between the plain and the emergency-wrapped button, sets the
        // common texts, delete visibility and contact slots, then configures type-specific
        // controls by the ordinal of the button's ButtonOrigin. Ordinals without a case keep only
        // the common setup.
        if (this.button == null) {
            return;
        }
        SessionManager sessionManager = AppState.getClient();
        if (sessionManager == null) {
            return;
        }
        Contact emergencyContact = sessionManager.getEmergencyManager().getContact();
        // A non-null emergency contact is cast to Channel2, so the emergency manager's contact
        // must be a channel here.
        Channel2 channel2 = (Channel2) (emergencyContact == null ? null : emergencyContact);
        boolean hasEmergencyChannel = channel2 != null;
        // While an emergency channel is set the button is wrapped, otherwise the original button is restored
        if (hasEmergencyChannel && !(this.button instanceof EmergencyButton)) {
            // The handler goes to the wrapper only for a Prioritized button whose priority the
            // current handler reports as handled; otherwise null is passed.
            ButtonHandler buttonHandler = null;
            if (this.button instanceof Prioritized) {
                ButtonHandler candidate = HandlerHolder.getHandler();
                if (candidate != null && candidate.isKeyHandled(((Prioritized) this.button).getPriority())) {
                    buttonHandler = candidate;
                }
            }
            EmergencyButton emergencyButton = EmergencyButton.FACTORY.wrap(this.button, channel2, buttonHandler);
            // If wrap returns null, the unwrapped button stays in use.
            if (emergencyButton != null) {
                this.button = emergencyButton;
            }
        }
        if (!hasEmergencyChannel && (this.button instanceof EmergencyButton)) {
            // Once the emergency channel is gone, the wrapper is replaced by its original, so
            // edits go to the plain button again.
            this.button = ((EmergencyButton) this.button).getOriginal();
        }
        updateTitle();
        // The store and user id are read again on each refresh, because the session or user can
        // change while the screen is open.
        this.buttonStore = AppState.getPttButtons();
        this.accountId = sessionManager.getCurrentUser().getId();
        TextFormatter textFormatter = AppState.getLanguageManager();
        this.deleteButton.setText(textFormatter.getString("menu_button_delete"));
        this.backgroundRemoteControlCheckBox.setText(textFormatter.getString("advanced_background_remote_control_enable"));
        // Delete appears only for editable buttons; its click listener is attached again on every
        // refresh.
        if (this.button.isEditable()) {
            this.deleteButton.setVisibility(View.VISIBLE);
            this.deleteButton.setOnClickListener(new ClickDispatcher4(this, 1));
        } else {
            this.deleteButton.setVisibility(View.GONE);
        }
        // Contact slots show only when the button supports them and a sign-in is complete or in
        // progress. The slot count is getLevel: level 3 shows all three spinners and titles, level
        // 1 only the first.
        boolean showContacts = this.button.supportsButtons() && (sessionManager.isSignedIn() || sessionManager.isSigningIn());
        int contactCount;
        if (showContacts) {
            contactCount = this.button.getLevel();
        } else {
            contactCount = 0;
        }
        this.internalContactTextView.setVisibility(showContacts ? View.VISIBLE : View.GONE);
        this.internalKeyContactSpinner.setVisibility(showContacts ? View.VISIBLE : View.GONE);
        this.internalKeyRoutingSpinner.setVisibility(contactCount > 1 ? View.VISIBLE : View.GONE);
        this.internalContactTextView2.setVisibility(contactCount > 1 ? View.VISIBLE : View.GONE);
        this.internalKeyRoutingSpinner3.setVisibility(contactCount > 2 ? View.VISIBLE : View.GONE);
        this.internalContactTextView3.setVisibility(contactCount > 2 ? View.VISIBLE : View.GONE);
        // Level 2 titles the slots primary and secondary, level 3 first, second and SOS. Any other
        // level with contacts shown uses the single contact title.
        if (contactCount == 2) {
            this.internalContactTextView.setText(textFormatter.getString("advanced_button_primary_contact_title"));
            this.internalContactTextView2.setText(textFormatter.getString("advanced_button_secondary_contact_title"));
        } else if (contactCount == 3) {
            this.internalContactTextView.setText(textFormatter.getString("advanced_button_first_contact_title"));
            this.internalContactTextView2.setText(textFormatter.getString("advanced_button_second_contact_title"));
            this.internalContactTextView3.setText(textFormatter.getString("advanced_button_sos_contact_title"));
        } else if (showContacts) {
            this.internalContactTextView.setText(textFormatter.getString("advanced_button_contact_title"));
        }
        // The type choice and the locked text start hidden (8 is View.GONE, 0 is View.VISIBLE).
        // Only some cases below show them again.
        this.buttonTypeOptions.setVisibility(8);
        this.internalKeyLockedTextView.setVisibility(8);
        switch (this.button.getType().ordinal()) {
            // Ordinal 0 shows only the action type, under the screen-key title, and sets up no
            // contact spinner in this case.
            case 0: {
                TextFormatter formatter = AppState.getLanguageManager();
                this.internalKeyTextView.setText(formatter.getString("advanced_screen_key_action_type"));
                setupActionSpinner(this.internalKeyActionSpinner, this.button.getMode().getCode());
                this.backgroundTypeTextView.setVisibility(8);
                this.externalTypeTextView.setVisibility(8);
                this.backgroundBatteryLevelTextView.setVisibility(8);
                this.backgroundRssiTextView.setVisibility(8);
                this.backgroundRemoteControlCheckBox.setVisibility(8);
                break;
            }
            // Ordinal 6 shows the emergency channel as locked text in place of the first contact
            // spinner. It adds the configured hardware press duration, formatted as a trigger
            // delay.
            case 6: {
                if (this.config == null) {
                    break;
                }
                Objects.requireNonNull(SeldezoBaseApplication.getInstance());
                Contact lockedContact = ClientHolder.getClient().getEmergencyManager().getContact();
                Channel2 channel = (Channel2) (lockedContact != null ? lockedContact : null);
                // Without a config or an emergency channel the case stops early and keeps the
                // common setup.
                if (channel == null) {
                    break;
                }
                TextFormatter formatter = AppState.getLanguageManager();
                this.internalKeyLockedTextView.setVisibility(0);
                this.internalKeyContactSpinner.setVisibility(8);
                this.internalKeyLockedTextView.setText(ContactTileBinder.getDisplayName(channel, null));
                this.backgroundRemoteControlCheckBox.setVisibility(8);
                this.internalKeyTextView.setVisibility(8);
                this.internalKeyActionSpinner.setVisibility(8);
                this.backgroundTypeTextView.setVisibility(0);
                this.backgroundTypeTextView.setText(formatter.getString("advanced_key_trigger_delay"));
                this.externalTypeTextView.setVisibility(0);
                this.externalTypeTextView.setText(formatter.formatDuration(this.config.emergencyButtonHardwarePressDurationEntry().getValue().intValue()));
                this.backgroundBatteryLevelTextView.setVisibility(8);
                this.backgroundRssiTextView.setVisibility(8);
                break;
            }
            // Ordinal 7 shows the action spinner, two contact slots and the background box. A
            // button that is not a HardwareButton gets key code -1, which hides the key code row.
            case 7: {
                TextFormatter formatter = AppState.getLanguageManager();
                int keyCode;
                if (this.button instanceof HardwareButton) {
                    keyCode = ((HardwareButton) this.button).getKeyCode();
                } else {
                    keyCode = -1;
                }
                this.internalKeyTextView.setText(formatter.getString("advanced_key_action_type"));
                setupActionSpinner(this.internalKeyActionSpinner, this.button.getMode().getCode());
                setupContactSpinner(this.internalKeyContactSpinner, this.button.resolveAccount(0, this.accountId), null, null);
                setupContactSpinner(this.internalKeyRoutingSpinner, this.button.resolveAccount(1, this.accountId), null, null);
                this.backgroundRemoteControlCheckBox.setChecked(this.button.isHandleInBackground());
                this.backgroundRemoteControlCheckBox.setVisibility(0);
                this.backgroundTypeTextView.setVisibility(keyCode >= 0 ? 0 : 8);
                this.externalTypeTextView.setVisibility(keyCode < 0 ? 8 : 0);
                this.backgroundBatteryLevelTextView.setVisibility(8);
                this.backgroundRssiTextView.setVisibility(8);
                if (keyCode >= 0) {
                    this.backgroundTypeTextView.setText(formatter.getString("configure_ptt_button_keycode"));
                    // The key code is formatted for the locale, e.g. 1000 becomes "1,000" in an
                    // English locale.
                    this.externalTypeTextView.setText(NumberFormat.getInstance().format(keyCode));
                }
                break;
            }
            // Ordinal 8 is cast to BluetoothButton. Its secondary slots go through
            // updateSecondaryContacts so the emergency channel can take one.
            case 8: {
                TextFormatter formatter = AppState.getLanguageManager();
                setupContactSpinner(this.internalKeyContactSpinner, this.button.resolveAccount(0, this.accountId), null, null);
                updateSecondaryContacts();
                this.internalKeyTextView.setVisibility(8);
                this.internalKeyActionSpinner.setVisibility(8);
                this.backgroundBatteryLevelTextView.setVisibility(8);
                this.backgroundRssiTextView.setVisibility(8);
                this.backgroundRemoteControlCheckBox.setVisibility(8);
                this.backgroundTypeTextView.setVisibility(0);
                this.externalTypeTextView.setVisibility(0);
                this.backgroundTypeTextView.setText(formatter.getString("configure_ptt_button_bluetooth"));
                BluetoothButton bluetoothButton = (BluetoothButton) this.button;
                // Connection state comes from a StatusButton built from the button id and the SPP
                // client.
                if (new StatusButton(bluetoothButton.getId(), AppState.getSppClient()).isConnected()) {
                    this.externalTypeTextView.setText(formatter.getString("configure_ptt_button_connected"));
                    break;
                }
                this.externalTypeTextView.setText(formatter.getString("configure_ptt_button_disconnected"));
                break;
            }
            // Ordinal 9 shows the same controls as ordinal 7 but never a key code row.
            case 9: {
                TextFormatter formatter = AppState.getLanguageManager();
                this.internalKeyTextView.setText(formatter.getString("advanced_key_action_type"));
                setupActionSpinner(this.internalKeyActionSpinner, this.button.getMode().getCode());
                setupContactSpinner(this.internalKeyContactSpinner, this.button.resolveAccount(0, this.accountId), null, null);
                setupContactSpinner(this.internalKeyRoutingSpinner, this.button.resolveAccount(1, this.accountId), null, null);
                this.backgroundRemoteControlCheckBox.setChecked(this.button.isHandleInBackground());
                this.backgroundRemoteControlCheckBox.setVisibility(0);
                this.backgroundTypeTextView.setVisibility(8);
                this.externalTypeTextView.setVisibility(8);
                this.backgroundBatteryLevelTextView.setVisibility(8);
                this.backgroundRssiTextView.setVisibility(8);
                break;
            }
            // Ordinal 10 uses the shared headset layout unchanged.
            case 10:
                showPttControls();
                break;
            // Ordinals 11 and 12 reuse the headset layout but lock the action spinner and offer
            // the two headset variants as radio buttons. Headset3 checks the second option; any
            // other type checks the first.
            case 11:
            case 12: {
                if (this.config == null) {
                    break;
                }
                showPttControls();
                this.internalKeyActionSpinner.setEnabled(false);
                this.internalKeyActionSpinner.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
                TextFormatter formatter = AppState.getLanguageManager();
                this.backgroundTypeTextView.setVisibility(0);
                this.backgroundTypeTextView.setText(formatter.getString("options_ptt_button_headset_type_selection"));
                this.buttonTypeOptions.setVisibility(0);
                // The listener is cleared before check(), so checking the current variant does not
                // call setHeadsetType and rewrite the store.
                this.buttonTypeOptions.setOnCheckedChangeListener(null);
                this.buttonType1.setText(formatter.getString("options_ptt_button_headset_specialized_1"));
                this.buttonType2.setText(formatter.getString("options_ptt_button_headset_specialized_2"));
                if (this.button.getType() == ButtonOrigin.Headset3) {
                    this.buttonTypeOptions.check(R.id.buttonType2);
                } else {
                    this.buttonTypeOptions.check(R.id.buttonType1);
                }
                // A locked headset mode setting disables every radio button and leaves the
                // listener unset, so the variant cannot change.
                if (this.config.headsetModeEntry().isLocked()) {
                    for (int childIndex = 0; childIndex < this.buttonTypeOptions.getChildCount(); childIndex++) {
                        this.buttonTypeOptions.getChildAt(childIndex).setEnabled(false);
                    }
                    break;
                }
                for (int childIndex = 0; childIndex < this.buttonTypeOptions.getChildCount(); childIndex++) {
                    this.buttonTypeOptions.getChildAt(childIndex).setEnabled(true);
                }
                this.buttonTypeOptions.setOnCheckedChangeListener(new PttRadioGroupListener(this));
                break;
            }
            // Ordinal 13 is cast to BluetoothLeButton, and its connection is cast to UserButton to
            // read whether it is connected. Secondary slots go through updateSecondaryContacts.
            case 13: {
                TextFormatter formatter = AppState.getLanguageManager();
                setupContactSpinner(this.internalKeyContactSpinner, this.button.resolveAccount(0, this.accountId), null, null);
                updateSecondaryContacts();
                this.internalKeyTextView.setVisibility(8);
                this.internalKeyActionSpinner.setVisibility(8);
                this.backgroundRemoteControlCheckBox.setVisibility(8);
                this.backgroundTypeTextView.setVisibility(0);
                this.externalTypeTextView.setVisibility(0);
                boolean connected = ((UserButton) ((BluetoothLeButton) this.button).getConnection()).isConnected();
                this.backgroundTypeTextView.setText(formatter.getString("configure_ptt_button_bluetooth_le"));
                if (connected) {
                    this.externalTypeTextView.setText(formatter.getString("configure_ptt_button_connected"));
                } else {
                    this.externalTypeTextView.setText(formatter.getString("configure_ptt_button_disconnected"));
                }
                // The RSSI and battery rows show only when the button is connected, a controller
                // exists and each value is non-null; every other path hides them.
                if (connected) {
                    BluetoothController bluetoothController = AppState.getConnection();
                    if (bluetoothController != null) {
                        Integer rssi = bluetoothController.getRssi(this.button.getId());
                        Integer batteryLevel = bluetoothController.getBatteryLevel(this.button.getId());
                        if (rssi != null) {
                            // The %value% placeholder is replaced by the locale-formatted RSSI,
                            // e.g. -60 gives "-60".
                            this.backgroundRssiTextView.setText(formatter.getString("configure_ptt_button_rssi").replace("%value%", NumberFormat.getInstance().format(rssi)));
                            this.backgroundRssiTextView.setVisibility(0);
                        } else {
                            this.backgroundRssiTextView.setVisibility(8);
                        }
                        if (batteryLevel != null) {
                            // The battery level is formatted as a percentage by
                            // StringUtils.formatPercent.
                            this.backgroundBatteryLevelTextView.setText(StringUtils.formatPercent(batteryLevel.intValue()));
                            this.backgroundBatteryLevelTextView.setVisibility(0);
                        } else {
                            this.backgroundBatteryLevelTextView.setVisibility(8);
                        }
                    } else {
                        this.backgroundRssiTextView.setVisibility(8);
                        this.backgroundBatteryLevelTextView.setVisibility(8);
                    }
                } else {
                    this.backgroundRssiTextView.setVisibility(8);
                    this.backgroundBatteryLevelTextView.setVisibility(8);
                }
                break;
            }
            // Ordinals 14 to 17 show only the first two contact spinners and hide every key and
            // connection row.
            case 14:
                hideControls();
                break;
            case 15:
                hideControls();
                break;
            case 16:
                hideControls();
                break;
            case 17:
                hideControls();
                break;
            // Ordinal 19 is cast to VoxButton and shows the VOX options. The hold-to-talk box
            // reflects isHoldToTalk and the keep-enabled box reflects the screen-lock flag.
            case 19: {
                if (this.config == null) {
                    break;
                }
                TextFormatter formatter = AppState.getLanguageManager();
                this.backgroundTypeTextView.setVisibility(0);
                this.backgroundTypeTextView.setText(formatter.getString("configure_ptt_button_vox"));
                this.customProfileCheckBox.setVisibility(0);
                this.customProfileCheckBox.setChecked(((VoxButton) this.button).isHoldToTalk());
                this.customProfileCheckBox.setText(formatter.getString("configure_ptt_button_vox_show"));
                this.keepEnabledCheckBox.setVisibility(0);
                this.keepEnabledCheckBox.setChecked(((VoxButton) this.button).getKeepEnabledWhenScreenLocked());
                this.keepEnabledCheckBox.setText(formatter.getString("configure_ptt_button_vox_keep_enabled"));
                this.voiceTailoringTextView.setVisibility(0);
                this.voiceTailoringTextView.setText(formatter.getString("configure_ptt_button_vox_voice_tailoring"));
                this.voiceTailoringSeekBar.setVisibility(0);
                this.voiceTailoringValueTextView.setVisibility(0);
                this.sensitivityTextView.setVisibility(0);
                this.sensitivityTextView.setText(formatter.getString("configure_ptt_button_vox_sensitivity"));
                this.sensitivitySeekBar.setVisibility(0);
                this.sensitivityValueTextView.setVisibility(0);
                // Stored times are in milliseconds and each spinner item is 100 ms, so a value is
                // divided by 100 to get its index: 700 gives index 7, labelled "700". Zero and
                // negative values pass through unchanged, and setupTimeSpinner turns -1 into index
                // 0.
                int activationTime = this.config.getInt("voxActivationTime");
                setupTimeSpinner(this.activationTimeSpinner, activationTime > 0 ? activationTime / 100 : activationTime);
                int deactivationTime = this.config.getInt("voxDectivationTime");
                setupTimeSpinner(this.deactivationTimeSpinner, deactivationTime > 0 ? deactivationTime / 100 : deactivationTime);
                this.activationTimeTextView.setVisibility(0);
                this.activationTimeTextView.setText(formatter.getString("configure_ptt_button_vox_activation_time"));
                this.activationTimeSpinner.setVisibility(0);
                this.deactivationTimeTextView.setVisibility(0);
                this.deactivationTimeTextView.setText(formatter.getString("configure_ptt_button_vox_deactivation_time"));
                this.deactivationTimeSpinner.setVisibility(0);
                this.internalKeyTextView.setVisibility(8);
                this.internalKeyActionSpinner.setVisibility(8);
                this.externalTypeTextView.setVisibility(8);
                this.backgroundBatteryLevelTextView.setVisibility(8);
                this.backgroundRssiTextView.setVisibility(8);
                this.backgroundRemoteControlCheckBox.setVisibility(8);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds a slot spinner whose last item always opens the picker. With a contact found for
     * contactId the items are [contact, none, select]; without one they are [none, select].
     * Selection starts at 0, which onContactSelected treats as no action in both layouts.
     */
    private void setupContactSpinner(@NonNull Spinner spinner, String contactId, @Nullable TextView titleView, @Nullable TextView lockedView) {
        // Resetting non-null locked and title views undoes what setupEmergencyContact did to this
        // slot.
        if (lockedView != null) {
            lockedView.setVisibility(8);
        }
        if (titleView != null) {
            titleView.setCompoundDrawables(null, null, null, null);
        }
        Objects.requireNonNull(SeldezoBaseApplication.getInstance());
        Contact contact = ClientHolder.getClient().getContactList().getContactById(contactId);
        TextFormatter textFormatter = AppState.getLanguageManager();
        ContactSpinnerAdapter subtitleSpinnerAdapter = new ContactSpinnerAdapter(this);
        subtitleSpinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_item);
        if (contact != null) {
            // The subtitle shows the default name for the contact's type under its display name.
            subtitleSpinnerAdapter.addSubtitleItem(ContactTileBinder.getDisplayName(contact, null), ContactTileBinder.getDefaultName(contact.getType()));
            subtitleSpinnerAdapter.enableSubtitles();
        }
        subtitleSpinnerAdapter.add(textFormatter.getString("advanced_button_contact_none"));
        subtitleSpinnerAdapter.add(textFormatter.getString("advanced_button_contact_select"));
        spinner.setAdapter(subtitleSpinnerAdapter);
        spinner.setSelection(0);
    }

    private void setupEmergencyContact(@NonNull Spinner spinner, @NonNull TextView titleView, @NonNull TextView lockedView, @NonNull Contact contact) {
        // Replaces a slot spinner with the emergency channel shown as locked text, and puts a lock
        // icon at the end of the slot title.
        lockedView.setVisibility(0);
        spinner.setVisibility(8);
        titleView.setText(AppState.getLanguageManager().getString("advanced_button_emergency_contact_title"));
        lockedView.setText(ContactTileBinder.getDisplayName(contact, null));
        titleView.setCompoundDrawables(null, null, ViewUtils.getLockIcon(titleView), null);
    }

    private void setupActionSpinner(Spinner spinner, int mode) {
        // Lists push-to-talk and toggle, adding disabled only for group buttons, then maps the
        // mode code to a position. The onCreate listener reads a choice back by moving the
        // position equal to SPECIAL's code up by one.
        TextFormatter textFormatter = AppState.getLanguageManager();
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_view_item);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_drop_item);
        arrayAdapter.add(textFormatter.getString("advanced_key_action_type_ptt"));
        arrayAdapter.add(textFormatter.getString("advanced_key_action_type_toggle"));
        if (this.button.isGroup()) {
            arrayAdapter.add(textFormatter.getString("advanced_key_action_type_disabled"));
        }
        // The DISABLED code is moved down one step, and a result of -1 falls back to the first
        // item.
        if (mode == TalkMode.DISABLED.getCode()) {
            mode--;
        }
        spinner.setAdapter(arrayAdapter);
        if (mode == -1) {
            mode = 0;
        }
        spinner.setSelection(mode);
    }

    // Offers 0..2000 ms in 100 ms steps
    private void setupTimeSpinner(Spinner spinner, int selection) {
        // The item index equals the stored milliseconds divided by 100, matching the listeners
        // that store position times 100.
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_view_item);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_drop_item);
        for (int step = 0; step <= 20; step++) {
            arrayAdapter.add(Integer.toString(step * 100));
        }
        spinner.setAdapter(arrayAdapter);
        // -1 falls back to the first item, 0 ms.
        spinner.setSelection(selection == -1 ? 0 : selection);
    }

    private void updateTitle() {
        // Uses the button's label as the activity title; skipped while no button is loaded.
        ContactBase buttonBinding = this.button;
        if (buttonBinding == null) {
            return;
        }
        setTitle(buttonBinding.getLabel());
    }

    public static void setRemoteControlEnabled(PttButtonConfigureActivity activity, boolean enabled) {
        // Writes only when the requested value differs from isHandleInBackground; the change goes
        // through setEnabled and is persisted with setButton.
        if (activity.button.isHandleInBackground() != enabled) {
            activity.button.setEnabled(enabled);
            activity.buttonStore.setButton(activity.button);
        }
    }

    public static void setHeadsetType(PttButtonConfigureActivity activity, int checkedId) {
        // The second radio option selects Headset3 and any other id Headset2. The title is
        // refreshed afterwards because the type changed.
        activity.button.setType(checkedId == R.id.buttonType2 ? ButtonOrigin.Headset3 : ButtonOrigin.Headset2);
        activity.buttonStore.setButton(activity.button);
        activity.updateTitle();
    }

    public static void setVoxMode(PttButtonConfigureActivity activity, boolean holdToTalk) {
        // Ignored unless the button's origin is Vox; checked means HOLD_TO_TALK and unchecked
        // means TOGGLE.
        if (activity.button.getType() == ButtonOrigin.Vox) {
            activity.button.setMode(holdToTalk ? TalkMode.HOLD_TO_TALK : TalkMode.TOGGLE);
            activity.buttonStore.setButton(activity.button);
        }
    }

    public static void deleteButton(PttButtonConfigureActivity activity) {
        // Passes the button to the store's isButtonPressed, ignores the result and closes the
        // screen.
        activity.buttonStore.isButtonPressed(activity.button);
        activity.finish();
    }

    public static void setVoxOption(PttButtonConfigureActivity activity, boolean enabled) {
        // Ignored unless the button's origin is Vox. Stores the keep-enabled-when-locked flag on
        // the VoxButton and persists it.
        if (activity.button.getType() == ButtonOrigin.Vox) {
            ((VoxButton) activity.button).setKeepEnabledWhenScreenLocked(enabled);
            activity.buttonStore.setButton(activity.button);
        }
    }

    /**
     * Handles a selection in the spinner for slot contactIndex. It first records the slot so
     * onActivityResult knows where a picked contact goes. With a contact set, position 1 (none)
     * clears it and position 2 opens the picker. Without one, position 1 is the last item and
     * opens the picker. Position 0 does nothing in either layout.
     */
    static void onContactSelected(PttButtonConfigureActivity activity, Spinner spinner, int position, int contactIndex) {
        ContactsTab channelsTab = ContactsTab.CHANNELS;
        ContactsTab recentsTab = ContactsTab.RECENTS;
        ContactsTab usersTab = ContactsTab.USERS;
        activity.selectedContactIndex = contactIndex;
        SessionManager sessionManager = ChatProvider.getChat();
        // Clearing uses the id of ChatProvider's current user, while the check below uses the
        // stored accountId.
        String id = sessionManager.getCurrentUser().getId();
        // With a contact set, the second item clears it
        if (activity.button.resolveAccount(contactIndex, activity.accountId) != null && position == 1) {
            activity.button.removeButtonContact(contactIndex, id);
            activity.buttonStore.setButton(activity.button);
            return;
        }
        // The last item opens the contact picker
        if (position == spinner.getAdapter().getCount() - 1) {
            try {
                Intent intent = new Intent(activity, Activity.class);
                intent.setAction("android.intent.action.PICK");
                // Without a remembered tab, the picker opens on users, or on channels when there
                // are no users but some channels, or on recents when there are neither but recents
                // exist. Otherwise it stays on users.
                String selectedTabName = activity.selectedTab;
                if (ImageUtils.isEmpty(selectedTabName)) {
                    selectedTabName = tabName(usersTab);
                    ContactList contactList = sessionManager.getContactList();
                    if (contactList.getUserCount() == 0) {
                        if (contactList.getChannelCount() > 0) {
                            selectedTabName = tabName(channelsTab);
                        } else if (sessionManager.getRecents().hasItems()) {
                            selectedTabName = tabName(recentsTab);
                        }
                    }
                }
                // Builds a comma-separated list in recents, users, channels order, skipping null
                // names; with all three named it reads RECENTS,USERS,CHANNELS.
                ContactsTab[] contactsTabs = {recentsTab, usersTab, channelsTab};
                StringBuilder tabs = null;
                for (int tabIndex = 0; tabIndex < 3; tabIndex++) {
                    String name = tabName(contactsTabs[tabIndex]);
                    if (name != null) {
                        if (tabs == null) {
                            tabs = new StringBuilder(name);
                        } else {
                            tabs.append(",");
                            tabs.append(name);
                        }
                    }
                }
                intent.putExtra("TABS", tabs != null ? tabs.toString() : "");
                intent.putExtra("TAB", selectedTabName);
                intent.putExtra("THEME", "SELDEZO");
                intent.putExtra("configuringButton", true);
                // Request code 0 is the only code onActivityResult accepts.
                activity.startActivityForResult(intent, 0);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Shared layout for headset buttons: the action spinner, the first two contact slots and the
     * background remote control box, with every connection row hidden. It casts the button to
     * HeadsetButton, so it must only be called for headset buttons.
     */
    private void showPttControls() {
        TextFormatter textFormatter = AppState.getLanguageManager();
        HeadsetButton headsetButton = (HeadsetButton) this.button;
        this.internalKeyTextView.setText(textFormatter.getString("advanced_key_action_type"));
        setupActionSpinner(this.internalKeyActionSpinner, headsetButton.getMode().getCode());
        this.internalKeyTextView.setVisibility(0);
        this.internalKeyActionSpinner.setVisibility(0);
        setupContactSpinner(this.internalKeyContactSpinner, this.button.resolveAccount(0, this.accountId), null, null);
        setupContactSpinner(this.internalKeyRoutingSpinner, this.button.resolveAccount(1, this.accountId), null, null);
        this.backgroundRemoteControlCheckBox.setChecked(headsetButton.isHandleInBackground());
        this.backgroundRemoteControlCheckBox.setVisibility(0);
        this.backgroundTypeTextView.setVisibility(8);
        this.externalTypeTextView.setVisibility(8);
        this.backgroundBatteryLevelTextView.setVisibility(8);
        this.backgroundRssiTextView.setVisibility(8);
    }

    /**
     * Shows just the first two contact spinners and hides every key, type, connection and
     * background control.
     */
    private void hideControls() {
        setupContactSpinner(this.internalKeyContactSpinner, this.button.resolveAccount(0, this.accountId), null, null);
        setupContactSpinner(this.internalKeyRoutingSpinner, this.button.resolveAccount(1, this.accountId), null, null);
        this.internalKeyTextView.setVisibility(8);
        this.internalKeyActionSpinner.setVisibility(8);
        this.backgroundTypeTextView.setVisibility(8);
        this.externalTypeTextView.setVisibility(8);
        this.backgroundBatteryLevelTextView.setVisibility(8);
        this.backgroundRssiTextView.setVisibility(8);
        this.backgroundRemoteControlCheckBox.setVisibility(8);
    }

    // Secondary contact slots show the emergency channel instead of a spinner while it is active
    private void updateSecondaryContacts() {
        int contactCount = this.button.getLevel();
        Objects.requireNonNull(SeldezoBaseApplication.getInstance());
        EmergencyManager emergencyManager = ClientHolder.getClient().getEmergencyManager();
        Contact contact = emergencyManager.getContact();
        Channel2 channel2 = (Channel2) (contact == null ? null : contact);
        // Level 2 puts the emergency channel in slot 1. Level 3 keeps slot 1 as a spinner and puts
        // the channel in slot 2. Either needs the emergency manager enabled, a channel present and
        // isFlag2 false; otherwise the slot's spinner is restored.
        if (contactCount >= 2) {
            if (contactCount == 2 && emergencyManager.isEnabled() && channel2 != null && !channel2.isFlag2()) {
                setupEmergencyContact(this.internalKeyRoutingSpinner, this.internalContactTextView2, this.internalKeyLockedTextView2, channel2);
            } else {
                setupContactSpinner(this.internalKeyRoutingSpinner, this.button.resolveAccount(1, this.accountId), this.internalContactTextView2, this.internalKeyLockedTextView2);
            }
        }
        if (contactCount >= 3) {
            if (emergencyManager.isEnabled() && channel2 != null && !channel2.isFlag2()) {
                setupEmergencyContact(this.internalKeyRoutingSpinner3, this.internalContactTextView3, this.internalKeyLockedTextView3, channel2);
            } else {
                setupContactSpinner(this.internalKeyRoutingSpinner3, this.button.resolveAccount(2, this.accountId), this.internalContactTextView3, this.internalKeyLockedTextView3);
            }
        }
    }
}
