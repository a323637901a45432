/*
 * Passes home-screen widget lifecycle calls to the WidgetManager instance for the context: each
 * updated id is added, each deleted id removed, and option changes are applied again.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WidgetProvider extends AppWidgetProvider {
	@Override
	public final void onDeleted(Context context, int[] appWidgetIds) {
		WidgetManager wm = WidgetManager.getInstance(context);
		for (int appWidgetId : appWidgetIds) {
			wm.removeWidget(appWidgetId);
		}
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public final void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public final void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			// The base class first dispatches the broadcast to the callbacks below, and any
			// throwable from it is caught, so every intent also reaches handleIntent.
			super.onReceive(context, intent);
		}
		catch(Throwable t1) {
		}

		WidgetManager wm = WidgetManager.getInstance(context);
		wm.handleIntent(context, intent);
	}

	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		WidgetManager wm = WidgetManager.getInstance(context);
		for (int appWidgetId : appWidgetIds) {
			wm.addWidget(context, appWidgetId);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		WidgetManager wm = WidgetManager.getInstance(context);
		wm.updateWidgetOptions(context, appWidgetId);
	}
}
