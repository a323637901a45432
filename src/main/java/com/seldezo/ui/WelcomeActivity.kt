/*
 * Shows the welcome screen with a logo, a slogan, and sign-up, sign-in and work buttons, and
 * closes once accounts exist. It finishes in onCreate when the client already reports a positive
 * user-state count. In showItem it finishes on event type 66 with such a count, or on an
 * AccountChangedEvent whose account is ready. It also finishes when a local broadcast with action
 * finish_welcome_activity arrives. The receiver is registered in onCreate and unregistered in
 * onDestroy, and onLoaded applies the localized texts once the views are found.
 */
package com.seldezo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import analytics.AnalyticsEvent
import analytics.AuthEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chat.AppServices
import app.chat.Log2
import app.core2.AppState
import app.icons.Icons
import app.ui.AppGlobals
import com.airbnb.lottie.LottieAnimationView
import com.ibnux.banten.R
import dagger.hilt.android.AndroidEntryPoint
import events.AccountChangedEvent
import events.Event
import javax.inject.Inject
import onboarding.OnboardingListener

@AndroidEntryPoint
class WelcomeActivity : Hilt_WelcomeActivity() {
    private enum class ScreenMode {
        DEFAULT
    }

    /**
     * ScreenMode has a single constant, so this always yields DEFAULT and each mode check takes
     * the DEFAULT branch.
     */
    private val screenMode by lazy { ScreenMode.DEFAULT }

    private var logoImageView: ImageViewEx? = null
    private var sloganTextView: TextView? = null
    private var signInButton: Button? = null
    private var signUpButton: Button? = null
    private var seldezoWorkButton: Button? = null
    private var welcomeFinishReceiver: BroadcastReceiver? = null

    @Inject
    lateinit var startupCoordinator: OnboardingListener

    /**
     * Uses safe calls, so it sets nothing before onCreate has found the views; onCreate calls it
     * last.
     */
    override fun onLoaded() {
        val TF = AppState.getLanguageManager()
        sloganTextView?.setText(TF.lookupString("welcome_screen_slogan"))
        signUpButton?.setText(TF.lookupString("welcome_screen_sign_up"))
        if (screenMode === ScreenMode.DEFAULT) {
            signInButton?.setText(TF.lookupString("welcome_screen_existing_account"))
        }
        seldezoWorkButton?.setText(TF.lookupString("welcome_screen_zellowork"))
    }

    override fun showItem(evt: Event) {
        // Type 66 never reaches super: it finishes when the count is positive and returns in both
        // cases. Type 1 finishes only for a ready account; otherwise it falls through to super, as
        // all other types do.
        when (evt.type) {
            66 -> {
                val client = AppState.getClient()
                if ((client?.getUserState()?.count ?: 0) > 0) {
                    AppGlobals.logSink.info("Exit the welcome screen (account was added)")
                    finish()
                }
                return
            }
            1 -> {
                if ((evt as? AccountChangedEvent)?.account?.isReady() == true) {
                    finish()
                    return
                }
            }
        }
        super.showItem(evt)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActionBarVisible(false)
        val client = AppState.getClient()
        // Elvis binds tighter than >, so this reads (count ?: 0) > 0. A null client or null user
        // state counts as zero and keeps the screen open. This return comes before the receiver is
        // registered, so onDestroy finds it null.
        if ((if (client != null) (client.getUserState())?.count else null) ?: 0 > 0) {
            AppGlobals.logSink.info("Exit the welcome screen (non-empty list of accounts)")
            finish()
            return
        }
        // The receiver is registered before the layout is inflated. Even the failure paths below
        // that finish the activity get it unregistered in onDestroy.
        if (welcomeFinishReceiver == null) {
            welcomeFinishReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) {
                    if (intent.action == "finish_welcome_activity") {
                        this@WelcomeActivity.finish()
                    }
                }
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(welcomeFinishReceiver!!, IntentFilter("finish_welcome_activity"))
        }
        // An inflation failure is logged and the activity finishes instead of continuing without a
        // layout.
        try {
            when (screenMode) {
                ScreenMode.DEFAULT -> {
                    setContentView(R.layout.activity_welcome)
                }
            }
        } catch (e: Throwable) {
            Log2.logException("Can't start welcome activity", e)
            finish()
            return
        }
        // Logged only on a fresh start, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            val analytics = AppServices.getLogger()
            val event = AnalyticsEvent("welcome_screen_view")
            event.setFlags(16)
            analytics.logEvent(AuthEvent(event))
        }
        AppState.getNavigator()?.refresh(false)
        logoImageView = findViewById<View>(R.id.logoImageView) as ImageViewEx?
        sloganTextView = findViewById<View>(R.id.sloganTextView) as TextView?
        signInButton = findViewById<View>(R.id.signInButton) as Button?
        signUpButton = findViewById<View>(R.id.signUpButton) as Button?
        seldezoWorkButton = findViewById<View>(R.id.seldezoWorkButton) as Button?
        val imageView = findViewById<View>(R.id.illustrationImageView) as LottieAnimationView?

        val logoView = logoImageView
        // If any of the five required views is missing, this logs and finishes. Listeners and
        // texts are applied only when all five exist.
        if (logoView == null || sloganTextView == null || signInButton == null || signUpButton == null || seldezoWorkButton == null) {
            Log2.logException("Can't start welcome activity", null)
            finish()
        } else {
            logoView.setImageDrawable(Icons.cache.getLogoDrawable())
            signUpButton?.setOnClickListener(ActionClickListener3(this, 2))
            signInButton?.setOnClickListener(WelcomeClickListener(1, this))
            seldezoWorkButton?.setOnClickListener(WelcomeClickListener2(this, 1))
            onLoaded()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (welcomeFinishReceiver != null) {
            LocalBroadcastManager.getInstance(this@WelcomeActivity).unregisterReceiver(welcomeFinishReceiver!!)
            // Clearing the field after unregistering keeps a later pass from unregistering the
            // same receiver again.
            welcomeFinishReceiver = null
        }
    }

    override fun onResume() {
        super.onResume()
        AppServices.getLogger().trackScreen("/Welcome", null)
    }

    override fun hasAccountsUi(): Boolean {
        return true
    }

    override fun usesSignin(): Boolean {
        return true
    }
}
