/*
 * Root singleton Dagger component: Dagger generates its implementation from the listed modules. By
 * implementing the Hilt entry-point interfaces, it exposes the builders for activity-retained and
 * service components and the fragment context flag. SubcomponentModule and
 * ServiceSubcomponentModule attach the child components. A binding added through a module listed
 * here can reach activities and services.
 */
package com.seldezo.ui;

import app.account.StoreModule;
import app.di2.AppUiModule;
import app.calls.DispatchPlugin;
import app.channel.UserCacheModule;
import app.chat.ConfigHolder;
import com.seldezo.client.dynamiclinks.DeepLinkModule;
import com.seldezo.platform.plugins.PlugInModule;
import com.seldezo.universalapkplugin.UniversalApkPlugin;
import app.ui.AccountRepositoryModule;
import app.core2.ConfigModule;
import app.zentevan.ZentevanBridge;
import dagger.Component;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;
import app.di3.AppModule;
import app.health.AppHealthPlugin;
import app.zenvovo.ZenvovoPlugin;
import javax.inject.Singleton;
import app.newconversations.NewConversationsPlugin;
import platform.PlatformModule;
import app.qualifiers.ActivityModule;
import team.AdminInfoImplModule;
import team.AdminInfoModule;

@Singleton
@Component(modules = {AccountRepositoryModule.class, StoreModule.class, AppHealthPlugin.class, AppModule.class, ConfigHolder.class, UserCacheModule.class, DispatchPlugin.class, AdminInfoModule.class, DeepLinkModule.class, ZentevanBridge.class, HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class, ZenvovoPlugin.class, ConfigModule.class, NewConversationsPlugin.class, PlugInModule.class, PlatformModule.class, AppUiModule.class, ActivityModule.class, AdminInfoImplModule.class, UniversalApkPlugin.class, SubcomponentModule.class, ServiceSubcomponentModule.class})
public abstract class AppComponent implements ApplicationInjector, FragmentGetContextFix.FragmentGetContextFixEntryPoint, dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        dagger.hilt.android.internal.managers.ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
}
