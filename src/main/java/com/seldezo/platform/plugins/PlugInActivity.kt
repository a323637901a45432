/*
 * Hosts a plug-in screen described by a PlugInActivityRequest taken from the intent. onCreate
 * builds the request's view model through PlugInViewModelFactory and inflates its layout with data
 * binding. It then attaches an observer to each of the model's LiveData fields. Back presses go
 * first to a BackHandler fragment and then follow the request's back action. The options menu is
 * rebuilt from the model's items each time it is prepared, and a selection is routed back to the
 * matching item.
 */
package com.seldezo.platform.plugins

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.ibnux.banten.R
import com.seldezo.onboarding.view.LayoutProgressObserver
import com.seldezo.onboarding.view.MultiTargetObserver
import com.seldezo.plugins.PlugInActivityRequest
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInViewModel
import com.seldezo.ui.KeyboardUtils
import com.seldezo.ui.viewmodel.ViewModelHost
import dagger.hilt.android.AndroidEntryPoint
import app.dialogs.BackHandler
import app.dialogs.PlugInViewModelFactory
import app.dispatch.ActivityMenuObserver
import app.dispatch.EventObserver
import app.dispatch.TaggedObserver
import app.dispatch.TargetObserver
import app.dispatch.UiObserver
import app.dispatch.VisibilityObserver
import app.dispatch.VisibilityObserver2
import javax.inject.Inject

@AndroidEntryPoint
class PlugInActivity: Hilt_PlugInActivity(), ViewModelHost {
	companion object {
		const val ZERO = 0

		@JvmStatic
		fun applyNavigationIcon(activity: PlugInActivity, drawable: Drawable?) {
			activity.getTitleBar()?.setNavIcon(drawable)
		}

		@JvmStatic
		fun updateTitle(activity: PlugInActivity, title: String?) {
			// A null title falls back to the activity label; otherwise the model's current icon is
			// shown along with the text.
			if (title == null) {
				activity.resetTitle()
			} else {
				activity.showTitle(title, activity.viewModel?.icon?.value)
			}
		}
	}

	private var request: PlugInActivityRequest? = null
	private var viewModel: PlugInViewModel? = null

	/** The toolbar that onCreate made the support action bar; null for layouts without one. */
	private fun getTitleBar(): Toolbar? = findViewById(R.id.toolbar)

	/** Without a title from the model the bar shows the activity's own label. */
	private fun resetTitle() {
		supportActionBar?.title = title
	}

	private fun showTitle(text: String, icon: Drawable?) {
		supportActionBar?.title = text
		getTitleBar()?.setNavIcon(icon)
	}

	@Inject
	lateinit var environment: PlugInEnvironment

	override val model: ViewModel?
		get() = viewModel

	override fun usesSignin() = viewModel?.isEnabledByDefault() ?: false

	override fun onBackPressed() {
		val targetFragment = supportFragmentManager.fragments.firstOrNull { it is BackHandler } as? BackHandler
		if (targetFragment?.onBackPressed() == true) {
			return
		}
		// The backAction ordinal picks the fallback. 0 (or a missing request or action) does
		// nothing, 1 finishes the whole task affinity and 2 runs the default back behaviour; any
		// other ordinal also does nothing.
		val defaultBehavior = request?.backAction?.ordinal ?: ZERO
		if (defaultBehavior != ZERO) {
			when (defaultBehavior) {
				1 -> finishAffinity()
				2 -> super.onBackPressed()
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		log.warn("(PlugInActivity) onCreate")
		// Returning before the request is read leaves request and viewModel null, so later
		// callbacks see no model and build no menu items.
		if (!environment.isClientReady) {
			log.info("(PlugInActivity) App is still initializing, closing")
			finish()
			// Skip loading entirely
			return
		}
		request = intent.getParcelableExtra("extra_activity_request")
		val modelType = request?.viewModelClass
		var dataBinding: ViewDataBinding? = null
		if (modelType != null) {
			// Any failure while creating the model is logged and leaves created false. Because a
			// model class was requested, a null binding then closes the activity.
			val created = try {
				viewModel = ViewModelProvider(this, PlugInViewModelFactory(environment, request?.bundle)).get(modelType)
				true
			} catch (t: Throwable) {
				log.error("(PlugInActivity) Error creating model", t)
				false
			}
			if (created) {
				dataBinding = request?.layout?.let { DataBindingUtil.setContentView<ViewDataBinding>(this, it) }
			}
		}
		// dataBinding is null when no model class was given, when the model failed, or when the
		// request has no layout. Only the no-model case falls back to a plain layout, and that
		// layout may also be absent.
		if (dataBinding == null) {
			if (request?.viewModelClass != null) {
				log.info("(PlugInActivity) No binding, closing")
				finish()
				// Skip setting up a layout, the activity is about to close
				return
			}
			request?.layout?.let { setContentView(it) }
		}
		dataBinding?.let {
			it.setVariable(3, viewModel)
			// Without a lifecycle owner, bound LiveData would not push later changes into the
			// views.
			it.lifecycleOwner = this
		}
		findViewById<Toolbar>(R.id.toolbar)?.let {
			setSupportActionBar(it)
		}
		viewModel?.let {
			it.busy?.observe(this, UiObserver(this, 2))
			it.title?.observe(this, TaggedObserver(this, 1))
			it.items?.observe(this, ActivityMenuObserver(this, 1))
			it.subtitle?.observe(this, TargetObserver(this, 2))
			it.icon?.observe(this, VisibilityObserver(this, 1))
			it.actionEnabled?.observe(this, VisibilityObserver2(this, 2))
			it.optionEnabled?.observe(this, EventObserver(this, 2))
			it.launchIntent?.observe(this, MultiTargetObserver(this, 1))
			it.count?.observe(this, LayoutProgressObserver(findViewById<LinearProgressIndicator>(R.id.onboarding_host_progress_indicator), 1))
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		KeyboardUtils.hideKeyboard(this)
		currentFocus?.clearFocus()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// A menu item whose id equals an item's icon field returns that item's visibleFlow result.
		// Failing a match, the home button is sent to onBackPressed.
		viewModel?.items?.value?.forEach {
			if (item.itemId == it.icon) {
				return it.visibleFlow()
			}
		}
		if (item.itemId == android.R.id.home) {
			onBackPressed()
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onPause() {
		super.onPause()
		if (isFinishing) {
			KeyboardUtils.hideKeyboard(this)
		}
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		// Clearing first means the menu matches the model's current list after each prepare; an
		// empty or absent list leaves it empty.
		menu.clear()
		viewModel?.items?.value?.forEach {
			val menuItem = menu.add(0, it.icon, 0, it.hint)
			// Items with a hint, or without a label, show as actions with text. Labelled items
			// without a hint always show and also get a custom action bar button.
			if (it.hint != null || it.label == null) {
				menuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
			} else {
				menuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
				addActionBarButton(
					menuItem,
					true,
					true,
					it.label,
					it.color,
					null
				)
			}
		}
		return true
	}

	override fun initActionBar() {
		// ignore
	}

	override fun setupToolbar() {
		// ignore
	}
}

/** The navigation icon that the plug-in's model gives; null takes it away. */
private fun Toolbar.setNavIcon(icon: Drawable?) {
	navigationIcon = icon
}
