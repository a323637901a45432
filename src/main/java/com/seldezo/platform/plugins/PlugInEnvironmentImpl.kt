package com.seldezo.platform.plugins

import contacts.ContactList
import app.ui.AppGlobals
import app.chat.SessionManager
import app.core.ServerClock
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.ui.ShareHelper2
import app.icons.DrawableLoader
import app.identity.BackgroundExecutor
import app.core2.AppState
import app.json.JsonParser
import team.TeamServer
import app.core2.NetworkState
import scope.ApplicationScope
import app.chat.AppServices
import app.ui.AccountRepositoryImpl
import app.ui.ButtonRepository
import app.ui.ButtonRepositoryImpl
import app.messaging.MessageSender
import app.message.ChatMessage
import app.ui.AlertRules
import app.ui.RuleChain
import account.DefaultShiftRepository
import app.settings2.SettingEntry

/**
 * Plain members are created once per instance. Members with get() re-read AppState or AppServices
 * on every access and so follow the current state.
 */
class PlugInEnvironmentImpl: PlugInEnvironment {
	override fun getPermissions() = AppGlobals.permissions
	private val buttonRepository = ButtonRepositoryImpl()
	override fun getCrypto() = AppServices.getProxy()
	val locationSource = DrawableLoader()
	val uiHost = ShareHelper2()
	val signalManager get() = AppState.getClient()?.connectionQualityMonitor
	/**
	 * The signed-in account's stored profile, read again on every access; null without a client.
	 */
	val profilePicture get() = getAccount()?.getProfile()
	override fun getPlayer() = AppState.getSessionState()
	private val audio = PlugInAudio()
	override fun getAudio(): PlugInEnvironment.Audio = audio
	override fun isRestricted() = AppState.getClient()?.isRestricted() == true
	override fun getContext() = AppGlobals.appContext
	val messageSender get() = AppState.getContactsStore()?.let { MessageSender(it) }
	override fun isOffline() = AppState.getClient()?.isOnline() != true
	val history get() = AppState.getClient()?.history
	override fun getStrings() = AppState.getLanguageManager()
	val networkMonitor get() = NetworkState.getInstance()
	/**
	 * The app keeps no licence or trial state of its own: these read as unlicensed and no trial.
	 */
	val isLicensed get() = false
	val clockSource get() = ServerClock::getServerTime
	val workScheduler get() = BackgroundExecutor.getInstance()
	val networkState get() = AppState.getSessionState()
	val rsaKeyPair get() = SessionManager.getOrCreateKeyPair()
	val connectivityController get() = NetworkState.getInstance()
	val inbox get() = AppState.getPushHandler()
	override fun getActivityHandler() = PlugInServices.instance.engine
	/**
	 * No rules until plug-ins add theirs.
	 */
	private val alertRules = AlertRules<ChatMessage>(RuleChain())
	override fun alertRules() = alertRules
	/**
	 * client, emergency and fileStore use !! and throw when read
	 * before they exist. Check isClientReady before reading client or emergency.
	 */
	val client get() = AppState.getClient()!!
	override fun isClientReady() = AppState.getClient() != null
	val storage get() = AppState.getPersistentStorageFactory().get()
	val locationProvider get() = AppState.getLocationManager()
	val audioOutput get() = AppServices.getMediaSink()
	val recorder get() = AppState.getMessaging()
	/**
	 * A missing client or login reads as false here and in the other flags.
	 */
	override fun isInForeground() = AppState.getLazyTimers().isActive
	val isInBackground get() = AppState.getClient()?.let { !AppState.getLazyTimers().isActive } ?: false
	val tracker get() = AppState.getLazyTimers()
	override fun getPowerManager() = AppState.getPowerManagerFactory().get()
	val isTrialActive get() = false
	/**
	 * Without a client, each read returns a new empty ContactList.
	 */
	val policyConfig get() = AppState.getClient()?.conversation ?: ContactList()
	override fun isRegistered() = AppState.getClient()?.currentUser?.isRegistered() ?: false
	override fun getEvents() = ApplicationScope
	override fun appState() = AppState.getLazyTimers()
	override fun networkSettings() = AppGlobals.activeConfig
	override fun networkName() = AppGlobals.activeConfig.host2
	/**
	 * Nothing in the app opens an SPP audio session yet, so there is none to hand on.
	 */
	override fun audioDevices(): app.bluetooth.ConnectionManager.Session? = null
	private val autoSignIn = com.seldezo.plugins.AutoSignIn()
	override fun getAutoSignIn() = autoSignIn
	/** The app's one notification center: PlugInEnvironmentHolder keeps the one environment. */
	private val notifier = app.dialogs.NotificationCenter()
	override fun getNotifier() = notifier
	override fun isPluginEnabled() = app.core2.FeatureFlags.getInstance().isNewConversationsEnabled
	/**
	 * The texts the client accepted (event 147, the text handler's), user texts apart from
	 * channel ones.
	 */
	private val receivedTexts get() = ApplicationScope.observeCodes(147).ofType(app.message.MessageWrapper::class.java)
		.map { it.message }.ofType(app.message.HistoryItem::class.java)
	override fun getIncomingTextMessageEvents(): io.reactivex.rxjava3.core.Observable<app.newconversations.ChatMessage> =
		receivedTexts.filter { it.contact.kind == 0 }.map { app.newconversations.ReceivedText(it) }
	override fun getIncomingChannelMessageEvents(): io.reactivex.rxjava3.core.Observable<app.newconversations.ChatMessage> =
		receivedTexts.filter { it.contact.kind != 0 }.map { app.newconversations.ReceivedText(it) }
	/**
	 * The contacts (ids) the user sends a message to, as the plug-ins hear it. The client posts no
	 * event when texts are read (the tracker hears the contact selected, as the client's
	 * observer) or a history is cleared: these stay quiet.
	 */
	override fun getTextMessageReadEvents(): io.reactivex.rxjava3.core.Observable<String> = io.reactivex.rxjava3.core.Observable.never()
	override fun getTextMessageSentEvents(): io.reactivex.rxjava3.core.Observable<String> =
		PlugInServices.getServices().sentMessages.map { it.contact.getId() }
	override fun getMessageManager() = PlugInEnvironment.MessageEvents { io.reactivex.rxjava3.core.Observable.never() }
	override fun getSignInManager(): account.session.AuthController = AppState.getClient()
	override fun getSignInUi() = com.seldezo.plugins.SignInUi(AppGlobals.appContext)
	override fun getAccountSwitcher() = com.seldezo.plugins.AccountSwitcher()
	val fileStore get() = AppServices.getPresence()!!
	override fun getAccount() = AppState.getClient()?.currentUser
	override fun isSignedIn() = AppState.getClient()?.isSignedIn() == true
	/**
	 * The admin flag comes with the server's list, which the client's own list loads (the
	 * account's stored copy does not keep it).
	 */
	override fun isAdmin() = AppState.getClient()?.getContactList()?.isAdmin() == true
	override fun isBusiness() = AppState.getClient()?.isManaged() == true
	/**
	 * Team accounts live on team networks, under the team API host (the account's network:
	 * getCustomStatus; getHost is its device id).
	 */
	override fun getAccountType() = PlugInEnvironment.AccountType { getAccount()?.let { TeamServer.isApiHost(it.getCustomStatus() ?: "") } == true }
	override fun getConnection() = object : PlugInEnvironment.Connection {
		override fun isOnline() = AppState.getClient()?.isOnline() == true
		override fun isConnected() = isOnline()
		override fun isDirect() = AppState.getClient()?.isMeshAccount() == true
	}
	override fun getActivityTracker() = AppGlobals.uiManager
	override fun getSerializer() = JsonParser()
	override fun getAnalytics() = AppServices.getLogger()
	val settingsStore get() = AppGlobals.config
	val activeClient get() = AppState.getClient()
	val nickname get() = AppState.getClient()?.username
	val messageStore get() = AppState.getClient()?.messageStore
	override fun getSettings() = AppState.getConfig()
	val emergency get() = AppState.getClient()!!.emergency
	val contactSelection get() = AppState.getLazyContacts()
	val isAlertsEnabled get() = AppState.getClient()?.conversation?.isSaved() ?: false
	override fun getMainRunner() = AppState.getUiRunner()
	override fun getButtons(): ButtonRepository = buttonRepository
	override fun getAccountRepository() = AccountRepositoryImpl()
	override fun getLogger() = AppGlobals.logSink
	/**
	 * The client's status (currentState: 0 while signed out) read again on each client event.
	 */
	override fun getStatusEvents() = PlugInEnvironment.StatusEvents {
		io.reactivex.rxjava3.core.Observable.create<Int> { emitter ->
			emitter.setDisposable(ApplicationScope.subscribeAll { emitter.onNext(AppState.getClient()?.currentState() ?: 0) })
		}.distinctUntilChanged()
	}
	override fun getServersBox() = object : com.seldezo.plugins.ServersBox {
		override val shiftsFeatureEnabled get() = DefaultShiftRepository.observeEnabled()
		override val isShiftActive: SettingEntry<Boolean> get() = app.chat.ConstantEntry(DefaultShiftRepository.isReady())
	}
	/**
	 * The website's help page, as About's help button opens it.
	 */
	override fun getSupport() = PlugInEnvironment.Support {
		android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(
			app.core2.TrackingUrls.build(AppGlobals.environment.getWebsiteUrl(), "about", "")))
	}
}
