/*
 * A stateless ViewInflater that hands each call, arguments unchanged, to LocalizedViewFactory, so
 * inflating and localizing behave exactly as there.
 */
package app.util2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.language.TextFormatter
import app.ui.ViewInflater

object DelegatingViewFactory : ViewInflater {
	override fun applyLanguage(root: View?, languageManager: TextFormatter?) {
		LocalizedViewFactory.applyLanguage(root, languageManager)
	}

	override fun inflateSimpleView(
			context: Context,
			languageManager: TextFormatter,
			layoutId: Int,
			root: ViewGroup?,
			attachToRoot: Boolean
	): View? {
		return LocalizedViewFactory.inflateSimpleView(
				context,
				languageManager,
				layoutId,
				root,
				attachToRoot
		)
	}

	/**
	 * The style argument is kept because LocalizedViewFactory.inflateView wraps the context in a
	 * theme built from it before inflating.
	 */
	override fun inflateView(
			context: Context,
			languageManager: TextFormatter,
			layoutId: Int,
			style: Int,
			root: ViewGroup?,
			attachToRoot: Boolean
	): View? {
		return LocalizedViewFactory.inflateView(
				context,
				languageManager,
				layoutId,
				style,
				root,
				attachToRoot
		)
	}
}
