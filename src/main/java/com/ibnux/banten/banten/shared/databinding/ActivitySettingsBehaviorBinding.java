package com.ibnux.banten.banten.shared.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.ibnux.banten.R;

/**
 * Binding of layout activity_settings_behavior, as the data binding tool generates it: the views the app uses and the model variable.
 */
public class ActivitySettingsBehaviorBinding extends ViewDataBinding {
    private static final SparseIntArray viewIds = new SparseIntArray();

    static {
        viewIds.put(R.id.activateContactSpinner, 1);
        viewIds.put(R.id.activateContactTitle, 2);
        viewIds.put(R.id.alwaysOn, 3);
        viewIds.put(R.id.autoAvailableOnSendSwitch, 4);
        viewIds.put(R.id.autoBusyOnSilentSwitch, 5);
        viewIds.put(R.id.autoStartSwitch, 6);
        viewIds.put(R.id.batteryOptimizationsButton, 7);
        viewIds.put(R.id.batteryOptimizationsGroup, 8);
        viewIds.put(R.id.batteryOptimizationsWarning, 9);
        viewIds.put(R.id.drawOverlaysButton, 10);
        viewIds.put(R.id.drawOverlaysGroup, 11);
        viewIds.put(R.id.drawOverlaysWarning, 12);
        viewIds.put(R.id.pushNotificationsGroup, 13);
        viewIds.put(R.id.pushNotificationsSwitch, 14);
        viewIds.put(R.id.saveCameraPhotosSwitch, 15);
        viewIds.put(R.id.showOnIncomingSwitch, 16);
        viewIds.put(R.id.startOnIncomingAudioSwitch, 17);
        viewIds.put(R.id.useSystemCameraSwitch, 18);
        viewIds.put(R.id.wakeOnIncomingSwitch, 19);
        viewIds.put(R.id.workingInBackgroundGroup, 20);
    }

    @NonNull
    private final LinearLayout root;
    @NonNull
    public final Spinner activateContactSpinner;
    @NonNull
    public final TextView activateContactTitle;
    @NonNull
    public final SwitchCompat alwaysOn;
    @NonNull
    public final SwitchCompat autoAvailableOnSendSwitch;
    @NonNull
    public final SwitchCompat autoBusyOnSilentSwitch;
    @NonNull
    public final SwitchCompat autoStartSwitch;
    @NonNull
    public final Button batteryOptimizationsButton;
    @NonNull
    public final LinearLayout batteryOptimizationsGroup;
    @NonNull
    public final TextView batteryOptimizationsWarning;
    @NonNull
    public final Button drawOverlaysButton;
    @NonNull
    public final LinearLayout drawOverlaysGroup;
    @NonNull
    public final TextView drawOverlaysWarning;
    @NonNull
    public final SectionBinding pushNotificationsGroup;
    @NonNull
    public final SwitchCompat pushNotificationsSwitch;
    @NonNull
    public final SwitchCompat saveCameraPhotosSwitch;
    @NonNull
    public final SwitchCompat showOnIncomingSwitch;
    @NonNull
    public final SwitchCompat startOnIncomingAudioSwitch;
    @NonNull
    public final SwitchCompat useSystemCameraSwitch;
    @NonNull
    public final SwitchCompat wakeOnIncomingSwitch;
    @NonNull
    public final SectionBinding workingInBackgroundGroup;
    @Nullable
    private Object model;
    private long dirtyFlags = -1L;

    public ActivitySettingsBehaviorBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        this(component, root, mapBindings(component, root, 21, null, viewIds));
    }

    private ActivitySettingsBehaviorBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.root = (LinearLayout) bindings[0];
        this.activateContactSpinner = (Spinner) bindings[1];
        this.activateContactTitle = (TextView) bindings[2];
        this.alwaysOn = (SwitchCompat) bindings[3];
        this.autoAvailableOnSendSwitch = (SwitchCompat) bindings[4];
        this.autoBusyOnSilentSwitch = (SwitchCompat) bindings[5];
        this.autoStartSwitch = (SwitchCompat) bindings[6];
        this.batteryOptimizationsButton = (Button) bindings[7];
        this.batteryOptimizationsGroup = (LinearLayout) bindings[8];
        this.batteryOptimizationsWarning = (TextView) bindings[9];
        this.drawOverlaysButton = (Button) bindings[10];
        this.drawOverlaysGroup = (LinearLayout) bindings[11];
        this.drawOverlaysWarning = (TextView) bindings[12];
        this.pushNotificationsGroup = SectionBinding.bind((View) bindings[13]);
        this.pushNotificationsSwitch = (SwitchCompat) bindings[14];
        this.saveCameraPhotosSwitch = (SwitchCompat) bindings[15];
        this.showOnIncomingSwitch = (SwitchCompat) bindings[16];
        this.startOnIncomingAudioSwitch = (SwitchCompat) bindings[17];
        this.useSystemCameraSwitch = (SwitchCompat) bindings[18];
        this.wakeOnIncomingSwitch = (SwitchCompat) bindings[19];
        this.workingInBackgroundGroup = SectionBinding.bind((View) bindings[20]);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    public void setModel(@Nullable Object model) {
        this.model = model;
        synchronized (this) {
            dirtyFlags |= 1;
        }
        notifyPropertyChanged(2);
        requestRebind();
    }

    @Nullable
    public Object getModel() {
        return model;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        if (variableId != 2) {
            return false;
        }
        setModel(value);
        return true;
    }

    /** The layout binds no expressions, so a pass only clears the dirty flags. */
    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
