package com.seldezo.platform.plugins

import channels.ContactList
import app.ui.AppGlobals
import client.Client
import clock.DefaultClock
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.ui.ShareHelper2
import app.icons.DrawableLoader
import persistence.PersistentStorage
import profile.ProfileLoader
import app.core2.AppState
import app.json.JsonParser
import team.TeamServer
import runtime.AppRuntime
import runtime.PlayerFactory
import scope.ApplicationScope
import app.chat.AppServices
import app.ui.AccountRepositoryImpl
import app.ui.ButtonRepository
import app.ui.ButtonRepositoryImpl
import services.Services
import tracking.DefaultTracker
import util.Box

/**
 * Plain members are created once per instance. Members with get() re-read AppRuntime or Services
 * on every access and so follow the current state.
 */
class PlugInEnvironmentImpl: PlugInEnvironment {
	override fun getPermissions() = AppGlobals.permissions
	private val buttonRepository = ButtonRepositoryImpl()
	override fun getCrypto() = AppServices.getProxy()
	override val locationSource = DrawableLoader()
	override val uiHost = ShareHelper2()
	override val signalManager get() = Services.signalManager()
	/**
	 * Builds a new loader and loads the profile on every read.
	 */
	override val profilePicture get() = ProfileLoader(Box(isRegistered()), getSettings()).load(getAccount())
	override val player get() = PlayerFactory.player()
	override fun getContext() = AppGlobals.appContext
	override val messageSender get() = Services.messageSender()
	override fun isOffline() = AppState.getClient()?.isOnline() != true
	override val history get() = AppRuntime.history.get()
	override fun getStrings() = AppState.getLanguageManager()
	override val networkMonitor get() = Services.customizations().connectivityController()
	override val isLicensed get() = AppRuntime.loginResponse?.isLicensed() ?: false
	override val clockSource get() = DefaultClock
	override val workScheduler get() = AppGlobals.taskRunner()!!
	override val networkState get() = AppRuntime.networkState
	override val rsaKeyPair get() = Client.getRSAKeyPair()
	override val connectivityController get() = Services.connectivityController()
	override val inbox get() = AppRuntime.inbox.get()
	override fun getActivityHandler() = PlugInServices.instance.engine
	/**
	 * client, emergency, workScheduler, fileStore and settingsStore use !! and throw when read
	 * before they exist. Check isClientReady before reading client or emergency.
	 */
	override val client get() = AppRuntime.client!!
	override fun isClientReady() = AppState.getClient() != null
	override val storage get() = PersistentStorage
	override val locationProvider get() = AppGlobals.locationProvider()
	override val audioOutput get() = AppRuntime.audioOutput
	override val recorder get() = Services.recorder()
	/**
	 * A missing client or login reads as false here and in the other flags.
	 */
	override val isInBackground get() = AppRuntime.client?.isInBackground ?: false
	override val tracker get() = DefaultTracker
	override fun getPowerManager() = AppState.getPowerManagerFactory().get()
	override val isTrialActive get() = AppRuntime.isTrialActive
	/**
	 * Without a client, each read returns a new empty ContactList.
	 */
	override val policyConfig get() = AppRuntime.client?.conversation ?: ContactList()
	override fun isRegistered() = AppState.getClient()?.currentUser?.isRegistered() ?: false
	override fun getEvents() = ApplicationScope
	override val fileStore get() = AppRuntime.fileStore!!
	override fun getAccount() = AppState.getClient()?.currentUser
	override fun isSignedIn() = AppState.getClient()?.isSignedIn() == true
	override fun isAdmin() = (getAccount()?.getServer() as? model.ContactList)?.isAdmin() == true
	/**
	 * Team accounts live on team networks, under the team API host.
	 */
	override fun getAccountType() = PlugInEnvironment.AccountType { getAccount()?.let { TeamServer.isApiHost(it.getHost()) } == true }
	override fun getActivityTracker() = AppGlobals.uiManager
	override fun getSerializer() = JsonParser()
	override fun getAnalytics() = AppServices.getLogger()
	override val settingsStore get() = AppRuntime.settingsStore!!
	override val activeClient get() = AppRuntime.client
	override val nickname get() = AppRuntime.client?.username
	override val messageStore get() = Services.messageStore()
	override fun getSettings() = AppState.getConfig()
	override val emergency get() = AppRuntime.client!!.emergency
	override val contactSelection get() = AppRuntime.contactSelection
	override val isAlertsEnabled get() = AppRuntime.client?.conversation?.isSaved ?: false
	override fun getMainRunner() = AppState.getUiRunner()
	override fun getButtons(): ButtonRepository = buttonRepository
	override fun getAccountRepository() = AccountRepositoryImpl()
	override fun getLogger() = AppGlobals.logSink
}
