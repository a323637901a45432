/*
 * Spinner adapter over char sequences; setItems replaces the whole list by clearing, adding each
 * item, then notifying once.
 */
package app.audio.settings

import android.content.Context
import android.widget.ArrayAdapter
import com.ibnux.banten.R

class CharSequenceSpinnerAdapter(context: Context) : ArrayAdapter<CharSequence>(context, R.layout.spinner_view_item)
{
	init
	{
		setDropDownViewResource(R.layout.spinner_drop_item)
	}

	fun setItems(items: List<CharSequence>)
	{
		clear()
		for (item in items)
		{
			add(item)
		}
		notifyDataSetChanged()
	}
}
