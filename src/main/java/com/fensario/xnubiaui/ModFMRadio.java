/*
 * Applies the default Nubia colours to the FM radio preset package's resources and, when a
 * preference is on, makes FMRadio's v method always return true.
 */
package com.fensario.xnubiaui;

import android.content.res.XModuleResources;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class ModFMRadio {
  
	  static final String pkg = "cn.nubia.fmradio.preset";  
	  
	  public static void initResources(final XSharedPreferences prefs, final XC_InitPackageResources.InitPackageResourcesParam resparam) {
		  
		    XposedBridge.log("XNubiaUI: ModFMRadio->initResources()");
		   
		    // Module resources are built from XNubiaUI.MODULE_PATH against the target's
		    // resparam.res before being handed to Utils.SetDefaultNubiaColors.
		    final XModuleResources modRes = XModuleResources.createInstance(XNubiaUI.MODULE_PATH, resparam.res);
		    
		    Utils.SetDefaultNubiaColors(pkg, resparam, modRes);
	  }
	  
	  public static void init(final XSharedPreferences prefs, final XC_LoadPackage.LoadPackageParam lpparam) {
	   
		  XposedBridge.log("XNubiaUI: ModFMRadio->init()");

		  // Defaults to false, so the hook below is installed only when the user turns the
		  // preference on.
		  boolean allow_radio_without_ant = prefs.getBoolean("pref_cat_settings_allow_radio_without_ant", false);
		  		  
		  if (allow_radio_without_ant)
		  {
			  Class<?> FMRadio = XposedHelpers.findClass("cn.nubia.fmradio.FMRadio", lpparam.classLoader);
			  // The replacement skips the original body and returns Boolean true for each call of
			  // the no-argument v.
			  XposedHelpers.findAndHookMethod(FMRadio, "v", new XC_MethodReplacement() {
					@Override
					protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
						return true;
					}
			  });
		  }
	  }
}
