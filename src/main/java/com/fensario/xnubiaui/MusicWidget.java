/*
 * Home-screen widget provider that gives each placed widget three buttons for previous, next and
 * play/pause. On each update it sets every button to start MusicWidgetService with the matching
 * action string, and the service turns that action into a media key press.
 */
package com.fensario.xnubiaui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.RemoteViews;

public class MusicWidget extends AppWidgetProvider {
	
	/**
	 * Shared by all updates; each loop pass replaces it with a fresh RemoteViews before it is
	 * pushed to that widget.
	 */
	private static RemoteViews views;
	private final String TAG = "!!!+++!!!";

	/**
	 * Delegates to the base provider, which routes update broadcasts to onUpdate.
	 */
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		// An empty id array leaves the loop unused, so nothing is updated.
		final int N = appWidgetIds.length;
		
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i = 0; i < N; i++) {
			final int appWidgetId = appWidgetIds[i];
			ComponentName thisWidget = new ComponentName(context,
				MusicWidgetService.class);

			Intent intent_prev = new Intent(context, MusicWidgetService.class);
			intent_prev.setAction(MusicWidgetService.MEDIA_PREVIOUS);
			// The widget id travels as an extra, while the action string alone selects what the
			// service does.
			intent_prev.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			
			Intent intent_next = new Intent(context, MusicWidgetService.class);
			intent_next.setAction(MusicWidgetService.MEDIA_NEXT);
			intent_next.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			
			Intent intent_play_pause = new Intent(context, MusicWidgetService.class);
			intent_play_pause.setAction(MusicWidgetService.MEDIA_PLAY_PAUSE);
			intent_play_pause.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			
			// Get the layout for the App Widget and attach on-click listeners
			// to the buttons
			views = new RemoteViews(context.getPackageName(), R.layout.music_widget_layout);
			// All three PendingIntents share request code 0 and no flags. They stay distinct only
			// because their actions differ; extras are not compared when PendingIntents are
			// matched.
			views.setOnClickPendingIntent(R.id.music_widget_previous_btn,
					PendingIntent.getService(context, 0, intent_prev, 0));
			views.setOnClickPendingIntent(R.id.music_widget_next_btn, 
					PendingIntent.getService(context, 0, intent_next, 0));
			views.setOnClickPendingIntent(R.id.music_widget_play_pause_btn, 
					PendingIntent.getService(context, 0, intent_play_pause, 0));
			
			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
