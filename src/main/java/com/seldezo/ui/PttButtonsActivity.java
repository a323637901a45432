/*
 * Shows the list of PTT buttons with a floating add button, opens a button's configuration on tap
 * or a menu on long press, and starts the add-button flow after a permission check. refreshList
 * rebuilds the rows from AppState's button list on resume, on load, on a Bluetooth text callback,
 * on a button change and on certain events, reusing one adapter and keeping the scroll position.
 * The static methods take the activity as an argument and reach its private fields and
 * openAddButton. addOpened keeps the add screen from being started twice and is cleared on each
 * resume; onDestroy detaches listeners and drops the view fields.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.ibnux.banten.R;

import app.channel.Channel2;
import app.bluetooth.BluetoothController;
import app.bluetooth.TextListener;
import app.buttons.ButtonHandler;
import app.buttons.HandlerHolder;
import app.buttons.Prioritized;
import app.chat.AppServices;
import app.chat.ContactBase;
import app.chat.Log2;
import app.core2.AppState;
import app.core2.DeviceInfo2;
import app.core2.ImageUtils;
import app.core2.TrackingUrls;
import view.events.SizeListener;
import app.ui.AppGlobals;
import app.ui.PermissionHelper;
import app.buttons2.EmergencyButton;
import app.buttons2.HardwareButton;
import app.icons.IconTint;
import app.icons.Icons;
import app.language.TextFormatter;
import events.Event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PttButtonsActivity extends SeldezoActivity implements TextListener, SizeListener {
    /**
     * Set to 0 in the static block below.
     */
    public static final int NONE;

    private boolean addOpened;
    private ListViewEx buttonList;
    private LinearLayoutEx floatingButtons;
    private ExtendedFloatingActionButton addButton;

    static {
        NONE = 0;
    }
    
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout throws, the error is logged and the activity finishes before any
        // view field is looked up.
        try {
            setContentView(R.layout.activity_ptt_buttons);
        } catch (Throwable e) {
            Log2.logException("Can't start ptt buttons activity", e);
            finish();
            return;
        }
        
        buttonList = findViewById(R.id.pttButtonsList);
        floatingButtons = findViewById(R.id.floatingButtons);
        // The add button is looked up inside the floating container, so the container's layout
        // must include it.
        addButton = floatingButtons.findViewById(R.id.fab);
        
        buttonList.setOnItemClickListener(new ItemClickDispatcher(this, 1));
        buttonList.setOnItemLongClickListener(new PttLongClickListener(this));
        // Size changes of the floating bar feed onSizeChanged, which pads the bottom of the list.
        floatingButtons.setSizeEvents(this);

        int iconSize = getResources().getDimensionPixelSize(R.dimen.actionbar_icon_size);
        Drawable icon = Icons.getDrawableForSize("ic_add_lg", IconTint.WHITE, iconSize);
        addButton.setIcon(icon);
        addButton.setOnClickListener(new GalleryClickListener(this, 1));
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        UiUtils.clearActivityViews(this);
        // Unhooks the size listener before the field is cleared; the null check covers an onCreate
        // that returned early after a layout failure.
        if (floatingButtons != null) {
            floatingButtons.setSizeEvents(null);
        }
        buttonList = null;
        floatingButtons = null;
        addButton = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppServices.getLogger().trackScreen("/Settings/PTTButtons", null);
        refreshList();
        supportInvalidateOptionsMenu();
        setTitle(AppState.getLanguageManager().lookupString("options_ptt"));
        
        // Cleared on every resume, so after returning from the add screen it can be opened again.
        addOpened = false;
        BluetoothController blueTooth = AppState.getConnection();
        if (blueTooth != null) {
            blueTooth.addListener(this);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The listener is removed only while a client exists.
        if (AppState.getClient() != null) {
            BluetoothController blueTooth = AppState.getConnection();
            if (blueTooth != null) {
                blueTooth.removeListener(this);
            }
        }
    }
    
    @Override
    protected final void onLoaded() {
        refreshList();
        supportInvalidateOptionsMenu();
        setTitle(AppState.getLanguageManager().lookupString("options_ptt"));
        TextFormatter languageManager = AppState.getLanguageManager();
        // The field is copied to a local and null-checked because onDestroy clears it.
        View addButton = this.addButton;
        if (addButton != null) {
            addButton.setContentDescription(languageManager.lookupString("advanced_ptt_button_add"));
        }
    }

    public final void onButtonsChanged() {
        // Refreshes the shared UI first, then rebuilds the rows.
        onUiRefresh();
        refreshList();
    }
    
    private void refreshList() {
        // With no client there is no emergency manager or button list to read, so the list is left
        // unchanged.
        if (AppState.getClient() == null) {
            return;
        }

        List<ContactBase> buttons = AppState.getPttButtons().getButtons();
        PttButtonRow adapter = null;
        ListAdapter listAdapter = buttonList.getAdapter();
        // A list with header or footer views wraps its adapter, so the PttButtonRow is unwrapped
        // before reuse; on the first call getAdapter is null and a new adapter is created.
        if (listAdapter instanceof HeaderViewListAdapter) {
            adapter = (PttButtonRow) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
        } else {
            adapter = (PttButtonRow) listAdapter;
        }

        boolean createAdapter = false;
        if (adapter == null) {
            adapter = new PttButtonRow();
            createAdapter = true;
        }

        // For example, with BLE support and Bluetooth present the query becomes ble=true&bt=true
        // before the UTM parameters for "ptt_buttons" are added.
        String link =
            "https://p.example/getandroidbutton?ble=" +
            UiUtils.hasSystemFeature2("android.hardware.bluetooth_le") +
            "&bt=" +
            DeviceInfo2.hasBluetooth();
        link = TrackingUrls.buildUtmUrl(link, "ptt_buttons");
        TextFormatter languageManager = AppState.getLanguageManager();
        String text = languageManager.lookupString("advanced_ptt_hardware_info");
        // A non-null emergency contact sends every button through the emergency wrapping path
        // below.
        Channel2 setup = (Channel2) AppState.getClient().getEmergencyManager().getContact();
        boolean emergency = setup != null;
        List items = new ArrayList<>();
        if (buttons != null) {
            for (int i = 0; i < buttons.size(); i++) {
                ContactBase button = buttons.get(i);
                EmergencyButton item = null;
                if (emergency) {
                    ButtonHandler handler = null;

                    // The handler is passed on only when it handles this button's key
                    if (button instanceof Prioritized) {
                        handler = HandlerHolder.getHandler();
                        if (handler != null && !handler.isKeyHandled(((Prioritized) button).getPriority())) {
                            handler = null;
                        }
                    }
                    item = EmergencyButton.FACTORY.wrap(button, setup, handler);
                }
                // A button that got an emergency wrapper is shown wrapped; otherwise it is shown
                // plain, unless it is a hardware button marked emergency-only, which is then
                // hidden.
                if (item != null) {
                    items.add(new PttButtonRow.PttButtonBinder(item));
                } else if (!(button instanceof HardwareButton) || !((HardwareButton) button).getEmergencyOnly()) {
                    items.add(new PttButtonRow.PttButtonBinder(button));
                }
            }
        }

        // The footer row with the hardware info text and link comes last, and only when the text
        // is not empty.
        if (!ImageUtils.isEmpty(text)) {
            items.add(new FooterTextItem(text, link));
        }
        adapter.setItems(items);

        // Saving and then restoring the list state keeps the scroll position across setAdapter or
        // the data change.
        Parcelable state = this.buttonList.onSaveInstanceState();
        if (createAdapter) {
            this.buttonList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        if (state != null) {
            this.buttonList.onRestoreInstanceState(state);
        }

        // The footer row counts, so the list is focusable whenever it has any row.
        this.buttonList.setFocusable(adapter.getCount() > 0);
    }
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem itemId) {
        if (itemId.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
    
    @Override
    public final void showItem(Event event) {
        super.showItem(event);
        int type = event.getType();
        // Only these event types trigger a rebuild; all others only reach the base class.
        if (type == 7 || type == 72 || type == 100 || type == 118) {
            refreshList();
        }

    }

    @Override
    public final void onText(String text) {
        refreshList();
    }

    public static void handleItemClick(PttButtonsActivity pa, AdapterView parent, View view, int position) {
        Object item = pa.buttonList.getAdapter().getItem(position);
        // The footer row opens its link in whatever app handles VIEW; any failure to start it,
        // such as no matching app, is swallowed.
        if (item instanceof FooterTextItem) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(((FooterTextItem) item).getLink()));

            try {
                view.getContext().startActivity(intent);
            } catch (Throwable ignored) { }

            return;
        }
        
        ContactBase button;
        if (item instanceof PttButtonRow.PttButtonBinder) {
            button = ((PttButtonRow.PttButtonBinder) item).getButton();
            if (button != null) {
                Intent intent = new Intent(pa, PttButtonConfigureActivity.class);
                // Only the button id is passed to the configure screen.
                intent.putExtra("buttonId", button.getId());
                pa.startActivity(intent);
            }
        }
    }

    public static boolean handleItemLongClick(PttButtonsActivity pa, AdapterView parent, int position) {
        boolean hasHeader = false;
        // The last row is skipped: it gets no menu and false is returned, so the long press is not
        // consumed.
        if (position != parent.getCount() - 1) {
            // Any open dialog is dismissed before a new menu is shown, so currentDialog tracks
            // only one.
            pa.dismissCurrentDialog();
            Object item = pa.buttonList.getAdapter().getItem(position);
            if (item instanceof PttButtonRow.PttButtonBinder) {
                ContactBase button = ((PttButtonRow.PttButtonBinder) item).getButton();
                if (button != null) {
                    ArrayList trackItems = new ArrayList();
                    String name = button.getName();
                    PttButtonMenuAdapter dialog = new PttButtonMenuAdapter(pa, trackItems, button);
                    pa.currentDialog = dialog.showDialog(pa, name);
                }
            }

            // True is returned for every row except the last, even when the row held no button.
            hasHeader = true;
        }
        return hasHeader;
    }

    @Override
    public final void onSizeChanged(View view, int width, int height) {
        if (this.buttonList == null) {
            return;
        }

        // Uses the floating bar's height so the last rows can scroll clear of the add button.
        this.buttonList.setOverscrollBottom(height);
    }

    private void openAddButton() {
        // Skipped when not resumed or already opened, so repeated taps or a late permission result
        // do not stack add screens.
        if (!isResumed() || this.addOpened) {
            return;
        }

        this.addOpened = true;
        this.startActivity(new Intent(this, AddPttButtonActivity.class));
    }

    public static void checkPermissionsThenAdd(PttButtonsActivity pa) {
        if (AppState.getClient() == null) {
            return;
        }

        PermissionHelper perf = AppGlobals.getPermissions();
        HashSet<String> permissions = new HashSet<>();
        // PermissionChecker answers the API-level, granted and can-request checks under these names.
        if (perf.isPhoneGranted()) {
            if (!perf.isGpsEnabled() && !perf.isAirplaneMode()) {
                if (perf.isPermissionRequested(pa)) {
                    permissions.add("android.permission.ACCESS_COARSE_LOCATION");
                }
            }
        }
        if (perf.isAtMostApi30()) {
            if (!perf.isGpsEnabled()) {
                if (perf.isAccessibilityOn(pa)) {
                    permissions.add("android.permission.ACCESS_FINE_LOCATION");
                }
            }
        }
        if (perf.isContactsGranted()) {
            if (!perf.isLocationEnabled()) {
                if (perf.isReadyFor(pa)) {
                    permissions.add("android.permission.BLUETOOTH_SCAN");
                }
            }
        }
        if (perf.isPowerSaveMode()) {
            if (!perf.isNetworkAvailable()) {
                if (perf.isSettingsOpened(pa)) {
                    permissions.add("android.permission.BLUETOOTH_CONNECT");
                }
            }
        }

        // With nothing to request, the add screen opens at once; if requestPermissions returns
        // false, no request was started and the screen opens without waiting.
        if (permissions.isEmpty()) {
            pa.openAddButton();
        } else {
            if (!pa.requestPermissions(false, permissions, new PttButtonsChangeListener(pa))) {
                pa.openAddButton();
            }
        }
    }

    public static void onPermissionsGranted(PttButtonsActivity pa) {
        // Goes through openAddButton, so its resumed and addOpened checks still apply.
        pa.openAddButton();
    }
}
