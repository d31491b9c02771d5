/*
 * A bound service that drives the camera flash as a torch through Messenger commands: on, off and
 * blink. IncomingHandler maps each message code to TurnOn, TurnOff, or starting the blink runnable
 * on mHandler. The CameraManager, the handler and both flags are static, so the static runnable
 * shares them. OpenDriver always releases any previous CameraManager before building a new one.
 * CloseDriver cancels blinking, turns the torch off and releases the camera, and onDestroy calls
 * it.
 */
package com.fensario.xnubiaui.utils;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

@SuppressWarnings("deprecation")
public class FlashlightService extends Service {
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the service.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	public static final int MSG_TURN_ON = 1;
	public static final int MSG_TURN_OFF = 2;
	public static final int MSG_BLINK = 3;
	/**
	 * Created in onCreate, so it exists before onBind hands out the Messenger.
	 */
	private static Handler mHandler;
	private static CameraManager mCameraManager;
	/**
	 * Shared by TurnOn and the blink runnable, so blinking resumes from whatever state the torch
	 * is in.
	 */
	private static boolean IsTurnedOn = false;
	private static boolean IsBlinking = false;
	// Toggles the torch and reschedules itself: 300 ms on, 200 ms off
	private static Runnable mBlinkRunable = new Runnable() {
		public void run() {
			// If CloseDriver has cleared the manager, the runnable stops without reposting, which
			// ends the blink loop.
			if (mCameraManager != null) {
				if (!IsTurnedOn) {
					mCameraManager.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mCameraManager.startPreview();
					IsTurnedOn = true;
					mHandler.postDelayed(mBlinkRunable, 300);
				} else {
					mCameraManager.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCameraManager.stopPreview();
					IsTurnedOn = false;
					mHandler.postDelayed(mBlinkRunable, 200);
				}
			}
		}
	};
	
	@Override
	public void onCreate() {
		mHandler = new Handler(Looper.myLooper());
	}
	
	@Override
	public void onDestroy() {
		CloseDriver();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TURN_OFF:
				TurnOff();
				break;
			case MSG_TURN_ON:
				TurnOn();
				break;
			case MSG_BLINK:
				// OpenDriver resets IsBlinking, so the flag is set after it; removeCallbacks keeps
				// only one blink chain running.
				if (!IsBlinking) {
					OpenDriver();
					mHandler.removeCallbacks(mBlinkRunable);
					mHandler.post(mBlinkRunable);
					IsBlinking = true;
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	private void TurnOn() {
		mHandler.removeCallbacks(mBlinkRunable);
		IsBlinking = false;
		OpenDriver();
		// OpenDriver has just cleared IsTurnedOn and created a manager, so this branch always
		// runs.
		if (mCameraManager != null && !IsTurnedOn) {
			mCameraManager.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			mCameraManager.startPreview();
			IsTurnedOn = true;
		}
	}
	
	private void TurnOff() {
		CloseDriver();
	}
	
	private void OpenDriver() {
		CloseDriver(); // a phone opens one Camera at a time: let the old one go first
		mCameraManager = new CameraManager();
		mCameraManager.openDriver();
		IsTurnedOn = false;
		IsBlinking = false;
	}
	
	private void CloseDriver() {
		mHandler.removeCallbacks(mBlinkRunable);
		IsBlinking = false;
		if (mCameraManager != null) {
			// The torch is switched off before release only when it is on.
			if (IsTurnedOn) {
				mCameraManager.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCameraManager.stopPreview();
				IsTurnedOn = false;
			}
			mCameraManager.closeDriver();
			mCameraManager = null;
		}
	}
}
