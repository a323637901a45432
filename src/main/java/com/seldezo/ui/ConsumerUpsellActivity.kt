/*
 * Shows upsell content from the provider returned by AppState.getNavigator() as a list with a
 * call-to-action button. If there is no provider, or no content once loading ends, it opens a
 * promo page and finishes instead. onCreate refreshes the provider and sizes the list and button.
 * It then either populates at once or shows a spinner and checks again after 2000 ms through
 * onUpsellLoaded. showItem repopulates when a matching event arrives, so late content updates the
 * list in place. onResume sets entrySource from intent extras, and the button's campaign link is
 * built from that value.
 */
package com.seldezo.ui

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ListView
import analytics.AnalyticsEvent
import analytics.AuthEvent
import app.ui.AppGlobals
import app.core2.AppState
import app.core2.ImageUtils
import app.core2.TrackingUrls
import app.core2.UpsellData
import app.core2.UpsellProvider
import com.ibnux.banten.R
import events.Event
import app.chat.AppServices
import kotlin.math.min

class ConsumerUpsellActivity : SeldezoActivity() {

    companion object {
        /**
         * Called once the loading delay has passed. Shows the upsell content, or the promo page
         * when there is no content.
         */
        @JvmStatic
        fun onUpsellLoaded(activity: ConsumerUpsellActivity, provider: UpsellProvider) {
            activity.hideProgress() // Hide the loading spinner.
            if (provider.hasContent()) {
                activity.populateUpsell()
            } else {
                activity.openPromoPage()
                return
            }
        }

        /**
         * Builds the campaign URL from the current upsell and entrySource and opens it with
         * ACTION_VIEW; any failure, such as no app able to handle the URL, is swallowed, so the
         * tap simply does nothing.
         */
        @JvmStatic
        fun openUpsellLink(activity: ConsumerUpsellActivity, view: View) {
            try {
                val campaignUrl = activity.upsell?.getCampaignUrl(activity.entrySource)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(campaignUrl))
                view.context.startActivity(intent)
            } catch (e: Throwable) {
                // No handler for this url
            }
        }
    }

    /**
     * Last data taken from the navigator in populateUpsell; stays null until then.
     */
    private var upsell: UpsellData? = null
    /**
     * Defaults to SETTINGS and is replaced in onResume by the first matching intent extra.
     */
    private var entrySource = UpsellProvider.EntryPoint.SETTINGS

    /**
     * Reads the navigator again rather than taking a provider argument, so it always shows
     * whatever AppState holds at call time.
     */
    private fun populateUpsell() {
        // Returns silently when the layout was never set, as on the paths where onCreate opens the
        // promo page before setContentView.
        val lstView = findViewById<ListView>(R.id.consumerUpsellContentListView) ?: return

        val upsellProvider = AppState.getNavigator()

        // The content is ready, so the loading indicator is no longer needed
        if (upsellProvider != null && upsellProvider.hasContent()) {
            hideProgress()
        }

        setTitle(upsellProvider?.heading)
        upsell = upsellProvider?.data
        // An adapter already on the list is reused and only notified, so repeated calls from
        // showItem don't replace it.
        var adapter = lstView.adapter as? ConsumerUpsellAdapter
        val isNew = (adapter == null)
        if (adapter == null) {
            adapter = ConsumerUpsellAdapter()
        }
        adapter.setTitle(upsell?.title)
        adapter.setSubtitle(upsell?.subtitle)
        adapter.setEntries(upsell?.items)
        adapter.setIcons(upsell?.images)
        // Scroll state is saved before the adapter is attached or notified and restored
        // afterwards, so a refresh keeps the user's position.
        val pos = lstView.onSaveInstanceState()
        if (isNew) {
            lstView.adapter = adapter
        } else {
            adapter.notifyDataSetChanged()
        }
        if (pos != null) {
            lstView.onRestoreInstanceState(pos)
        }

        // With a null buttonText the button keeps whatever text and listener it had before.
        if (upsell?.buttonText != null) {
            val btn = findViewById<View>(R.id.consumerUpsellButton) as? Button
            if (btn != null) {
                btn.text = upsell?.buttonText
                btn.setOnClickListener { view -> openUpsellLink(this, view) }
            }
        }
    }

    /**
     * Finishes the screen even if no app opens the link, because startActivitySafely is given the
     * intent and the activity closes right after.
     */
    private fun openPromoPage() {
        val promoUrl = TrackingUrls.buildUtmUrl("https://teamapp.example", "zellowork_promo", "")
        startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse(promoUrl)), null)
        finish();
    }

    /**
     * Only events whose type equals 127 rebuild the list; all others get just the base handling.
     */
    override fun showItem(event: Event) {
        super.showItem(event)
        if (event.getType() == 127) {
            populateUpsell()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If upsell provider is not available then that means there is no upsell to show. So, in
        // this case, just open the promo link and exit.
        val provider = AppState.getNavigator() ?: run {
            openPromoPage()
            return
        }

        // If this is a fresh (not restored) activity, then log an event to indicate this fact.
        if (savedInstanceState == null) {
            AppServices.getLogger().logEvent(
                AuthEvent(
                    AnalyticsEvent("zellowork_promo_view")
                        .apply { withFlags(16) }))
        }
        // Refresh is requested before isLoading is read below, so that check sees the refreshed
        // state.
        provider.refresh(true)

        setContentView(R.layout.activity_consumer_upsell)

        // Get the screen dimensions and set list alignment if necessary
        val config = AppGlobals.appContext.resources.configuration
        // The mask keeps only the size bits; on large and xlarge screens the list width is capped.
        val screenLayout = config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE ||
            screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            val width = ImageUtils.getLandscapeDisplayDimension(this)
            val height = ImageUtils.getPortraitDisplayDimension(this)
            // Uses the smaller of the two returned dimensions, e.g. 1200 and 1920 give a width of
            // 1200.
            UiUtils.setWidth(
                findViewById<ListView>(R.id.consumerUpsellContentListView),
                min(width, height))
        }

        val viewById = findViewById<View>(R.id.consumerUpsellButton)
        // The button width is set to the profile picture inner size; a view that isn't a Button is
        // passed as null.
        UiUtils.setWidth(viewById as? Button, SeldezoActivity.getProfilePictureInnerSize())

        setTitle(provider.heading);
        // While loading, the final decision is deferred to the delayed check; otherwise it is made
        // right away.
        if (provider.isLoading()) {
            showProgress(AppState.getLanguageManager().getString("upsell_loading"))
            // After 2000 ms, shows whatever the provider holds then, or the promo page if it is
            // still empty, unless this screen has already closed.
            AppState.getUiRunner().postDelayed({
                if (!isFinishing && !isDestroyed) onUpsellLoaded(this, provider)
            }, 2000)
        } else {
            if (!provider.hasContent()) {
                openPromoPage()
                return
            } else {
                populateUpsell()
            }
        }
    }

    /**
     * Only the home button is handled; it closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }

    /**
     * The branches are checked in order and the first true extra wins, e.g. fromAddAccount gives
     * ADD_ACCOUNT and the path "/Settings/AddAccount/ConsumerUpsell". With no matching extra,
     * entrySource keeps its earlier value and the path is just "ConsumerUpsell".
     */
    override fun onResume() {
        super.onResume()
        var clearAnalyticsPrefix = ""
        when {
            intent.getBooleanExtra("fromOptions", false) -> {
                entrySource = UpsellProvider.EntryPoint.SETTINGS
                clearAnalyticsPrefix = "/Settings/"
            }
            intent.getBooleanExtra("fromAddAccount", false) -> {
                entrySource = UpsellProvider.EntryPoint.ADD_ACCOUNT
                clearAnalyticsPrefix = "/Settings/AddAccount/"
            }
            intent.getBooleanExtra("fromConsumerSignInSeldezoWorkToggled", false) -> {
                entrySource = UpsellProvider.EntryPoint.CONSUMER_SIGN_IN_SELDEZO_WORK_TOGGLED
                clearAnalyticsPrefix = "/ConsumerSignInSeldezoWorkToggled/"
            }
            intent.getBooleanExtra("fromSeldezoWorkSignIn", false) -> {
                entrySource = UpsellProvider.EntryPoint.SELDEZO_WORK_SIGN_IN
                clearAnalyticsPrefix = "/SeldezoWorkSignIn/"
            }
        }
        val analyticsPath = "${clearAnalyticsPrefix}ConsumerUpsell"
        AppServices.getLogger().setProperty(analyticsPath, null)
    }

}
