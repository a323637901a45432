/*
 * Inflates Android layouts and then localizes their text: both inflate methods obtain a
 * LayoutInflater, inflate layoutId, pass the result to applyLanguage and return it. applyLanguage
 * walks the tree depth-first, and each non-group view whose tag is a non-empty String has that tag
 * looked up in the TextFormatter, with a non-empty result written as its text.
 */
package app.util2

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.language.TextFormatter
import app.ui.ViewInflater

object LocalizedViewFactory : ViewInflater {
	override fun inflateView(
					 context: Context,
					 languageManager: TextFormatter,
					 layoutId: Int,
					 style: Int,
					 root: ViewGroup?,
					 attachToRoot: Boolean
	): View? {
		val inflater = LayoutInflater.from(ContextThemeWrapper(context, style))
		// With a non-null root and attachToRoot true, inflate returns root itself, so
		// applyLanguage then walks every child of root, not just the new layout.
		val view = inflater.inflate(layoutId, root, attachToRoot)
		applyLanguage(view, languageManager)
		return view
	}

	override fun applyLanguage(root: View?, languageManager: TextFormatter?) {
		if (root == null) return

		val lang = languageManager
		if (lang == null) return

		// Groups are only descended into; a String tag on a ViewGroup itself is ignored.
		if (root is ViewGroup) {
			var i = 0
			val count = root.childCount
			while (i < count) {
				val child = root.getChildAt(i)
				applyLanguage(child, lang)
				i++
			}
			return
		}

		val tag = root.tag
		val key: String? = if (tag is String) tag else null
		if (key == null || key.isEmpty()) return

		val localized = lang.lookupString(key)
		if (localized == null || localized.isEmpty()) return

		if (root is TextView) {
			root.text = localized
		} else if (root is Button) {
			root.text = localized
		}
	}

	override fun inflateSimpleView(
					 context: Context,
					 languageManager: TextFormatter,
					 layoutId: Int,
					 root: ViewGroup?,
					 attachToRoot: Boolean
	): View? {
		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val view = inflater.inflate(layoutId, root, attachToRoot)
		applyLanguage(view, languageManager)
		return view
	}
}
