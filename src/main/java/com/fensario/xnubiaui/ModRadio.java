/*
 * When the allow-radio-without-antenna preference is on, this replaces method v of the FM radio
 * app's FMRadio class so every call returns true and its original body never runs.
 */
package com.fensario.xnubiaui;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class ModRadio {

    final static String pkg = "cn.nubia.fmradio.preset";

    public static void init(XSharedPreferences prefs, XC_LoadPackage.LoadPackageParam lpparam) {

            XposedBridge.log("XNubiaUI: ModRadio->init()");

            if (prefs.getBoolean("pref_cat_settings_allow_radio_without_ant", false)) {
                Class<?> FMRadio = XposedHelpers.findClass("cn.nubia.fmradio.FMRadio", lpparam.classLoader);

                // Because this is an XC_MethodReplacement, the original method is not called at
                // all and callers always receive Boolean true.
                XposedHelpers.findAndHookMethod(FMRadio, "v", new XC_MethodReplacement() {

                    @Override
                    protected Object replaceHookedMethod(XC_MethodHook.MethodHookParam param) throws Throwable{
                           return true;
                    }
                });
            }
    }

}
