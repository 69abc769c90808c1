package jp.gartenia.android.voicerecorderpro;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget. Each update is handed to WidgetService, which draws the idle or
 * recording image and sets the tap intent for every widget of this provider.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Any exception from starting the service is caught, so a refused start does not end the
		// update broadcast with an exception.
		try {context.startService(new Intent(context, WidgetService.class));} catch (Exception e) {e.getStackTrace();
		}
	}
}
