/*
 * Takes over three handlers of a system breathing-light state machine so that missed events,
 * charging and charge completion drive the LEDs by user preferences. init reads the preferences
 * once into static fields, resolves two service methods by reflection, then installs hooks. A
 * constructor hook stores the state machine's service in static mService, the target of every
 * replacement's reflective calls, so the state machine must be constructed before a replaced
 * handler runs. Each replacement returns null, so the original handler body never executes.
 */
package com.fensario.xnubiaui;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;

public class ModBreathingLight {
    private Handler mHandler = new Handler();

    public final static int LIGHT_OFF = 0;
    public final static int LIGHT_ON = 1;
    public final static int LIGHT_ALWAYS_OFF = 2;
    public final static int LIGHT_BLINK = 3;
    public final static int LIGHT_BLINK_ONCE = 6;

    /**
     * Bit flags OR-ed into an LED mask: LEFT is 32, MIDDLE 16, RIGHT 8.
     */
    public final static int LEFT   = (1<<5);
    public final static int MIDDLE = (1<<4);
    public final static int RIGHT  = (1<<3);

    /**
     * Set by the constructor hook and read by all three replacements.
     */
    private static Object mService;

    /**
     * Read once in init; later preference changes take effect only after init runs again.
     */
    static int fadeTime, fullOnTime, fullOffTime;

    private static int notifications_leds, button;

    public static void init(final XSharedPreferences prefs, final XC_LoadPackage.LoadPackageParam lpparam) {
        XposedBridge.log("XNubiaUI: ModBreathingLight->init()");

        // Preferences are stored as strings; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException, ending init before any hook is installed.
        notifications_leds = Integer.valueOf(prefs.getString("pref_cat_breathinglight_notifications_leds", "0"));
        // Example: "1" gives LEFT|RIGHT = 40, "2" gives 56, "0" gives 16; any other value also
        // gets MIDDLE, but no handler branch below matches it, so no LED is set.
        switch (notifications_leds) {
            case 1:
                button = LEFT | RIGHT;
                break;
            case 2:
                button = LEFT | MIDDLE | RIGHT;
                break;
            case 0:
            default:
                button = MIDDLE;
        }

        Class<?> BreathingLightStateMachine = XposedHelpers.findClass("cn.nubia.server.breathinglight.BreathingLightStateMachine", lpparam.classLoader);
        final Class<?> BreathingLightService = XposedHelpers.findClass("cn.nubia.server.breathinglight.BreathingLightService", lpparam.classLoader);
        XposedHelpers.findClass("cn.nubia.server.breathinglight.BreathingLightService$CallJNIHandler", lpparam.classLoader);

        // findMethodExact needs these exact int parameter lists and throws if the service lacks
        // them, so a signature mismatch fails init instead of a later event.
        final Method BreathingLightService_getLightFrequency = XposedHelpers.findMethodExact(BreathingLightService, "getLightFrequency", int.class, int.class, int.class);
        final Method BreathingLightService_setBreathingLightState = XposedHelpers.findMethodExact(BreathingLightService, "setBreathingLightState", int.class, int.class, int.class, int.class);

        fadeTime = Integer.valueOf(prefs.getString("pref_cat_breathinglight_fade_time", "3"));
        fullOnTime = Integer.valueOf(prefs.getString("pref_cat_breathinglight_full_on_time", "0"));
        fullOffTime = Integer.valueOf(prefs.getString("pref_cat_breathinglight_full_off_time", "4"));

        XposedHelpers.findAndHookConstructor(BreathingLightStateMachine, Context.class, BreathingLightService, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable {
                // Reads the service from the newly constructed state machine; a later construction
                // overwrites it.
                mService = XposedHelpers.getObjectField(param.thisObject, "mService");
            }
        });

        XposedBridge.log("XNubiaUI: fadeTime = " + fadeTime + " fullOnTime = " + fullOnTime + " fullOffTime = " + fullOffTime);
        // Breathing light for Missed Events
        XposedHelpers.findAndHookMethod(BreathingLightStateMachine, "handleMissEvent", new XC_MethodReplacement() {
            @Override
            protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
                SystemClock.sleep(100);
                // The boxed result of invoke is cast to int and passed unchanged as the frequency
                // argument.
                int freq = (int) BreathingLightService_getLightFrequency.invoke(mService, fadeTime /*default 3*/, fullOnTime /*default 0*/, fullOffTime /*default 4*/);
                if (notifications_leds == 0) {
                    // Mode 0 blinks only the middle LED; modes 1 and 2 blink the mask chosen in
                    // init.
                    BreathingLightService_setBreathingLightState.invoke(mService, MIDDLE, LIGHT_BLINK, freq, 0);
                } else if (notifications_leds == 1) {
                    BreathingLightService_setBreathingLightState.invoke(mService, button, LIGHT_BLINK, freq, 0);
                } else if (notifications_leds == 2) {
                    BreathingLightService_setBreathingLightState.invoke(mService, button, LIGHT_BLINK, freq, 0);
                }
                return null;
            }
        });

        // Breathing light on Charging
        XposedHelpers.findAndHookMethod(BreathingLightStateMachine, "handleCharging", new XC_MethodReplacement() {
            @Override
            protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
                SystemClock.sleep(100);
                if (notifications_leds == 0) {
                    // Mode 0 keeps the middle LED steadily on while charging, whereas modes 1 and
                    // 2 use LIGHT_BLINK_ONCE with frequency 256 on their mask.
                    BreathingLightService_setBreathingLightState.invoke(mService, MIDDLE, LIGHT_ON, 0, 0);
                } else if (notifications_leds == 1) {
                    BreathingLightService_setBreathingLightState.invoke(mService, button, LIGHT_BLINK_ONCE, 256, 0);
                } else if (notifications_leds == 2) {
                    BreathingLightService_setBreathingLightState.invoke(mService, button, LIGHT_BLINK_ONCE, 256, 0);
                }
                return null;
            }
        });

        // Breathing light on Charged (Charging Complete)
        XposedHelpers.findAndHookMethod(BreathingLightStateMachine, "handleCharged", new XC_MethodReplacement() {
            @Override
            protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
                SystemClock.sleep(100);
                // Charge completion turns all three LEDs off whatever the notification mode.
                BreathingLightService_setBreathingLightState.invoke(mService, LEFT | MIDDLE | RIGHT, LIGHT_OFF, 0, 0);
                return null;
            }
        });
    }
}
