package com.fensario.xnubiaui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModHwKeys {
	private static final boolean DEBUG = true;

	public enum KeyAction {
		NONE,
		PREVIOUS_APP,
		CLOSE_APP,
		SLEEP,
		RECENT_APPS,
		MENU,
		HOME,
		BACK,
		POWER_MENU,
		SCREENSHOT,
		EXPAND_NOTIFICATIONS,
		MEMORY_CLEAN,
		SEARCH,
		SPLIT_SCREEN,
		SINGLE_HAND,
		FREE_SCREENSHOT,
		SHOW_VOLUME_PANEL,
		UNLOCK_KEYGUARD
	}

	private static boolean isKeyguardOn = false;

	private static XSharedPreferences mPrefs;
	private static Context mContext;
	private static Context mGbContext;
	private static Object mPhoneWindowManager;
	private static Object mSingleUICtrl;
	private static Object mFreeSnapshotCtrl;
	private static Handler mPhoneWindowManagerHandler;
	private static AudioManager mAudioManager;

	private static KeyAction mMenuSingletapAction;
	private static KeyAction mMenuDoubletapAction;
	private static KeyAction mMenuLongpressAction;
	private static boolean isAllowMenuDoubletap;

	private static KeyAction mHomeDoubletapAction;
	private static KeyAction mHomeLongpressAction;
	private static boolean isAllowHomeDoubletap;

	private static KeyAction mBackSingletapAction;
	private static KeyAction mBackDoubletapAction;
	private static KeyAction mBackLongpressAction;
	private static boolean isAllowBackDoubletap;
	private static boolean isBackLongpressToUnlock;
	private static int mBackLongpressToUnlockDelay;

	private static String mStrAppKilled;
	private static String mStrNothingToKill;
	private static String mStrNoPrevApp;
	private static List<String> mKillIgnoreList = new ArrayList<String>(Arrays.asList(
		"com.powermo.smartshow.activity",
		"com.powermo.SmartBar",
		"com.android.systemui",
		"android.process.acore",
		"com.google.process.gapps",
		"com.android.smspush"
	));

	private static int mDoubletapTimeout;
	private static boolean mMenuDoubleTapPending;
	private static boolean mBackDoubleTapPending;
	private static int mLongpressTimeout;

	private static boolean mBackPressed;
	private static boolean mBackConsumed;
	private static boolean mMenuPressed;
	private static boolean mMenuConsumed;

	private static boolean isHWKeysDisabled;

	private static boolean switch_track_by_vol_keys;
	private static boolean mIsLongPress = false;


	public static void initZygote(final XSharedPreferences prefs) {
		try {
			mPrefs = prefs;
			ReadPreferences();
			mDoubletapTimeout = prefs.getInt("pref_cat_keys_doubletap_timeout", 300);
			mLongpressTimeout = ViewConfiguration.getLongPressTimeout();

			isBackLongpressToUnlock = prefs.getBoolean("pref_cat_security_back_longpress_to_unlock", false);
			mBackLongpressToUnlockDelay = prefs.getInt("pref_cat_security_back_longpress_to_unlock_delay", 500);

			Class<?> classPM = XposedHelpers.findClass("com.android.internal.policy.impl.PhoneWindowManager", null);
			Class<?> classWindowState = XposedHelpers.findClass("android.view.WindowManagerPolicy$WindowState", null);
			Class<?> classFeatureFunctionManager = XposedHelpers.findClass("com.android.internal.policy.impl.FeatureFunctionManager", null);

			/** We get the context and the *real* handler this way*/
			XposedHelpers.findAndHookMethod(classPM, "init", Context.class, "android.view.IWindowManager", "android.view.WindowManagerPolicy.WindowManagerFuncs", new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					mPhoneWindowManager = param.thisObject;
					mContext = (Context)XposedHelpers.getObjectField(mPhoneWindowManager, "mContext");
					mPhoneWindowManagerHandler = (Handler)XposedHelpers.getObjectField(mPhoneWindowManager, "mHandler");

					mGbContext = Utils.getGbContext(mContext);
					Resources res = mGbContext.getResources();
					mStrAppKilled = res.getString(R.string.app_killed);
					mStrNothingToKill = res.getString(R.string.nothing_to_kill);
					mStrNoPrevApp = res.getString(R.string.no_previous_app_found);

					mPhoneWindowManagerHandler.post(new Runnable() {
						@Override
						public void run() {
							Settings.Global.putInt(mContext.getContentResolver(), "single_ui_on_off", 1);
						}
					});

					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction("xnubiaui.intent.action.PREF_HWKEY_CHANGED");
					mContext.registerReceiver(mBroadcastReceiver, intentFilter, "com.fensario.xnubiaui.permission.PREF_HWKEY_CHANGED", null);
				}
			});

			/** We get the necessary objects */
			XposedHelpers.findAndHookMethod(classFeatureFunctionManager, "init", new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					mSingleUICtrl = XposedHelpers.getObjectField(param.thisObject, "mSingleUICtrl");
					mFreeSnapshotCtrl = XposedHelpers.getObjectField(param.thisObject, "mFreeSnapshotCtrl");
				}
			});

			/** Handle key events */
			XposedHelpers.findAndHookMethod(classPM, "interceptKeyBeforeDispatching", classWindowState, KeyEvent.class, int.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					KeyEvent event = (KeyEvent)param.args[1];
					int keyCode = event.getKeyCode();
					boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
					boolean canceled = event.isCanceled();
					int repeatCount = event.getRepeatCount();
					boolean isFromSystem = (event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) != 0;
					/** policy flag set on injected events */
					boolean isInjected = (((int)param.args[2]) & 0x1000000) != 0;

					isKeyguardOn = (boolean)XposedHelpers.callMethod(mPhoneWindowManager, "keyguardOn");

					if (isKeyguardOn) {
						/** only Back Longpress can unlock the device */
						if (isBackLongpressToUnlock && down && 
						keyCode == KeyEvent.KEYCODE_BACK && 
						isFromSystem && !mBackConsumed && 
						event.getEventTime() - event.getDownTime() >= mBackLongpressToUnlockDelay) {
							PerformAction(KeyAction.UNLOCK_KEYGUARD);
							mBackConsumed = true;
							param.setResult(-1);
						}
					} else {
						/** disable HW keys */
						if (isHWKeysDisabled && !isInjected && (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK)) {
							param.setResult(-1);

						/** MENU key - start */
						} else if (keyCode == KeyEvent.KEYCODE_MENU && isFromSystem) {
							if (!down) {
								mMenuPressed = false;
								if (mMenuConsumed) {
									mMenuConsumed = false;
									param.setResult(-1);
									return;
								}
								if (canceled) {
									param.setResult(-1);
									return;
								}

								/** Determine whether to send single or double tap event */
									 if (isAllowMenuDoubletap) {
								 	 	mPhoneWindowManagerHandler.removeCallbacks(mMenuDoubleTapTimeoutRunnable);
								 		mMenuDoubleTapPending = true;
								 		mPhoneWindowManagerHandler.postDelayed(mMenuDoubleTapTimeoutRunnable, mDoubletapTimeout);
									 } else {
								 		PerformAction(mMenuSingletapAction);
								 	}

							} else {
								if (repeatCount == 0) {
									mMenuPressed = true;
									if (mMenuDoubleTapPending) {
										mMenuDoubleTapPending = false;
										mPhoneWindowManagerHandler.removeCallbacks(mMenuDoubleTapTimeoutRunnable);
										mMenuConsumed = true;
										PerformAction(mMenuDoubletapAction);
									}
								} else {
									if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
										mMenuDoubleTapPending = false;
										mMenuConsumed = true;
										PerformAction(mMenuLongpressAction);
									}
								}
							}
							param.setResult(-1);

						/** BACK key - start */
						} else if (keyCode == KeyEvent.KEYCODE_BACK && isFromSystem) {
							if (!down) {
								mBackPressed = false;
								if (mBackConsumed) {
									mBackConsumed = false;
									param.setResult(-1);
									return;
								}
								if (canceled) {
									param.setResult(-1);
									return;
								}

								/** Determine whether to send single or double tap event */
									if (isAllowBackDoubletap) {
								 	 	mPhoneWindowManagerHandler.removeCallbacks(mBackDoubleTapTimeoutRunnable);
								 		mBackDoubleTapPending = true;
								 		mPhoneWindowManagerHandler.postDelayed(mBackDoubleTapTimeoutRunnable, mDoubletapTimeout);
									} else {
								 		PerformAction(mBackSingletapAction);
								 	}

							} else {
								if (repeatCount == 0) {
									mBackPressed = true;
									if (mBackDoubleTapPending) {
										mBackDoubleTapPending = false;
										mPhoneWindowManagerHandler.removeCallbacks(mBackDoubleTapTimeoutRunnable);
										mBackConsumed = true;
										PerformAction(mBackDoubletapAction);
									}
								} else {
									if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
										mBackDoubleTapPending = false;
										mBackConsumed = true;
										PerformAction(mBackLongpressAction);
									}
								}
							}
							param.setResult(-1);
						}
					}
				}
			});

			/** Apply the Home double-tap setting */
  			XposedHelpers.findAndHookMethod(classPM, "readConfigurationDependentBehaviors", new XC_MethodHook() {
			  	@Override
			  	protected void afterHookedMethod(MethodHookParam param) throws Throwable {
			      int doubleTapOnHome = isAllowHomeDoubletap ? 1 : 0;
			      XposedHelpers.setIntField(param.thisObject, "mDoubleTapOnHomeBehavior", doubleTapOnHome);
			  	}
  			});

			/** Home Longpress */
	      XposedHelpers.findAndHookMethod(classPM, "handleLongPressOnHome", new XC_MethodReplacement() {
			  	@Override
			  	protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
			  		XposedHelpers.setBooleanField(param.thisObject, "mHomeConsumed", true);
					PerformAction(mHomeLongpressAction);
			  		return null;
			  	}
			});

	      	/** Home Doubletap */
		  	XposedHelpers.findAndHookMethod(classPM, "handleDoubleTapOnHome", new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					XposedHelpers.setBooleanField(param.thisObject, "mHomeConsumed", true);
					PerformAction(mHomeDoubletapAction);
					return null;
			  	}
			});

			/** Switch tracks by volume buttons */
			switch_track_by_vol_keys = prefs.getBoolean("pref_cat_keys_switch_track_by_vol_keys", false);
			if(switch_track_by_vol_keys) {
				/** We need to hook some extra systems to achive that */
				XposedBridge.hookAllConstructors(classPM, new XC_MethodHook() {
					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						/** mVolume*LongPress private runnable objects initialization */
						Runnable mVolumeUpLongPress = new Runnable() {
							@Override
							public void run() {
								mIsLongPress = true;
								sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
							}
						};
						Runnable mVolumeDownLongPress = new Runnable() {
							@Override
							public void run() {
								mIsLongPress = true;
								sendMediaButtonEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
							}
						};
						XposedHelpers.setAdditionalInstanceField(param.thisObject, "mVolumeUpLongPress", mVolumeUpLongPress);
						XposedHelpers.setAdditionalInstanceField(param.thisObject, "mVolumeDownLongPress", mVolumeDownLongPress);
					}
				});

				XposedHelpers.findAndHookMethod(classPM, "interceptKeyBeforeQueueing", KeyEvent.class, int.class, new XC_MethodHook(10000) {
					@Override
					protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
						KeyEvent event = (KeyEvent)param.args[0];
						int keyCode	= event.getKeyCode();

						boolean mScreenOnFully  = XposedHelpers.getBooleanField(param.thisObject, "mScreenOnFully");
						mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

						if (mScreenOnFully || mAudioManager == null || !mAudioManager.isMusicActive() || !(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
							return;
						}

						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							mIsLongPress = false;
							handleVolumeLongPress(param.thisObject, keyCode);
							param.setResult(0);
						} else {
							handleVolumeLongPressAbort(param.thisObject);
							if (mIsLongPress) {
								param.setResult(0);
							} else {
								Object[] newArgs = { new KeyEvent(KeyEvent.ACTION_DOWN, keyCode), param.args[1] };
								XposedBridge.invokeOriginalMethod(param.method, param.thisObject, newArgs);
							}
						}
					}
				});
			}

			/** Set double-tap timeout */
			Class<?> classViewConfiguration = XposedHelpers.findClass("android.view.ViewConfiguration", null);
			XposedHelpers.findAndHookMethod(classViewConfiguration, "getDoubleTapTimeout", new XC_MethodReplacement() {
			  	@Override
			  	protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
			  		return mDoubletapTimeout;
			  	}
  			});
		} catch (Throwable t) {
			if (DEBUG) XposedBridge.log(t);
		}
	}

	private static final Runnable mBackDoubleTapTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (mBackDoubleTapPending) {
				mBackDoubleTapPending = false;
				PerformAction(mBackSingletapAction);
			}
		}
	};

	private static final Runnable mMenuDoubleTapTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (mMenuDoubleTapPending) {
				mMenuDoubleTapPending = false;
				PerformAction(mMenuSingletapAction);
			}
		}
	};

	private static BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("xnubiaui.intent.action.PREF_HWKEY_CHANGED")) {
				String key = intent.getStringExtra("key");
				if (key.equals("pref_cat_keys_menu_singletap_action")) {
					mMenuSingletapAction = IntToKeyAction(Integer.valueOf(intent.getStringExtra("val")));
					XposedBridge.log("Menu Singletap Action = " + mMenuSingletapAction);
				} else if (key.equals("pref_cat_keys_menu_doubletap_action")) {
					mMenuDoubletapAction = IntToKeyAction(Integer.valueOf(intent.getStringExtra("val")));
					XposedBridge.log("Menu Doubletap Action = " + mMenuDoubletapAction);
				} else if (key.equals("pref_cat_keys_menu_longpress_action")) {
					mMenuLongpressAction = IntToKeyAction(Integer.valueOf(intent.getStringExtra("val")));
					XposedBridge.log("Menu Longpress Action = " + mMenuLongpressAction);
				} else if (key.equals("pref_cat_keys_menu_doubletap_enable")) {
					isAllowMenuDoubletap = intent.getBooleanExtra("val", false);
					XposedBridge.log("Allow Menu Doubletap = " + isAllowMenuDoubletap);
				} else if (key.equals("pref_cat_keys_home_doubletap_action")) {
					mHomeDoubletapAction = IntToKeyAction(Integer.valueOf(intent.getStringExtra("val")));
					XposedBridge.log("Home Doubletap Action = " + mHomeDoubletapAction);
				} else if (key.equals("pref_cat_keys_home_longpress_action")) {
					mHomeLongpressAction = IntToKeyAction(Integer.valueOf(intent.getStringExtra("val")));
					XposedBridge.log("Home Longpress Action = " + mHomeLongpressAction);
				} else if (key.equals("pref_cat_keys_home_doubletap_enable")) {
					isAllowHomeDoubletap = intent.getBooleanExtra("val", false);
					int doubleTapOnHome = isAllowHomeDoubletap ? 1 : 0;
					XposedHelpers.setIntField(mPhoneWindowManager, "mDoubleTapOnHomeBehavior", doubleTapOnHome);
					XposedBridge.log("Allow Home Doubletap = " + isAllowHomeDoubletap);
				} else if (key.equals("pref_cat_keys_back_singletap_action")) {
					mBackSingletapAction = IntToKeyAction(Integer.valueOf(intent.getStringExtra("val")));
					XposedBridge.log("Back Singletap Action = " + mBackSingletapAction);
				} else if (key.equals("pref_cat_keys_back_doubletap_action")) {
					mBackDoubletapAction = IntToKeyAction(Integer.valueOf(intent.getStringExtra("val")));
					XposedBridge.log("Back Doubletap Action = " + mBackDoubletapAction);
				} else if (key.equals("pref_cat_keys_back_longpress_action")) {
					mBackLongpressAction = IntToKeyAction(Integer.valueOf(intent.getStringExtra("val")));
					XposedBridge.log("Back Longpress Action = " + mBackLongpressAction);
				} else if (key.equals("pref_cat_keys_back_doubletap_enable")) {
					isAllowBackDoubletap = intent.getBooleanExtra("val", false);
					XposedBridge.log("Allow Back Doubletap = " + isAllowBackDoubletap);
				} else if (key.equals("pref_cat_keys_disable_hw_keys")) {
					isHWKeysDisabled = intent.getBooleanExtra("val", false);
					XposedBridge.log("Is HW Keys Disabled = " + isHWKeysDisabled);
				}
			}
		}
	};

	private static void handleVolumeLongPress(Object phoneWindowManager, int keycode) {
		Runnable mVolumeUpLongPress = (Runnable) XposedHelpers.getAdditionalInstanceField(phoneWindowManager, "mVolumeUpLongPress");
		Runnable mVolumeDownLongPress = (Runnable) XposedHelpers.getAdditionalInstanceField(phoneWindowManager, "mVolumeDownLongPress");
		mPhoneWindowManagerHandler.postDelayed(keycode != KeyEvent.KEYCODE_VOLUME_UP ? mVolumeDownLongPress : mVolumeUpLongPress, ViewConfiguration.getLongPressTimeout());
	}

	private static void handleVolumeLongPressAbort(Object phoneWindowManager) {
		Runnable mVolumeUpLongPress = (Runnable) XposedHelpers.getAdditionalInstanceField(phoneWindowManager, "mVolumeUpLongPress");
		Runnable mVolumeDownLongPress = (Runnable) XposedHelpers.getAdditionalInstanceField(phoneWindowManager, "mVolumeDownLongPress");
		mPhoneWindowManagerHandler.removeCallbacks(mVolumeUpLongPress);
		mPhoneWindowManagerHandler.removeCallbacks(mVolumeDownLongPress);           
    }

	private static void sendMediaButtonEvent(int code) {
        long eventtime = SystemClock.uptimeMillis();

        Intent keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        KeyEvent keyEvent = new KeyEvent(eventtime, eventtime,
                KeyEvent.ACTION_DOWN, code, 0);
        keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        dispatchMediaButtonEvent(keyEvent);

        keyEvent = KeyEvent.changeAction(keyEvent, KeyEvent.ACTION_UP);
        keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        dispatchMediaButtonEvent(keyEvent);
    }

	private static void dispatchMediaButtonEvent(KeyEvent keyEvent) {
        try {
            mAudioManager.dispatchMediaKeyEvent(keyEvent);
        } catch (Throwable t) {
        	if (DEBUG) XposedBridge.log(t);
        }
    }

	/** Key Injector */
	private static void injectKey(final int keyCode) {
		if (mPhoneWindowManagerHandler != null) {
			mPhoneWindowManagerHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						long eventTime = SystemClock.uptimeMillis();
						InputManager inputManager = (InputManager) mContext.getSystemService(Context.INPUT_SERVICE);
						XposedHelpers.callMethod(inputManager, "injectInputEvent", new KeyEvent(eventTime - 50, eventTime - 50, KeyEvent.ACTION_DOWN, keyCode, 0), 0);
						XposedHelpers.callMethod(inputManager, "injectInputEvent", new KeyEvent(eventTime - 50, eventTime - 25, KeyEvent.ACTION_UP, keyCode, 0), 0);
					} catch (Throwable t) {
						if (DEBUG) XposedBridge.log(t);
					}
				}
			});
		}
	}

	private static void PerformAction(final KeyAction action) {
		XposedBridge.log("PerformAction( " + action + ") isKeyguardOn = " + isKeyguardOn);
		if (!isKeyguardOn || action == KeyAction.UNLOCK_KEYGUARD) {
			try {
				switch (action) {
					case PREVIOUS_APP:
						switchToLastApp();
						break;

					case CLOSE_APP:
						killForegroundApp();
						break;

					case SLEEP:
						mPhoneWindowManagerHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
								XposedHelpers.callMethod(powerManager, "goToSleep", SystemClock.uptimeMillis(), 1, 0);
							}
						}, 100);
						break;

					case RECENT_APPS:
						injectKey(KeyEvent.KEYCODE_APP_SWITCH);
						break;

					case MENU:
						injectKey(KeyEvent.KEYCODE_MENU);
						break;

					case HOME:
						injectKey(KeyEvent.KEYCODE_HOME);
						break;

					case BACK:
						injectKey(KeyEvent.KEYCODE_BACK);
						break;

					case POWER_MENU:
						mPhoneWindowManagerHandler.post(new Runnable() {
							@Override
							public void run() {
								XposedHelpers.callMethod(mPhoneWindowManager, "showGlobalActions");
							}
						});
						break;

					case SCREENSHOT:
						mPhoneWindowManagerHandler.post(new Runnable() {
							@Override
							public void run() {
								XposedHelpers.callMethod(mPhoneWindowManager, "takeScreenshot");
							}
						});
						break;

					case EXPAND_NOTIFICATIONS:
						Object sbService = XposedHelpers.callMethod(mPhoneWindowManager, "getStatusBarService");
						XposedHelpers.callMethod(sbService, "expandNotificationsPanel");
						break;

					case MEMORY_CLEAN:
						Intent launchIntent = new Intent("xnubiaui.intent.action.MEMORY_CLEAN");
						mContext.sendBroadcast(launchIntent);
						break;

					case SEARCH:
						XposedHelpers.callMethod(mPhoneWindowManager, "launchAssistAction");
						break;

					case SPLIT_SCREEN:
						launchIntent = new Intent("xnubiaui.intent.action.SPLIT_SCREEN");
						mContext.sendBroadcast(launchIntent);
						break;

					case SINGLE_HAND:
						if (mSingleUICtrl != null) {
							mPhoneWindowManagerHandler.post(new Runnable() {
								@Override
								public void run() {
									XposedHelpers.callMethod(mSingleUICtrl, "longPressedKey", 1);
								}
							});
						}
						break;

					case FREE_SCREENSHOT:
						if (mFreeSnapshotCtrl != null) {
							mPhoneWindowManagerHandler.post(new Runnable() {
								@Override
								public void run() {
									XposedHelpers.callMethod(mFreeSnapshotCtrl, "sendMenuLongPressedEvent");
								}
							});
						}
						break;

					case SHOW_VOLUME_PANEL:
						mPhoneWindowManagerHandler.post(new Runnable() {
							@Override
							public void run() {
								AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
								audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
							}
						});
						break;

					case UNLOCK_KEYGUARD:
						mPhoneWindowManagerHandler.post(new Runnable() {
							@Override
							public void run() {
								Object mKeyguardDelegate = XposedHelpers.getObjectField(mPhoneWindowManager, "mKeyguardDelegate");
								boolean isShowing = (boolean)XposedHelpers.callMethod(mKeyguardDelegate, "isShowing");
								if (isShowing) {
									XposedHelpers.callMethod(mKeyguardDelegate, "keyguardDone", false, true);
								}
							}
						});
						break;
				}
			} catch (Throwable t) {
				if (DEBUG) XposedBridge.log(t);
			}
		}
	}

	private static void killForegroundApp() {
		if (mPhoneWindowManagerHandler != null) {
			mPhoneWindowManagerHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						/** Get default Home package */
						Intent intent = new Intent(Intent.ACTION_MAIN);
						PackageManager pm = mContext.getPackageManager();
						String defaultHomePackage = "com.android.launcher";
						intent.addCategory(Intent.CATEGORY_HOME);
						ResolveInfo res = pm.resolveActivity(intent, 0);
						if (res.activityInfo != null && !res.activityInfo.packageName.equals("android")) {
							defaultHomePackage = res.activityInfo.packageName;
						}

						ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
						List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
						String targetKilled = null;

						for (ActivityManager.RunningAppProcessInfo appInfo : apps) {
							int uid = appInfo.uid;
							/** UID >= 10000 to filter out system apps */
							if (uid >= 10000 && uid <= 19999 && appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
								/** Ignoring some important processes */
								if (mKillIgnoreList.contains(appInfo.processName) || appInfo.processName.startsWith(defaultHomePackage)) {
									continue;
								}
								if (appInfo.pkgList != null && (appInfo.pkgList.length > 0)) {
									for (String pkg : appInfo.pkgList) {
										XposedBridge.log("Force stopping: " + pkg);
										XposedHelpers.callMethod(am, "forceStopPackage", pkg);
									}
								} else {
									XposedBridge.log("Killing process ID " + appInfo.pid + ": " + appInfo.processName);
									android.os.Process.killProcess(appInfo.pid);
								}
								targetKilled = appInfo.processName;
								break;
							}
						}

						if (targetKilled != null) {
							try {
								ApplicationInfo ai = pm.getApplicationInfo(targetKilled, 0);
								targetKilled = pm.getApplicationLabel(ai).toString();
							} catch (final PackageManager.NameNotFoundException e) { }

							Class<?>[] paramArgs = new Class<?>[3];
							paramArgs[0] = XposedHelpers.findClass("android.view.WindowManagerPolicy$WindowState", null);
							paramArgs[1] = int.class;
							paramArgs[2] = boolean.class;

							XposedHelpers.callMethod(mPhoneWindowManager, "performHapticFeedbackLw", paramArgs, null, 2, true);
							Toast.makeText(mContext, String.format(mStrAppKilled, targetKilled), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext, mStrNothingToKill, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						if (DEBUG) XposedBridge.log(e);
					}
				}
			});
		}
	}



	private static void switchToLastApp() {
		if (mPhoneWindowManagerHandler != null) {
			mPhoneWindowManagerHandler.post(new Runnable() {
				@Override
				public void run() {
					int lastAppId = 0;

					/** Get default Home package */
					Intent intent = new Intent(Intent.ACTION_MAIN);
					ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
					String defaultHomePackage = "com.android.launcher";
					intent.addCategory(Intent.CATEGORY_HOME);
					ResolveInfo res = mContext.getPackageManager().resolveActivity(intent, 0);
					if (res.activityInfo != null && !res.activityInfo.packageName.equals("android")) {
						defaultHomePackage = res.activityInfo.packageName;
					}

					List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(5);

					for (int i = 1; i < tasks.size() && lastAppId == 0; i++) {
						String packageName = tasks.get(i).topActivity.getPackageName();
						if (!packageName.equals(defaultHomePackage) && !packageName.equals("com.android.systemui")) {
							lastAppId = tasks.get(i).id;
						}
					}

					if (lastAppId != 0) {
						am.moveTaskToFront(lastAppId, ActivityManager.MOVE_TASK_NO_USER_ACTION);
					} else {
						Toast.makeText(mContext, mStrNoPrevApp, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

  	private static void ReadPreferences() {
  	  mMenuSingletapAction = IntToKeyAction(Integer.valueOf(mPrefs.getString("pref_cat_keys_menu_singletap_action", "1")));
	  mMenuDoubletapAction = IntToKeyAction(Integer.valueOf(mPrefs.getString("pref_cat_keys_menu_doubletap_action", "0")));
	  mMenuLongpressAction = IntToKeyAction(Integer.valueOf(mPrefs.getString("pref_cat_keys_menu_longpress_action", "0")));
	  isAllowMenuDoubletap = mPrefs.getBoolean("pref_cat_keys_menu_doubletap_enable", false);

	  mHomeDoubletapAction = IntToKeyAction(Integer.valueOf(mPrefs.getString("pref_cat_keys_home_doubletap_action", "0")));
	  mHomeLongpressAction = IntToKeyAction(Integer.valueOf(mPrefs.getString("pref_cat_keys_home_longpress_action", "0")));
	  isAllowHomeDoubletap = mPrefs.getBoolean("pref_cat_keys_home_doubletap_enable", false);

	  mBackSingletapAction = IntToKeyAction(Integer.valueOf(mPrefs.getString("pref_cat_keys_back_singletap_action", "3")));
	  mBackDoubletapAction = IntToKeyAction(Integer.valueOf(mPrefs.getString("pref_cat_keys_back_doubletap_action", "0")));
	  mBackLongpressAction = IntToKeyAction(Integer.valueOf(mPrefs.getString("pref_cat_keys_back_longpress_action", "0")));
	  isAllowBackDoubletap = mPrefs.getBoolean("pref_cat_keys_back_doubletap_enable", false);

	  // HW keys are only disabled when the navigation bar is shown
	  isHWKeysDisabled = (mPrefs.getBoolean("pref_cat_keys_disable_hw_keys", false) && mPrefs.getBoolean("pref_cat_settings_show_naviagation_bar", false));

	  XposedBridge.log("\n");
      XposedBridge.log("XnubiaUI: ModHwKeys settings:");
	  XposedBridge.log("Menu Singletap Action = " + mMenuSingletapAction);
	  XposedBridge.log("Menu Doubletap Action = " + mMenuDoubletapAction);
	  XposedBridge.log("Menu Longpress Action = " + mMenuLongpressAction);
	  XposedBridge.log("Allow Menu Doubletap = " + isAllowMenuDoubletap);
	  XposedBridge.log("Home Doubletap Action = " + mHomeDoubletapAction);
	  XposedBridge.log("Home Longpress Action = " + mHomeLongpressAction);
	  XposedBridge.log("Allow Home Doubletap = " + isAllowHomeDoubletap);
	  XposedBridge.log("Back Singletap Action = " + mBackSingletapAction);
	  XposedBridge.log("Back Doubletap Action = " + mBackDoubletapAction);
	  XposedBridge.log("Back Longpress Action = " + mBackLongpressAction);
	  XposedBridge.log("Allow Back Doubletap = " + isAllowBackDoubletap);
	  XposedBridge.log("Is HW Keys Disabled = " + isHWKeysDisabled);
	  XposedBridge.log("\n");
	}

	private static KeyAction IntToKeyAction(int val) {
		KeyAction action;
		switch (val) {
			case 1:
				action = KeyAction.MENU;
				break;

			case 2:
				action = KeyAction.HOME;
				break;

			case 3:
				action = KeyAction.BACK;
				break;

			case 4:
				action = KeyAction.PREVIOUS_APP;
				break;

			case 5:
				action = KeyAction.CLOSE_APP;
				break;

			case 6:
				action = KeyAction.SLEEP;
				break;

			case 7:
				action = KeyAction.RECENT_APPS;
				break;

			case 8:
				action = KeyAction.POWER_MENU;
				break;

			case 9:
				action = KeyAction.EXPAND_NOTIFICATIONS;
				break;

			case 10:
				action = KeyAction.MEMORY_CLEAN;
				break;

			case 11:
				action = KeyAction.SEARCH;
				break;

			case 12:
				action = KeyAction.SPLIT_SCREEN;
				break;

			case 13:
				action = KeyAction.SINGLE_HAND;
				break;

			case 14:
				action = KeyAction.SCREENSHOT;
				break;

			case 15:
				action = KeyAction.FREE_SCREENSHOT;
				break;

			case 16:
				action = KeyAction.SHOW_VOLUME_PANEL;
				break;

			default:
				action = KeyAction.NONE;
		}

		return action;
	}
}
