package com.fensario.xnubiaui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.XModuleResources;
import android.os.Bundle;
import android.view.View;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LayoutInflated;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Messaging (built on AOSP Mms): its activities follow the sensor, and the conversation list's date
 * column gets the module's width.
 */
public class ModMms {
	static final String pkg = "com.android.mms";

	public static void initResources(final XSharedPreferences prefs, final XC_InitPackageResources.InitPackageResourcesParam resparam) {
		XposedBridge.log("XNubiaUI: ModMms->initResources()");

		if (prefs.getBoolean("pref_cat_mms_allow_change_orientation", false)) {
			XModuleResources modRes = XModuleResources.createInstance(XNubiaUI.MODULE_PATH, resparam.res);
			final int id_mms_date_width = resparam.res.addResource(modRes, R.dimen.mms_date_width);
			final int id_date = resparam.res.getIdentifier("date", "id", pkg);
			// AOSP Mms conversation list row (ConversationListItem), its date view "date"
			resparam.res.hookLayout(pkg, "layout", "conversation_list_item", new XC_LayoutInflated() {
				@Override
				public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
					View date = liparam.view.findViewById(id_date);
					if (date != null)
						date.getLayoutParams().width = liparam.res.getDimensionPixelSize(id_mms_date_width);
				}
			});
		}
	}

	public static void init(final XSharedPreferences prefs, final XC_LoadPackage.LoadPackageParam lpparam) {
		XposedBridge.log("XNubiaUI: ModMms->init()");

		if (prefs.getBoolean("pref_cat_mms_allow_change_orientation", false)) {
			// AOSP Mms activities have no common base class, so Activity.onCreate is hooked in this
			// process only: every Mms activity (MmsMainActivity, ConversationList, ComposeMessageActivity...)
			// lifts its fixed orientation before its own onCreate, as ModContacts does for contacts.
			XposedHelpers.findAndHookMethod(Activity.class, "onCreate", Bundle.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					((Activity) param.thisObject).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			});
		}
	}
}
