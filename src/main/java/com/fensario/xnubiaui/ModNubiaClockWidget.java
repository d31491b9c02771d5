package com.fensario.xnubiaui;

import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The Nubia clock widget: no setting of its own, so it only logs its start.
 */
public class ModNubiaClockWidget {
	static final String pkg = "cn.nubia.clock.widget.preset";

	public static void init(final XSharedPreferences prefs, final XC_LoadPackage.LoadPackageParam lpparam) {
		XposedBridge.log("XNubiaUI: ModNubiaClockWidget->init()");
	}
}
