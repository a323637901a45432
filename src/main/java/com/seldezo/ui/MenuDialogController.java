package com.seldezo.ui;

import androidx.annotation.NonNull;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.core.LightThemeChecker;

import com.ibnux.banten.R;

import java.util.ArrayList;

/**
 * A utility class to create simple menus based on {@link ItemListAdapter}.
 */
public abstract class MenuDialogController extends BaseDialog
{
	/**
	 * Returns the number of menu items.
	 */
	public abstract int getItemCount();

	/**
	 * Returns true if the menu item at the specified index is enabled.
	 */
	public boolean isItemEnabled(int itemIndex)
	{
		// Every item is enabled unless a subclass overrides this.
		return true;
	}

	/**
	 * Binds the specified view (from the list view) to the menu item at the
	 * specified index.
	 */
	public abstract void bindItemView(View view, int itemIndex);

	/**
	 * Called when the user clicks the specified menu item in the list view.
	 */
	public abstract void onItemClick(View view, int itemIndex);

	/**
	 * Creates a dialog containing this menu from the specified activity.
	 */
	@SuppressLint("InflateParams")
	public final Dialog createDialog(@NonNull SeldezoActivityBase activity, CharSequence title)
	{
		final int count = getItemCount();
		// With no items, returns null and builds no dialog.
		if (count < 1)
			return null;
		// Kept in a field because rebuildList reuses this layout for new rows.
		layoutId = R.layout.menu_check;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, LightThemeChecker.hasLightTheme(activity) ? R.style.Dialog_White : R.style.Dialog_Black);

		ItemListAdapter adapter = new ItemListAdapter();
		ArrayList items = new ArrayList();
		for (int j_1 = 0; j_1 < count; j_1++)
			items.add(new MenuItemAdapter(activity, layoutId, j_1));
		adapter.setItems(items);

		// Clicks go through the list view listener set below, which checks the enabled state and
		// dismissOnClick.
		builder.setAdapter(adapter, null);
		builder.setCancelable(true);

		this.title = title;
		builder.setTitle(title);

		AlertDialog newDialog = builder.create();
		// Volume keys inside the menu adjust the same stream as the activity.
		newDialog.setVolumeControlStream(activity.getVolumeControlStream());
		dialog = newDialog;
		if (dialog != null) {
			// A null title is shown as an empty one.
			dialog.setTitle((this.title != null) ? this.title : "");
		}
		ListView view = newDialog.getListView();
		view.setOnItemClickListener(new ItemClickForwarder(this));

		setupListeners(activity);
		return newDialog;
	}

	/**
	 * Creates and shows a dialog containing this menu.
	 *
	 * @return The resulting dialog (or null on failure).
	 */
	public final Dialog showDialog(@NonNull SeldezoActivityBase activity, CharSequence title)
	{
		Dialog newDialog = createDialog(activity, title);
		if (newDialog != null) {
			// A failure in show() returns null instead of throwing.
			try {
				newDialog.show();
			}
			catch (Throwable ex) {
				newDialog = null;
			}
		}
		return newDialog;
	}

	/**
	 * Notifies the list adapter that its content has changed. This makes the
	 * menu redraw itself.
	 */
	public final void notifyDataChanged()
	{
		if (dialog == null)
			return;

		BaseAdapter adapter = AdapterUtils.getAdapterOf(dialog.getListView());
		if (adapter == null)
			return;

		// Invalidating makes the list rebind every row.
		adapter.notifyDataSetInvalidated();
	}

	private final class MenuItemAdapter implements ItemListAdapter.ListItem
	{
		/**
		 * Creates or rebinds the item view.
		 */
		@Override
		public final View createView(View view, ViewGroup parent)
		{
			// Reuses a recycled view when one is given and inflates only for a new row.
			if (view == null)
				view = LayoutInflater.from(context).inflate(layoutId, null);
			bindItemView(view, position);
			// Applied after binding, so it overrides any enabled state set in bindItemView.
			view.setEnabled(isItemEnabled(position));
			return view;
		}

		@Override
		public final boolean isEnabled()
		{
			// Always reports enabled. Clicks on disabled rows are filtered by view state in
			// dispatchItemClick.
			return true;
		}

		@Override
		public final int getViewType()
		{
			return 0;
		}

		public MenuItemAdapter(Context context, int layoutId, int position)
		{
			super();
			this.context = context;
			this.layoutId = layoutId;
			this.position = position;
		}

		private final Context context;
		private final int layoutId;
		private final int position;
	}

	/**
	 * Creates a helper class object
	 *
	 * @param dismissOnClick
	 *            - dismiss the view when user clicks any item in the menu
	 **/
	public MenuDialogController(boolean dismissOnClick, boolean cancelOnTouchOutside)
	{
		super(cancelOnTouchOutside);
		this.dismissOnClick = dismissOnClick;
		this.cancelOnTouchOutside = cancelOnTouchOutside;
	}

	/**
	 * Creates a helper class object
	 *
	 * @param dismissOnClick
	 *            - dismiss the view when user clicks any item in the menu
	 **/
	public MenuDialogController(boolean dismissOnClick, boolean cancelOnTouchOutside, boolean negativeEnabled)
	{
		super(cancelOnTouchOutside, negativeEnabled);
		this.dismissOnClick = dismissOnClick;
		this.cancelOnTouchOutside = cancelOnTouchOutside;
		positiveEnabled = true;
		this.negativeEnabled = negativeEnabled;
	}

	/**
	 * Rebuilds the menu items; dismisses the menu when there are none left.
	 */
	public final void rebuildList()
	{
		// Does nothing before createDialog has built a dialog.
		if (dialog == null)
			return;
		ItemListAdapter adapter = AdapterUtils.getAdapterOf(dialog.getListView());
		if (adapter == null)
			return;
		ArrayList items = new ArrayList();

		final int count = getItemCount();
		// With no items left the menu dismisses itself rather than show an empty list.
		if (count < 1)
			dismiss();
		else {
			for (int j_1 = 0; j_1 < count; j_1++)
				items.add(new MenuItemAdapter(dialog.getContext(), layoutId, j_1));
			adapter.setItems(items);
			adapter.notifyDataSetInvalidated();
		}
	}

	public static void dispatchItemClick(MenuDialogController menu, View anchor, int position) {
		// Clicks on disabled rows are ignored, which matches isItemEnabled.
		if (!anchor.isEnabled())
			return;
		menu.onItemClick(anchor, position);
		if (!menu.dismissOnClick)
			return;
		if (menu.dialog == null)
			return;
		// Dismiss errors are swallowed because the click has already been handled.
		try {
			menu.dialog.dismiss();
		}
		catch (Throwable ex) {
		}
	}

	private final boolean dismissOnClick;
	private int layoutId;
}
