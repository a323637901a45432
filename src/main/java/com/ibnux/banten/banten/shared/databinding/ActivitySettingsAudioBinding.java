package com.ibnux.banten.banten.shared.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.ibnux.banten.R;

/**
 * Binding of layout activity_settings_audio, as the data binding tool generates it: the views the app uses and the model variable.
 */
public class ActivitySettingsAudioBinding extends ViewDataBinding {
    private static final SparseIntArray viewIds = new SparseIntArray();

    static {
        viewIds.put(R.id.autoVolumeLeft, 1);
        viewIds.put(R.id.autoVolumeRight, 2);
        viewIds.put(R.id.autoVolumeSection, 3);
        viewIds.put(R.id.autoVolumeSeekBar, 4);
        viewIds.put(R.id.autoVolumeSwitch, 5);
        viewIds.put(R.id.legacyBluetoothSpinner, 6);
        viewIds.put(R.id.legacyBluetoothTitle, 7);
        viewIds.put(R.id.noiseSuppressionSwitch, 8);
        viewIds.put(R.id.playbackAgcSwitch, 9);
        viewIds.put(R.id.playbackGainLabel, 10);
        viewIds.put(R.id.playbackGainSeekBar, 11);
        viewIds.put(R.id.playbackTitle, 12);
        viewIds.put(R.id.recordingAgcSwitch, 13);
        viewIds.put(R.id.recordingGainLabel, 14);
        viewIds.put(R.id.recordingGainSeekBar, 15);
        viewIds.put(R.id.recordingTitle, 16);
        viewIds.put(R.id.smartBluetoothSwitch, 17);
    }

    @NonNull
    private final LinearLayout root;
    @NonNull
    public final ImageView autoVolumeLeft;
    @NonNull
    public final ImageView autoVolumeRight;
    @NonNull
    public final LinearLayout autoVolumeSection;
    @NonNull
    public final SeekBar autoVolumeSeekBar;
    @NonNull
    public final SwitchCompat autoVolumeSwitch;
    @NonNull
    public final Spinner legacyBluetoothSpinner;
    @NonNull
    public final TextView legacyBluetoothTitle;
    @NonNull
    public final SwitchCompat noiseSuppressionSwitch;
    @NonNull
    public final SwitchCompat playbackAgcSwitch;
    @NonNull
    public final TextView playbackGainLabel;
    @NonNull
    public final SeekBar playbackGainSeekBar;
    @NonNull
    public final TextView playbackTitle;
    @NonNull
    public final SwitchCompat recordingAgcSwitch;
    @NonNull
    public final TextView recordingGainLabel;
    @NonNull
    public final SeekBar recordingGainSeekBar;
    @NonNull
    public final TextView recordingTitle;
    @NonNull
    public final SwitchCompat smartBluetoothSwitch;
    @Nullable
    private Object model;
    private long dirtyFlags = -1L;

    public ActivitySettingsAudioBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        this(component, root, mapBindings(component, root, 18, null, viewIds));
    }

    private ActivitySettingsAudioBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.root = (LinearLayout) bindings[0];
        this.autoVolumeLeft = (ImageView) bindings[1];
        this.autoVolumeRight = (ImageView) bindings[2];
        this.autoVolumeSection = (LinearLayout) bindings[3];
        this.autoVolumeSeekBar = (SeekBar) bindings[4];
        this.autoVolumeSwitch = (SwitchCompat) bindings[5];
        this.legacyBluetoothSpinner = (Spinner) bindings[6];
        this.legacyBluetoothTitle = (TextView) bindings[7];
        this.noiseSuppressionSwitch = (SwitchCompat) bindings[8];
        this.playbackAgcSwitch = (SwitchCompat) bindings[9];
        this.playbackGainLabel = (TextView) bindings[10];
        this.playbackGainSeekBar = (SeekBar) bindings[11];
        this.playbackTitle = (TextView) bindings[12];
        this.recordingAgcSwitch = (SwitchCompat) bindings[13];
        this.recordingGainLabel = (TextView) bindings[14];
        this.recordingGainSeekBar = (SeekBar) bindings[15];
        this.recordingTitle = (TextView) bindings[16];
        this.smartBluetoothSwitch = (SwitchCompat) bindings[17];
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
