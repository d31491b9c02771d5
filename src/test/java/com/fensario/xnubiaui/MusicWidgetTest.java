/*
 * Tests the music widget provider and MusicWidgetService under Robolectric. The first test binds
 * widget id 7 and sends an update broadcast. It then clicks each of the three buttons in the view
 * the widget manager holds, expecting each to start the service with the matching action and the
 * widget id. Last, it reads the provider's metadata for its initial layout and keyguard category.
 * The second test starts the service once per action. Each start must dispatch a key-down then a
 * key-up of the matching media key through the service's static audio manager, then broadcast a
 * play-state change.
 */
package com.fensario.xnubiaui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MusicWidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void updateLaysOutButtonsBoundToServiceAndAllowsKeyguard() throws Exception {
		ComponentName widget = new ComponentName(app, MusicWidget.class);
		ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
		// Binding the id lets the shadow manager keep the views the provider pushes for widget 7.
		awm.bindAppWidgetId(7, widget);
		// setPackage aims the update at this app's receiver; the id array limits it to the bound
		// widget.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
		// Runs the queued broadcast so onUpdate has laid out the widget before its view is read.
		shadowOf(Looper.getMainLooper()).idle();
		View root = awm.getViewFor(7);
		int[] ids = {R.id.music_widget_previous_btn, R.id.music_widget_play_pause_btn, R.id.music_widget_next_btn};
		String[] actions = {MusicWidgetService.MEDIA_PREVIOUS, MusicWidgetService.MEDIA_PLAY_PAUSE, MusicWidgetService.MEDIA_NEXT};
		for (int i = 0; i < 3; i++) {
			root.findViewById(ids[i]).performClick();
			// Started services are consumed in order, so each pass sees only the intent its own
			// click fired.
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(new ComponentName(app, MusicWidgetService.class), started.getComponent());
			assertEquals(actions[i], started.getAction());
			// The default of -1 exposes a click whose intent lacks the widget id.
			assertEquals(7, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		}

		// The provider XML comes from the receiver's meta-data; the parser is then advanced to the
		// first start tag, the root element, whose attributes hold the settings read below.
		XmlResourceParser xml = app.getPackageManager().getReceiverInfo(widget, PackageManager.GET_META_DATA)
				.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (xml.next() != XmlResourceParser.START_TAG) ;
		String ns = "http://schemas.android.com/apk/res/android";
		assertEquals(R.layout.music_widget_layout, xml.getAttributeResourceValue(ns, "initialLayout", 0));
		assertTrue((xml.getAttributeIntValue(ns, "widgetCategory", 0) & 2) != 0); // WIDGET_CATEGORY_KEYGUARD
	}

	@Test
	public void eachActionDispatchesKeyDownUpThenBroadcastsStateChange() {
		// One entry per broadcast: how many key events had been dispatched when it arrived, which
		// shows whether it came before or after the keys.
		final List<Integer> keysAtBroadcast = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { keysAtBroadcast.add(keys().size()); }
		}, new IntentFilter(MusicWidgetService.MEDIA_PLAY_STATE_CHANGED));
		String[] actions = {MusicWidgetService.MEDIA_PREVIOUS, MusicWidgetService.MEDIA_PLAY_PAUSE, MusicWidgetService.MEDIA_NEXT};
		int[] codes = {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT};
		for (int i = 0; i < 3; i++) {
			// A new service per action, created with an intent that carries that action;
			// startCommand then delivers it.
			ServiceController<MusicWidgetService> service = Robolectric.buildService(MusicWidgetService.class,
					new Intent(app, MusicWidgetService.class).setAction(actions[i])).create();
			// The audio manager is a static field shared by every service instance, so its record
			// is cleared before each start; without this the counts would run 2, 4, 6.
			shadowOf(MusicWidgetService.mAudioManager).clearDispatchedMediaKeyEvents();
			service.startCommand(0, 1);
			// Runs main-looper work, including delivery of the service's broadcast to the receiver
			// above.
			shadowOf(Looper.getMainLooper()).idle();
			List<KeyEvent> keys = keys();
			assertEquals(2, keys.size());
			assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
			assertEquals(codes[i], keys.get(0).getKeyCode());
			assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
			assertEquals(codes[i], keys.get(1).getKeyCode());
			// Entry i is the broadcast for action i; 2 means both the down and the up had been
			// dispatched before it was sent.
			assertEquals(2, (int) keysAtBroadcast.get(i));
		}
	}

	private static List<KeyEvent> keys() {
		return shadowOf(MusicWidgetService.mAudioManager).getDispatchedMediaKeyEvents();
	}
}
