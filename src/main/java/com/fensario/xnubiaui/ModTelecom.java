/*
 * Hooks the telecom server process through Xposed to tidy caller numbers and, when a preference is
 * on, to blink a flashlight while the phone rings. Number tidying runs inside a hook on a static
 * Call method. The flashlight hooks sit on Ringer. Its constructor hook captures the context and
 * system managers and starts a bind loop to a service in this module's package, and the ringing
 * hooks then send Messenger commands to that service. The state is static and shared by all hooks,
 * and commands are dropped until the connection has set mBound.
 */
package com.fensario.xnubiaui;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;

import com.fensario.xnubiaui.utils.CameraManager;
import com.fensario.xnubiaui.utils.FlashlightService;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class ModTelecom {
	
	// Messenger for communicating with the service.
	private static Messenger mService = null;

	// reference to our main context
	private static Context mContext = null;

	// Flag indicating whether we are connected to the service.
	private static boolean mBound;
	
	static final String pkg = "com.android.server.telecom";
	
	// Handler to schedule delayed tasks
	private static Handler mHandler;
	
	// camera manager
	static CameraManager mCameraManager;
	
	private static KeyguardManager mKeyguardManager;
	private static PowerManager mPowerManager;
	
	/**
	 * Binding loop run on mHandler: while no Messenger has arrived and a context is known, it asks
	 * to bind and reposts itself every 500 ms; once onServiceConnected sets mService, the next run
	 * does nothing and the loop ends.
	 */
	private static Runnable mServiceConnectRunnable = new Runnable() {
		public void run() {
			if (mService == null && mContext != null) {
				Intent intent = new Intent("com.fensario.xnubiaui.utils.FlashlightService");
		 		intent.setPackage("com.fensario.xnubiaui");
		 		try {
		 			mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		 		} catch (Throwable t) {
		 			// A bind failure is only logged, and the loop still reposts so it tries again
		 			// later.
		 			XposedBridge.log(t);
		 		}
		 		mHandler.postDelayed(mServiceConnectRunnable, 500);
			}
		}
    };
	
	/**
	 * Flashlight-related methods
	 */
	private static ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Wraps the service's binder so that SendFlashlightCommand can post messages to it.
			mService = new Messenger(service);
			mBound = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			mBound = false;
			// Restarts the binding loop after the service goes away, so blinking resumes once it
			// is back.
			mHandler.postDelayed(mServiceConnectRunnable, 500);
		}
	};
	
	/**
	 * Commands sent before the connection exists, or after a disconnect, are silently dropped
	 * rather than queued.
	 */
	private static void SendFlashlightCommand(int command) {
		if (!mBound)
			return;
		
		// The command travels as the message's what code, with both int arguments zero and no
		// target handler.
		Message msg = Message.obtain(null, command, 0, 0);
		try {
			mService.send(msg);
	    } catch (Throwable t) {
	    	XposedBridge.log(t);
		}
	}
	
	public static void init(final XSharedPreferences prefs, final XC_LoadPackage.LoadPackageParam lpparam) {
		XposedBridge.log("XNubiaUI: ModTelecom->init()");
		final Class<?> NBMissedCallNotifierHelper = XposedHelpers.findClass("com.android.server.telecom.NBMissedCallNotifierHelper", lpparam.classLoader);
        XposedHelpers.findAndHookMethod(NBMissedCallNotifierHelper, "callBack", Intent.class, boolean.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                }
                @Override
                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                }
            });
        
        final Class<?> Call = XposedHelpers.findClass("com.android.server.telecom.Call", lpparam.classLoader);
        XposedHelpers.findAndHookMethod(Call, "access$000", Call, "com.android.internal.telephony.CallerInfo", int.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                	// The second argument is the CallerInfo object whose number field is edited in
                	// place before the hooked method reads it, so "555-0100" becomes "5550100".
                	Object c = param.args[1];
                	// Strip '-' characters from the caller's phone number
                	String phoneNumber = (String) XposedHelpers.getObjectField(c, "phoneNumber");
                	if (phoneNumber != null) // a withheld caller has none
        				XposedHelpers.setObjectField(c, "phoneNumber", phoneNumber.replace("-", ""));
                }
                @Override
                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                }
            });
        
        // The preference is read once during init and defaults to false, so none of the Ringer
        // hooks exist unless it was on when the process loaded. The Handler is tied to the looper
        // of the thread that calls init.
        if (prefs.getBoolean("pref_cat_incallui_blink_flashlight_when_ringign", false)) {
        	mHandler = new Handler();
        	final Class<?> Ringer = XposedHelpers.findClass("com.android.server.telecom.Ringer", lpparam.classLoader);
        	// 'Ringer' construcor hook
        	XposedBridge.hookAllConstructors(Ringer, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                	// Reads Ringer's own context field; each new Ringer overwrites the shared
                	// static context and managers.
                	mContext = (Context)XposedHelpers.getObjectField(param.thisObject, "mContext");
                	mHandler.post(mServiceConnectRunnable);
                	mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE); 
	           		mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                }
            });
        	// stopRinging()
        	XposedHelpers.findAndHookMethod(Ringer, "stopRinging", new XC_MethodHook() {
	            @Override
	            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
	            	SendFlashlightCommand(FlashlightService.MSG_TURN_OFF);
	            }
        	});
        	// startRingingOrCallWaiting()
        	XposedHelpers.findAndHookMethod(Ringer, "startRingingOrCallWaiting", new XC_MethodHook() {
	            @Override
	            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
	            	// Both managers come from the constructor hook, so this depends on a Ringer
	            	// having been built first.
	            	boolean keyguardLocked = mKeyguardManager.isKeyguardLocked();
	            	boolean screenInteractive = mPowerManager.isInteractive();
	           		// The flashlight blinks only when the screen is off and the keyguard is
	           		// locked; otherwise no command is sent.
	           		if (!screenInteractive && keyguardLocked) {
	           			SendFlashlightCommand(FlashlightService.MSG_BLINK);
	            	}
	            }
        	});
        	// silence()
        	XposedHelpers.findAndHookMethod(Ringer, "silence", new XC_MethodHook() {
	            @Override
	            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
	            	// Silencing sends the same turn-off command as stopRinging.
	            	SendFlashlightCommand(FlashlightService.MSG_TURN_OFF);
	            }
        	});
        }
    }
}
