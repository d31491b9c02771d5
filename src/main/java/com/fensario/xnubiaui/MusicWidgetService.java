/*
 * Short-lived started service that turns widget button actions into media key presses.
 * onStartCommand maps the action to a key code, and sendMediaButtonEvent dispatches a matching
 * key-down and key-up through AudioManager. It then posts a play-state broadcast, and the service
 * asks to stop itself after each request.
 */
package com.fensario.xnubiaui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;

public class MusicWidgetService extends Service {
	
	public static final String MEDIA_PREVIOUS = "media_previous";
	public static final String MEDIA_NEXT = "media_next";
	public static final String MEDIA_PLAY_PAUSE = "media_play_pause";
	public static final String MEDIA_PLAY_STATE_CHANGED = "media_play_state_changed";
	
	/**
	 * Static and set in onCreate, which runs before any onStartCommand, so dispatching can rely on
	 * it.
	 */
	static AudioManager mAudioManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, never bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String requestedAction = intent.getAction();
			if (requestedAction != null) {
				// Any other action, a null action or a null intent does nothing apart from the
				// stop request below.
				if (requestedAction.equals(MEDIA_NEXT))
					sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
				else if (requestedAction.equals(MEDIA_PREVIOUS))
					sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
				else if (requestedAction.equals(MEDIA_PLAY_PAUSE))
					sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			}
		}
		// stopSelf with this startId stops the service only if no newer start request has arrived
		// since.
		stopSelf(startId);
		return Service.START_STICKY;
	}

	/**
	 * Send a simulated key event for a media button.
	 * Both a key down and a key up event are dispatched.
	 * @param keyCode The keycode to synthesize.
	 */
	private void sendMediaButtonEvent(int keyCode) {
		// One timestamp serves as both down time and event time, so the press looks instant.
		long eventtime = SystemClock.uptimeMillis();
				
		Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
		KeyEvent downEvent = new KeyEvent(eventtime, eventtime,
				KeyEvent.ACTION_DOWN, keyCode, 0);
		downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
		mAudioManager.dispatchMediaKeyEvent(downEvent);
		
		// changeAction copies the down event with only the action switched, keeping key code and
		// times identical.
		KeyEvent upEvent = KeyEvent.changeAction(downEvent, KeyEvent.ACTION_UP);
		downIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
		mAudioManager.dispatchMediaKeyEvent(upEvent);

		// The Handler uses the calling thread's looper, so the broadcast runs after the current
		// work, once both key events have been dispatched.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// send broadcast to notify about play state changed
				Intent intent = new Intent(MEDIA_PLAY_STATE_CHANGED);
				sendBroadcast(intent);
			}
		});
	}

}
