/*
 * Shows a pager of dispatch calls with previous and next buttons, bound to a
 * DispatchCallViewModel, and collapses or expands the panel as the model's availability changes.
 * showViewModel swaps the model and drops the old observers. release inflates the panel on first
 * use, sets the pager adapter for the current model and applies visibility. bindCurrentView
 * attaches observers and button listeners once per model and view, guarded by the initialized
 * flag. The view is kept only through a weak reference.
 */
package app.dispatch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import app.icons.IconTint
import app.icons.Icons
import com.ibnux.banten.R
import com.seldezo.ui.HeightAnimator
import java.lang.ref.WeakReference

class DispatchQueueView(
    private val lifecycleOwner: LifecycleOwner,
    private val root: ViewGroup,
    private val inflater: LayoutInflater
) : PanelHolder<DispatchCallViewModel> {

    /**
     * When true, visibility changes animate the panel's height instead of switching at once.
     */
    private var animateChanges: Boolean = false
    private var currentModel: DispatchCallViewModel? = null
    private var animator: HeightAnimator? = null
    private var viewRef: WeakReference<View>? = null
    /**
     * Reset by showViewModel, and set once bindCurrentView has attached observers for the current
     * model and view.
     */
    private var initialized: Boolean = false
    /**
     * The last target visibility, which can differ from the view's own visibility while an
     * animation runs.
     */
    private var visibility: Int = View.VISIBLE

    fun getCurrentModel(): DispatchCallViewModel? {
        return currentModel
    }

    fun setAnimated(animated: Boolean) {
        animateChanges = animated
    }

    /**
     * A null model or null availability counts as hidden. Example: the target is VISIBLE and
     * availability turns false. Any running animation is cancelled and the view is snapped to
     * VISIBLE, then the target becomes GONE and the view is either collapsed by animation or set
     * GONE at once.
     */
    private fun updateVisibility(view: View, viewModel: DispatchCallViewModel?) {
        val showQueue = viewModel?.availability?.value ?: false
        val newVisibility = if (showQueue) View.VISIBLE else View.GONE
        if (visibility == newVisibility) {
            // no-op
        } else {
            if (animator != null) {
                animator?.cancel()
                // Snaps the view to the old target before the new change is applied.
                view.visibility = visibility
                animator = null
            }
            visibility = newVisibility
            if (!animateChanges) {
                view.visibility = newVisibility
            } else {
                animator = if (newVisibility == View.VISIBLE) {
                    HeightAnimator.HeightAnimatorFactory.expandView(view)
                } else {
                    HeightAnimator.HeightAnimatorFactory.collapseView(view)
                }
            }
        }
    }

    override val viewModel: DispatchCallViewModel?
        get() = currentModel

    override fun showViewModel(viewModel: DispatchCallViewModel?) {
        // Passing the same model is a no-op. The previous model's observers are removed per owner,
        // but the pager adapter keeps the old model until the next release.
        if (currentModel == viewModel) return
        val prevModel = currentModel
        if (prevModel != null) {
            prevModel.availability.removeObservers(lifecycleOwner)
            prevModel.multipleItems.removeObservers(lifecycleOwner)
            prevModel.hasPrevious.removeObservers(lifecycleOwner)
            prevModel.hasNext.removeObservers(lifecycleOwner)
            prevModel.items.removeObservers(lifecycleOwner)
            prevModel.selection.removeObservers(lifecycleOwner)
        }
        initialized = false
        currentModel = viewModel
        // Binds now only if a view already exists; otherwise createView does it.
        bindCurrentView()
    }

    /**
     * A disabled button keeps the same icon, tinted grey.
     */
    private fun setNavButtonState(button: View, enabled: Boolean, iconKey: String?) {
        button.isEnabled = enabled
        if (enabled) {
            Icons.setDrawable(button, iconKey)
        } else {
            Icons.setDrawableForStyle(button, iconKey, IconTint.GREY)
        }
    }

    private fun updateKeyVisibility(viewModel: DispatchCallViewModel, prevButton: View, nextButton: View) {
        // Null counts as a single item, so both buttons are hidden.
        val visible = viewModel.multipleItems.value ?: false
        val newVisibility = if (visible) View.VISIBLE else View.GONE
        prevButton.visibility = newVisibility
        nextButton.visibility = newVisibility
    }

    private fun bindCurrentView() {
        val model = currentModel ?: return
        // Missing model or view returns before initialized is set, so a later call can still bind.
        val view = viewRef?.get() ?: return
        if (initialized) return
        initialized = true

        val prevButton: ImageButton = view.findViewById(R.id.dispatch_queue_prev)
        val nextButton: ImageButton = view.findViewById(R.id.dispatch_queue_next)
        val pager: ViewPager2 = view.findViewById(R.id.dispatch_queue_pager)

        // release finds the existing view here, so it only matches the adapter to this model and
        // applies visibility without inflating again.
        release()
        model.availability.observe(lifecycleOwner, Observer { updateVisibility(view, model) })
        model.multipleItems.observe(lifecycleOwner, Observer { updateKeyVisibility(model, prevButton, nextButton) })
        model.hasPrevious.observe(lifecycleOwner, Observer { setNavButtonState(prevButton, it, "ic_navigate_previous") })
        model.hasNext.observe(lifecycleOwner, Observer { setNavButtonState(nextButton, it, "ic_navigate_next") })
        // Each selection pairs a page index with whether the pager should animate the scroll.
        model.selection.observe(lifecycleOwner, Observer { pager.setCurrentItem(it.first, it.second) })
        // Passes the page the pager already shows to the model, before the initial button states
        // below are read from it.
        model.select(pager.currentItem, false)
        updateVisibility(view, model)
        prevButton.setOnClickListener { model.selectPrevious() }
        nextButton.setOnClickListener { model.selectNext() }
        updateKeyVisibility(model, prevButton, nextButton)
        // Initial states are applied directly from the current values; a null value leaves the
        // button disabled.
        var enabledValue = model.hasPrevious.value
        setNavButtonState(prevButton, enabledValue ?: false, "ic_navigate_previous")
        enabledValue = model.hasNext.value
        val nextIconKey = "ic_navigate_next"
        setNavButtonState(nextButton, enabledValue ?: false, nextIconKey)
    }

    private fun createView(): View {
        // Inflating with attachToRoot true returns root, so the panel is found by id inside it.
        val view = inflater.inflate(R.layout.dispatch_queue, root, true).findViewById<View>(R.id.dispatch_queue_root)
        val pager = view.findViewById<ViewPager2>(R.id.dispatch_queue_pager)
        // Set before bindCurrentView so that its nested release finds this view instead of
        // inflating another one.
        viewRef = WeakReference<View>(view)
        bindCurrentView()
        // Registered only here, so once for each inflated view.
        pager.registerOnPageChangeCallback(PageSelectionCallback(this))
        return view
    }

    /**
     * Inflates the panel if no view is referenced, then matches the pager adapter to the current
     * model. With no model, the adapter is cleared and the panel hidden; otherwise a new adapter
     * is made only when the present one belongs to another model.
     */
    override fun release() {
        val view = viewRef?.get() ?: createView()
        val pager = view.findViewById<ViewPager2>(R.id.dispatch_queue_pager)
        val viewModel = currentModel
        if (viewModel == null) {
            pager.adapter = null
            updateVisibility(view, null)
        } else {
            val pagerAdapter = pager.adapter as? CallPagerAdapter
            if (pagerAdapter?.viewModel != viewModel) {
                // The view's context must be an AppCompatActivity, or this cast throws.
                val adapter = view.context as AppCompatActivity
                pager.adapter = CallPagerAdapter(adapter, viewModel)
            }
            updateVisibility(view, viewModel)
        }
    }

    /**
     * Static entry points for observer classes, running the same updates as the observer lambdas
     * in bindCurrentView.
     */
    companion object {
        /** The observers' work by name, for the observer classes (ViewStateObserver and others). */
        @JvmStatic
        fun onCurrentViewChanged(owner: DispatchQueueView, model: DispatchCallViewModel, view: View) =
            owner.updateVisibility(view, model)

        @JvmStatic
        fun onQueueChanged(owner: DispatchQueueView, model: DispatchCallViewModel, prevButton: View, nextButton: View) =
            owner.updateKeyVisibility(model, prevButton, nextButton)

        @JvmStatic
        fun onNextEnabledChanged(owner: DispatchQueueView, nextButton: View, enabled: Boolean) =
            owner.setNavButtonState(nextButton, enabled, "ic_navigate_next")
    }
}
