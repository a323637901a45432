/*
 * Shows a call banner inside root while the bound CallViewModel reports active, trading places
 * with detailsView and moving the panel's actions button. Binding a view model through
 * showViewModel detaches the old LiveData observers and attaches new ones, each of which refreshes
 * one part of the banner. The banner view is held only through a WeakReference, so every updater
 * looks it up again and returns quietly when it is gone. release() reuses or inflates the banner
 * and repaints it completely from current values, or hides it when there is no view model or
 * context.
 */
package app.dispatch

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.calls.CallContext
import app.icons.Icons
import com.ibnux.banten.R
import com.seldezo.ui.ButtonController
import com.seldezo.ui.ProfileImageView
import java.lang.ref.WeakReference

class DispatchBanner(
    private val root: ViewGroup,
    private val detailsView: View,
    private val panel: ButtonController,
    private val lifecycleOwner: LifecycleOwner,
    private val inflater: LayoutInflater,
    private val environment: CallContext) : PanelHolder<CallViewModel> {

    /**
     * Setting the same instance again does nothing, so observers are never registered twice;
     * removeObservers drops every observer this lifecycleOwner put on the old model's LiveData, so
     * an unbound model stops repainting the banner.
     */
    private var state: CallViewModel? = null
        set(value) {
            val vm = value
            val old = field
            if (old !== vm) {
                old?.activeLive?.removeObservers(lifecycleOwner)
                old?.imageLive?.removeObservers(lifecycleOwner)
                old?.canEndCallLive?.removeObservers(lifecycleOwner)
                old?.endCallTextLive?.removeObservers(lifecycleOwner)
                old?.endCallHiddenLive?.removeObservers(lifecycleOwner)
                old?.nameLive?.removeObservers(lifecycleOwner)
                old?.statusLive?.removeObservers(lifecycleOwner)
                if (vm != null) {
                    vm.activeLive.observe(lifecycleOwner, Observer {
                        showBanner(vm)
                    })
                    // Called directly as well, so the banner matches activeLive right away instead
                    // of waiting for an observer delivery.
                    showBanner(vm)
                    vm.nameLive.observe(lifecycleOwner, Observer {
                        updatePrimaryText()
                    })
                    vm.statusLive.observe(lifecycleOwner, Observer {
                        updateSecondaryText()
                    })
                    vm.imageLive.observe(lifecycleOwner, Observer {
                        updateAvatar()
                    })
                    vm.canEndCallLive.observe(lifecycleOwner, Observer {
                        updateEndButton()
                    })
                    vm.endCallTextLive.observe(lifecycleOwner, Observer {
                        updateEndButton()
                    })
                    vm.endCallHiddenLive.observe(lifecycleOwner, Observer {
                        updateToggleIcon()
                    })
                }
                field = vm
            }
        }

    override fun showViewModel(value: CallViewModel?) {
        state = value
    }

    override fun release() {
        // Inflating with attachToRoot true returns root, so findViewById is what locates the
        // banner; the fresh WeakReference replaces any earlier one.
        val weak: View = bannerView ?: inflater.inflate(R.layout.banner_talk_screen, root, true)
            .findViewById<View>(R.id.dispatch_banner_root)
        bannerRef = WeakReference(weak)
        val context = weak.context
        val vm = state
        if ((context != null) && (vm != null)) {
            updateAvatar()
            // Resolve the color attribute from the theme, falling back to a fixed color
            val color = (vm.backgroundColorLive.value ?: R.attr.talkPanelColor).let { attr ->
                val typedValue = TypedValue()
                if (context.theme.resolveAttribute(attr, typedValue, true)) {
                    typedValue.data
                } else {
                    context.resources.getColor(R.color._K15)
                }
            }
            weak.setBackgroundColor(color)
            setBannerVisibility(weak, vm)
            updatePrimaryText()
            updateSecondaryText()
            updateEndButton()
            updateToggleIcon()
        } else {
            // Without a view model or context, the banner is forced to GONE and the details view
            // and panel are restored.
            weak.visibility = View.GONE
            hideBanner()
        }
    }

    /**
     * Read on every access, so it turns null once the inflated view is no longer strongly held
     * elsewhere.
     */
    private val bannerView: View?
        get() = bannerRef?.get()

    private var bannerRef: WeakReference<View?>? = null

    /**
     * The banner is inflated only when the call is active: with activeLive false and no view,
     * nothing happens; when it later turns true, the layout is inflated, dispatch_actions becomes
     * the panel's secondary button and the banner turns VISIBLE.
     */
    private fun showBanner(vm: CallViewModel) {
        val active = vm.activeLive.value == true
        var bannerView = bannerView
        if (bannerView == null) {
            if (!active) {
                return
            }
            bannerView = inflater.inflate(R.layout.banner_talk_screen, root, true)
                .findViewById<View>(R.id.dispatch_banner_root)
        }
        bannerRef = WeakReference(bannerView)
        if (active) {
            panel.setSecondaryButton(
                bannerView
                    ?.findViewById(R.id.dispatch_actions)
            )
        } else {
            hideBanner()
        }
        // Returns when the inflated layout has no dispatch_banner_root view.
        bannerView = bannerView ?: return
        setBannerVisibility(bannerView, vm)
    }

    /**
     * Returns early when the banner already has the wanted visibility, so detailsView and the
     * panel are changed only on a real transition.
     */
    private fun setBannerVisibility(bannerView: View, vm: CallViewModel) {
        val desiredVisibility = if (vm.activeLive.value == true) View.VISIBLE else View.GONE
        if (bannerView.visibility == desiredVisibility) {
            return
        }

        if (desiredVisibility == View.VISIBLE) {
            bannerView.visibility = desiredVisibility
            // INVISIBLE rather than GONE keeps the details view's space in the layout while the
            // banner covers it.
            detailsView.visibility = View.INVISIBLE
            panel.setState(false, false, true)
        } else {
            // Only the banner is changed here; restoring detailsView and the panel is left to
            // hideBanner.
            bannerView.visibility = desiredVisibility
        }
    }

    /**
     * Hands dispatch_actions back as the panel's primary button, then hides the panel, so the
     * isVisible() passed to setState is read after hide() has run.
     */
    private fun hideBanner() {
        detailsView.visibility = View.VISIBLE
        panel.setPrimaryButton(
            bannerView
                ?.findViewById(R.id.dispatch_actions)
        )
        panel.hide()
        panel.setState(panel.isVisible(), false, true)
    }

    /**
     * The icon is picked from the panel's visibility as it stands before the hide or show below,
     * which follows endCallHiddenLive; nothing happens without a view model or the actions button.
     */
    private fun updateToggleIcon() {
        val vm = state
        if (vm != null) {
            val actionsButton = bannerView
                ?.findViewById<ImageButton>(R.id.dispatch_actions)
            if (actionsButton != null) {
                Icons.setDrawable(actionsButton, if (panel.isVisible()) "ic_collapse" else "ic_expand")
                if (vm.endCallHiddenLive.value == true) {
                    panel.hide()
                } else {
                    panel.show()
                }
            }
        }
    }

    /**
     * The click listener is replaced on every call so it closes over the current model. The button
     * is VISIBLE only when canEndCallLive is exactly true; false or null gives GONE, and
     * visibility is written only when it differs.
     */
    internal fun updateEndButton() {
        val vm = state ?: return
        val context: Context = bannerView?.context ?: return
        val endCallButton = bannerView
            ?.findViewById<Button>(R.id.call_end_button) ?: return
        endCallButton.setOnClickListener {
            vm.notifyCallAdded()
        }
        // endCallTextColorLive holds a theme attribute id, resolved the same way as the
        // background, with dispatchTextNormalColor as the default.
        endCallButton.setTextColor(
            (vm.endCallTextColorLive.value ?: R.attr.dispatchTextNormalColor)
                .let { attribute ->
                    val typedValue = TypedValue()
                    if (context.theme.resolveAttribute(attribute, typedValue, true)) typedValue.data
                    else context.resources.getColor(R.color._K15)
                }
        )

        endCallButton.text = vm.endCallTextLive.value
        val canEndCall = vm.canEndCallLive.value != true
        if (endCallButton.visibility != View.GONE && canEndCall) {
            endCallButton.visibility = View.GONE
        } else if (endCallButton.visibility != View.VISIBLE && !canEndCall) {
            endCallButton.visibility = View.VISIBLE
        }
    }

    /**
     * Shares textColorLive with the secondary text, so both lines always use the same color;
     * returns early when the banner, the view or the model is missing.
     */
    private fun updatePrimaryText() {
        val context: Context = bannerView?.context ?: return
        val primaryText = bannerView
            ?.findViewById<TextView>(R.id.primary_text) ?: return
        var vm = state ?: return
        val textColor = (vm.textColorLive.value ?: R.attr.dispatchTextNormalColor).let { attribute ->
            val typedValue = TypedValue()
            if (context.theme.resolveAttribute(attribute, typedValue, true)) {
                typedValue.data
            } else {
                context.resources.getColor(R.color._K15)
            }
        }

        primaryText.text = state?.nameLive?.value
        primaryText.setTextColor(textColor)
    }

    /**
     * Same color resolution as the primary text, but the text comes from statusLive.
     */
    internal fun updateSecondaryText() {
        val context = bannerView?.context ?: return
        val secondaryText = bannerView
            ?.findViewById<TextView>(R.id.secondary_text) ?: return
        val vm = state ?: return
        val textColor = (vm.textColorLive.value ?: R.attr.dispatchTextNormalColor).let { attribute ->
            val typedValue = TypedValue()
            if (context.theme.resolveAttribute(attribute, typedValue, true)) {
                typedValue.data
            } else {
                context.resources.getColor(R.color._K15)
            }
        }

        secondaryText.text = state?.statusLive?.value
        secondaryText.setTextColor(textColor)
    }

    /**
     * A null image from imageLive is passed through unchanged; nothing happens when the banner or
     * the profile view is absent.
     */
    internal fun updateAvatar() {
        bannerView?.findViewById<ProfileImageView>(R.id.driver_call_profile)
            ?.setOnlyTileIcon(state?.imageLive?.value, null)
    }

    override val viewModel: CallViewModel?
        get() = state

    companion object {
        /** The observers' work by name, for the observer classes (PairedActionObserver and others). */
        @JvmStatic
        fun onStateChanged(banner: DispatchBanner, vm: CallViewModel) = banner.showBanner(vm)

        @JvmStatic
        fun onPrimaryChanged(banner: DispatchBanner) = banner.updatePrimaryText()

        @JvmStatic
        fun onEndButtonChanged(banner: DispatchBanner) = banner.updateEndButton()

        @JvmStatic
        fun onToggleClicked(banner: DispatchBanner) = banner.updateToggleIcon()
    }
}
