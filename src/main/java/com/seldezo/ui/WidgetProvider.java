/*
 * App widget provider that forwards the system's widget callbacks to the shared WidgetManager.
 * Deleted ids are removed, updated ids are added and size changes update options. Every broadcast
 * is also passed to handleIntent. onEnabled and onDisabled only call the base class.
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
	public void onDeleted(Context context, int[] appWidgetIds) {
		WidgetManager manager = WidgetManager.getInstance(context);
		for (int widgetId : appWidgetIds) {
			manager.removeWidget(widgetId);
		}
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Any exception from the base dispatch is swallowed, so that WidgetManager still
			// receives the intent.
			super.onReceive(context, intent);
		}
		catch (Throwable ex) {
		}
		WidgetManager.getInstance(context).handleIntent(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		WidgetManager manager = WidgetManager.getInstance(context);
		for (int widgetId : appWidgetIds) {
			// Each id is registered through addWidget; the base onUpdate is not called.
			manager.addWidget(context, widgetId);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		WidgetManager.getInstance(context).updateSizeOptions(context, appWidgetId);
	}
}
