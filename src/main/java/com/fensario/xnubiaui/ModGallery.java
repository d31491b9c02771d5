/*
 * Hides the actionbar_tab_noshare radio button in Gallery's improve_actionbar_tab_customs layout
 * and, when a preference is on, frees the crop aspect ratio in CropImage. initResources resolves
 * the view id once and stores it in a static field, which the layout callback then reads each time
 * that layout is inflated.
 */
package com.fensario.xnubiaui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LayoutInflated;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class ModGallery {    
      
	 static final String pkg = "com.android.gallery3d";
	 /**
	  * Stays 0 when getIdentifier finds no id of that name in the Gallery package.
	  */
	 static int id_actionbar_tab_noshare;
	 
	 public static void initResources(final XSharedPreferences prefs, final XC_InitPackageResources.InitPackageResourcesParam resparam) {
		    XposedBridge.log("XNubiaUI: ModGallery->initResources()");
		    
		    id_actionbar_tab_noshare = resparam.res.getIdentifier("actionbar_tab_noshare", "id", pkg);
	        // The callback runs after every inflation of this layout, so the button is hidden in
	        // each inflated copy.
	        resparam.res.hookLayout(pkg, "layout", "improve_actionbar_tab_customs", new XC_LayoutInflated() {				
			    	@Override
			    	public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
					   RadioButton rb = (RadioButton) liparam.view.findViewById(id_actionbar_tab_noshare);
				       // Skips inflations in which findViewById returns no view for the id.
				       if (rb != null)
			        	 rb.setVisibility(View.GONE);
				}
	        });  
	 }
	  
	 public static void init(final XSharedPreferences prefs, final XC_LoadPackage.LoadPackageParam lpparam) {
		 
		    XposedBridge.log("XNubiaUI: ModGallery->init()");
	   
		    // Off by default, so the CropImage hook is installed only when this preference is
		    // enabled.
		    if (prefs.getBoolean("pref_cat_launcher_wallpaper_scroll", false)) {
		    	
		    	// findClass throws if any of these three classes is missing, which ends init
		    	// before the hook is installed.
		    	Class<?> WallpaperCropActivity = XposedHelpers.findClass("com.android.gallery3d.app.WallpaperCropActivity", lpparam.classLoader);
		    	Class<?> BitmapCropTask = XposedHelpers.findClass("com.android.gallery3d.app.WallpaperCropActivity$BitmapCropTask", lpparam.classLoader);
		    	Class<?> CropImage = XposedHelpers.findClass("com.android.gallery3d.app.CropImage", lpparam.classLoader);		
		    	
		    	XposedHelpers.findAndHookMethod(CropImage, "setCropParameters", new XC_MethodHook() {
		    		@Override
		    		protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
	                    final Activity activity = (Activity) param.thisObject; 
	                    final Intent intent = activity.getIntent();
	                    final Bundle extras = intent.getExtras();
	                }

	                // Runs after the original setCropParameters, so the ratio set here overrides
	                // any ratio the original applied to mCropView.
	                @Override
	                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
	                		// Free aspect ratio for the crop view
	                		Object mCropView = XposedHelpers.getObjectField(param.thisObject, "mCropView");
	            		    XposedHelpers.callMethod(mCropView, "setAspectRatio", -1.0f);	            		    
	                }
	            });	    	
		    }
	 }  
}
