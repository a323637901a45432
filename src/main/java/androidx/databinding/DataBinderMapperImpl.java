package androidx.databinding;

import android.view.View;

import com.ibnux.banten.R;
import com.ibnux.banten.banten.shared.databinding.ActivityLocationTrackingBinding;
import com.ibnux.banten.banten.shared.databinding.ActivitySettingsAppearanceBinding;
import com.ibnux.banten.banten.shared.databinding.ActivitySettingsAudioBinding;
import com.ibnux.banten.banten.shared.databinding.ActivitySettingsBehaviorBinding;
import com.ibnux.banten.banten.shared.databinding.ActivitySettingsHistoryBinding;
import com.ibnux.banten.banten.shared.databinding.ActivitySettingsNotificationsBinding;
import com.ibnux.banten.banten.shared.databinding.ActivitySettingsRootBinding;
import com.ibnux.banten.banten.shared.databinding.ActivityStartShiftBinding;
import com.ibnux.banten.banten.shared.databinding.SettingsItemBinding;
import com.ibnux.banten.banten.shared.databinding.SettingsItemHighlightedBinding;

/**
 * The app's table of the layouts it binds through DataBindingUtil, as the data binding tool generates it into the app; the
 * data binding runtime (a stand-in in stubs/databinding) asks it for the binding of a layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_location_tracking) {
            return new ActivityLocationTrackingBinding(component, view);
        } else if (layoutId == R.layout.activity_settings_appearance) {
            return new ActivitySettingsAppearanceBinding(component, view);
        } else if (layoutId == R.layout.activity_settings_audio) {
            return new ActivitySettingsAudioBinding(component, view);
        } else if (layoutId == R.layout.activity_settings_behavior) {
            return new ActivitySettingsBehaviorBinding(component, view);
        } else if (layoutId == R.layout.activity_settings_history) {
            return new ActivitySettingsHistoryBinding(component, view);
        } else if (layoutId == R.layout.activity_settings_notifications) {
            return new ActivitySettingsNotificationsBinding(component, view);
        } else if (layoutId == R.layout.activity_settings_root) {
            return new ActivitySettingsRootBinding(component, view);
        } else if (layoutId == R.layout.settings_item) {
            return new SettingsItemBinding(component, view);
        } else if (layoutId == R.layout.settings_item_highlighted) {
            return new SettingsItemHighlightedBinding(component, view);
        } else if (layoutId == R.layout.onboarding_wrapper) {
            return new app.binding.OnboardingHostBinding(component, view);
        } else if (layoutId == R.layout.activity_start_shift) {
            return new ActivityStartShiftBinding(component, view);
        } else if (layoutId == R.layout.activity_invite) {
            return new app.databinding.InviteBindingImpl(component, view);
        } else if (layoutId == R.layout.activity_invite_team) {
            return new app.databinding.ShareInviteBindingImpl(component, view);
        }
        return null;
    }
}
