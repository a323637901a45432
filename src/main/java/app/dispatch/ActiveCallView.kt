/*
 * Shows the active dispatch call as a panel inside root, in place of contactDetailsView, and
 * routes its clicks and navigation events to an ActiveCallViewModel. showViewModel moves the
 * LiveData observers from the previous model to the new one. release then inflates or reuses the
 * call view, wires its buttons and binds the current values, or it removes the view when no model
 * is set. The view is held only through a weak reference, so every bind step first looks the view
 * up and does nothing when it is gone.
 */
package app.dispatch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.icons.IconTint
import app.icons.Icons
import app.navigation.Destination
import com.ibnux.banten.R
import com.seldezo.ui.ProfileImageView
import java.lang.ref.WeakReference

class ActiveCallView(
    private val root: ViewGroup,
    private val contactDetailsView: View,
    private val lifecycleOwner: LifecycleOwner,
    private val inflater: LayoutInflater
) : PanelHolder<ActiveCallViewModel> {

    /**
     * Set only through showViewModel, which also moves the observers; release decides from it
     * whether the call panel is shown or removed.
     */
    override var viewModel: ActiveCallViewModel? = null
        private set

    /**
     * Filled by release after inflating. A cleared or collected reference makes getView return
     * null, and the next release then inflates a new view.
     */
    private var callViewRef: WeakReference<View>? = null

    /**
     * Reads the model's current value rather than the value an observer was handed, so the same
     * method serves both the observers and release.
     */
    fun bindProfileImage() {
        getView()?.findViewById<ProfileImageView>(R.id.active_call_profile)?.setOnlyTileIcon(viewModel?.getProfileImage()?.value, null)
    }

    private fun bindChannel() {
        getView()?.findViewById<TextView>(R.id.active_call_channel)?.text = viewModel?.getChannelName()?.value
    }

    private fun bindName() {
        getView()?.findViewById<TextView>(R.id.active_call_name)?.text = viewModel?.getContactName()?.value
    }

    /**
     * Passing the same model again is a no-op, so observers are never added twice. The old model's
     * observers are removed per owner before the new model's are added. Each observer only rebinds
     * one widget or forwards call events; building the view itself is left to release.
     */
    override fun showViewModel(viewModel: ActiveCallViewModel?) {
        val oldViewModel = this.viewModel
        if (oldViewModel != viewModel) {
            oldViewModel?.getProfileImage()?.removeObservers(lifecycleOwner)
            oldViewModel?.getContactName()?.removeObservers(lifecycleOwner)
            oldViewModel?.getChannelName()?.removeObservers(lifecycleOwner)
            oldViewModel?.getCallEvents()?.removeObservers(lifecycleOwner)
            if (viewModel != null) {
                viewModel.getProfileImage().observe(lifecycleOwner, Observer { bindProfileImage() })
                viewModel.getContactName().observe(lifecycleOwner, Observer { bindName() })
                viewModel.getChannelName().observe(lifecycleOwner, Observer { bindChannel() })
                // Call events are handled with the model captured here, not with this.viewModel.
                viewModel.getCallEvents().observe(lifecycleOwner, Observer { callEvent ->
                    onCallEventChanged(viewModel, callEvent)
                })
            }
            this.viewModel = viewModel
        }
    }

    /**
     * The destination gets the call view's context, which is null when the view no longer exists,
     * before it goes to the settings navigator. The null the model posts right after each real
     * event is ignored.
     */
    private fun onCallEventChanged(viewModel: ActiveCallViewModel, callEvent: Destination?) {
        if (callEvent != null) {
            callEvent.context = getView()?.context
        }
        if (callEvent != null) {
            viewModel.environment.settings.navigate(callEvent)
        }
    }

    private fun inflateCallView(): View {
        // Inflating with attachToRoot true returns root, so the call panel is looked up by id
        // inside it. It then takes the place of the contact details, which stay laid out but
        // invisible.
        val view = inflater.inflate(R.layout.dispatch_active_call, root, true).findViewById<View>(R.id.dispatch_active_call_root)
        view.visibility = View.VISIBLE
        contactDetailsView.visibility = View.INVISIBLE
        return view
    }

    /**
     * With no model, it detaches the call view from its parent, drops the weak reference and shows
     * the contact details again. With a model, it reuses or inflates the view and sets every
     * listener and text again, so it can run any number of times.
     */
    override fun release() {
        if (viewModel == null) {
            val view = getView()
            (view?.parent as? ViewGroup)?.removeView(view)
            callViewRef?.clear()
            contactDetailsView.visibility = View.VISIBLE
            return
        }
        val view = getView() ?: inflateCallView()
        callViewRef = WeakReference<View>(view)
        // The listeners read viewModel at click time, so a later showViewModel changes their
        // target without rewiring them.
        view.setOnClickListener { viewModel?.reloadCallInfoOnError() }
        val endCallButton = view.findViewById<Button>(R.id.call_end_button)
        endCallButton.text = viewModel?.getEndCallText()?.value
        endCallButton.setOnClickListener { viewModel?.joinCallChannel() }
        val historyButton = view.findViewById<View>(R.id.view_history_button)
        Icons.setDrawableForStyle(historyButton, "ic_clock", IconTint.WHITE)
        historyButton.setOnClickListener { viewModel?.reloadCallInfo() }
        // Binds the values already present, which the observers could not apply while no view
        // existed.
        bindProfileImage()
        bindChannel()
        bindName()
    }

    private fun getView(): View? = callViewRef?.get()

    /**
     * Static entry points that run the same actions as the listeners and observer set up above,
     * each reading the panel's current model; with no model the three click actions do nothing.
     */
    companion object {
        /** The call view's click (DispatchClickListener2 kind 0): reloads the call info after an error. */
        @JvmStatic
        fun onReloadRequested(view: ActiveCallView) {
            view.viewModel?.reloadCallInfoOnError()
        }

        /** The history button's click (ActionClickListener kind 0). */
        @JvmStatic
        fun onRetryRequested(view: ActiveCallView) {
            view.viewModel?.reloadCallInfo()
        }

        /** The end-call button's click (ForwardClickListener): joins the call's channel. */
        @JvmStatic
        fun onJoinRequested(view: ActiveCallView) {
            view.viewModel?.joinCallChannel()
        }

        /** The contact name's observer (MultiStringObserver kind 0). */
        @JvmStatic
        fun onNameUpdated(view: ActiveCallView) = view.bindName()
    }
}
