/*
 * Applies the default Nubia colours to the cn.nubia.control package's resources through
 * Utils.SetDefaultNubiaColors, using module resources built from XNubiaUI.MODULE_PATH; the class
 * installs no code hooks.
 */
package com.fensario.xnubiaui;

import android.content.res.XModuleResources;

import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;

public class ModIRControl {
    
	  static final String pkg = "cn.nubia.control";    
	  
	  public static void initResources(final XSharedPreferences prefs, final XC_InitPackageResources.InitPackageResourcesParam resparam) {
		
		  XposedBridge.log("XNubiaUI: ModIRControl->initResources()");
		   
		  final XModuleResources modRes = XModuleResources.createInstance(XNubiaUI.MODULE_PATH, resparam.res);
		    
		  Utils.SetDefaultNubiaColors(pkg, resparam, modRes);
	  }
	  
}
