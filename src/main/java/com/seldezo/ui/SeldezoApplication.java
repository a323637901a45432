package com.seldezo.ui;

import android.app.Activity;
import android.content.Intent;

import app.addon.AddOnRegistry;
import app.channels.TeamChannelCreationPlugin;
import app.addon.DefaultAddOnHost;
import androidx.annotation.Nullable;
import app.core2.AppState;
import app.core2.FeatureFlags;
import app.core2.UpsellProvider;
import events.Event;
import app.midatro.MidaTroSettingItem;
import app.statebroadcast.StateBroadcaster;
import com.seldezo.platform.plugins.PlugInEnvironmentHolder;
import com.seldezo.platform.plugins.PlugInManager;
import com.seldezo.platform.plugins.PlugInServices;
import com.seldezo.universalapkplugin.UniversalApkPlugin;
import app.health.AppHealthPlugin;
import app.invite.InvitePlugIn;
import app.newconversations.NewConversationsPlugin;
import app.zenvovo.ZenvovoPlugin;
import kotlin.Unit;

public class SeldezoApplication extends SeldezoBaseApplication {
	@Override
	public final void onAppStart() {
		// A navigator exists only when onInitPlugins ran with its feature flag on, so it may be
		// null here.
		UpsellProvider navigator = AppState.getNavigator();
		if (navigator != null) {
			navigator.invalidate();
		}
	}

	@Override
	protected final void onInitPlugins() {
		if (FeatureFlags.getInstance().isWorkInfoEnabled()) {
			UpsellIntentFactory navigator = new UpsellIntentFactory();
			AppState.setNavigator(navigator);
		}

		// The add-on host is created in every case. The team upgrade item is registered only when
		// its flag is on.
		DefaultAddOnHost addOnHost = new DefaultAddOnHost();
		AddOnRegistry addOnRegistry = AppState.getAddOnRegistry();
		if (FeatureFlags.getInstance().isMidaTroEnabled()) {
			addOnRegistry.addAddOn(new MidaTroSettingItem(addOnHost, PlugInEnvironmentHolder.INSTANCE.getEnvironment(), PlugInServices.getServices()));
		}

		// The plug-ins: the plug-in modules of AppComponent, then the ones their holders wait for.
		// The dispatch plug-in belongs to the dispatch environment, built for a signed-in client.
		PlugInManager plugIns = PlugInServices.getServices();
		plugIns.addPlugin(new AppHealthPlugin());
		plugIns.addPlugin(new ZenvovoPlugin());
		plugIns.addPlugin(new NewConversationsPlugin());
		plugIns.addPlugin(new UniversalApkPlugin());
		plugIns.addPlugin(new InvitePlugIn());
		plugIns.addPlugin(new VolumeSyncPlugIn());
		// A work account's channels tab button, as the team upgrade item, only under its flag.
		if (FeatureFlags.getInstance().isTeamChannelCreationEnabled()) {
			plugIns.addPlugin(new TeamChannelCreationPlugin());
		}
		plugIns.initialize(() -> Unit.INSTANCE);
	}

	@Override
	public final Intent getListenersInfoIntent(Activity activity) {
		return new Intent(activity, AllowAnonymousListenersInfoActivity.class);
	}

	@Override
	@Nullable
	public final Intent getWelcomeIntent(Activity activity) {
		return new Intent(activity, WelcomeActivity.class);
	}

	@Override
	public final void onEventReceived(Event message) {
		// Event 1 (the account or the app's state changed): the master app hears the state again.
		if (message.getType() == 1 && StateBroadcaster.hasPackageName()) {
			StateBroadcaster.broadcastAppState();
		}
		// Event 109 (the audio route changed): the master app hears the audio state.
		if (message.getType() == 109 && StateBroadcaster.hasPackageName()) {
			StateBroadcaster.broadcastAudioState();
		}
		if (message.getType() == 128) {
			// With no navigator installed, the refresh is skipped.
			UpsellProvider upsellProvider = AppState.getNavigator();
			if (upsellProvider != null) {
				upsellProvider.refresh(false);
			}
		}
	}
}
