/*
 * Forces the edge gesture feature on and restricts edge gesture input to touches near x=0 and
 * x=1080. The same three hooks are installed twice: in initZygote with a null class loader, and in
 * init through the package's class loader. isEdgeFeatureEnable is replaced to return true, raw
 * events are dropped when any pointer lies away from those bands, and each new pointer record gets
 * a side code from its starting x. Both the event filter and the side code use the same 50 px
 * bands.
 */
package com.fensario.xnubiaui;

import android.view.MotionEvent;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class ModEdgeGesture {

	/**
	 * There is no try block here, so if findClass or findAndHookMethod throws, the exception
	 * reaches the caller and later hooks are not installed.
	 */
	public static void initZygote(final XSharedPreferences prefs) {
		XposedBridge.log("XNubiaUI: ModEdgeGesture->initZygote()");

		Class<?> EdgeFeatureConfig = XposedHelpers.findClass("nubia.os.edge.EdgeFeatureConfig", null);
		// Replaced outright, so the original check never runs and the feature always reports
		// enabled.
		XposedHelpers.findAndHookMethod(EdgeFeatureConfig, "isEdgeFeatureEnable", new XC_MethodReplacement() {
			@Override
			protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
				return true;
			}
		});

		Class<?> AbstractEdgeGestureDetector = XposedHelpers.findClass("cn.nubia.edgegesture.AbstractEdgeGestureDetector", null);
		XposedHelpers.findAndHookMethod(AbstractEdgeGestureDetector, "onEdgeRawEvent", MotionEvent.class, new XC_MethodHook() {
			protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
				final MotionEvent event = (MotionEvent) param.args[0];
				final int n = event.getPointerCount();
				
				for(int i = 0; i < n; ++i) {
					float x = event.getX(i); 
					// If any pointer lies strictly between 50 and 1030, setResult(null) skips the original
					// method and drops the event. Only touches with every pointer within 50 px of
					// x=0 or x=1080 pass through.
					if(x > 50 && x < (1080 - 50)) {
						param.setResult(null);
						break;					
					} 
				}
				
			}


			protected void afterHookedMethod(MethodHookParam param) throws Throwable {
			}
		});
		
		
		Class<?> EdgeMotionEventPointer = XposedHelpers.findClass("cn.nubia.edgegesture.EdgeMotionEventPointer", null);
		// Hooks only the four-argument constructor; the side field is overwritten after that
		// constructor's own code has run.
		XposedHelpers.findAndHookConstructor(EdgeMotionEventPointer, int.class, float.class, float.class, long.class, new XC_MethodHook() {
			protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
			}
			
			protected void afterHookedMethod(MethodHookParam param) throws Throwable {
				final float downX = XposedHelpers.getFloatField(param.thisObject, "downX");

				// 1 for downX up to 50, 2 for 1030 and above, otherwise 0. For example, downX 1040
				// gives 2. The raw-event filter lets the same edge bands through.
				int side = 0;
				if(downX <= 50) side = 1;
				else if(downX >= (1080 - 50)) side = 2;
				XposedHelpers.setIntField(param.thisObject, "side", side);
			}
		});		
		
	}
	public static void init(final XSharedPreferences prefs, final XC_LoadPackage.LoadPackageParam lpparam) {
		XposedBridge.log("XNubiaUI: ModEdgeGesture->init()");

		Class<?> EdgeFeatureConfig = XposedHelpers.findClass("nubia.os.edge.EdgeFeatureConfig", lpparam.classLoader);
		// Same replacement as in initZygote, resolved through this package's class loader.
		XposedHelpers.findAndHookMethod(EdgeFeatureConfig, "isEdgeFeatureEnable", new XC_MethodReplacement() {
			@Override
			protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
			
			
				return true;
			}
		});
		
		Class<?> AbstractEdgeGestureDetector = XposedHelpers.findClass("cn.nubia.edgegesture.AbstractEdgeGestureDetector", lpparam.classLoader);
		XposedHelpers.findAndHookMethod(AbstractEdgeGestureDetector, "onEdgeRawEvent", MotionEvent.class, new XC_MethodHook() {
			protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
				final MotionEvent event = (MotionEvent) param.args[0];
				final int n = event.getPointerCount();
				
				for(int i = 0; i < n; ++i) {
					float x = event.getX(i); 
					// Same filter as in initZygote: a pointer at x 500 drops the event, while
					// pointers at x 20 and 1060 let it through.
					if(x > 50 && x < (1080 - 50)) {
						param.setResult(null);
						break;					
					} 
				}
			}


			protected void afterHookedMethod(MethodHookParam param) throws Throwable {
			}
		});
		
		
		Class<?> EdgeMotionEventPointer = XposedHelpers.findClass("cn.nubia.edgegesture.EdgeMotionEventPointer", lpparam.classLoader);
		XposedHelpers.findAndHookConstructor(EdgeMotionEventPointer, int.class, float.class, float.class, long.class, new XC_MethodHook() {
			protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
			}
			
			protected void afterHookedMethod(MethodHookParam param) throws Throwable {

				final float downX = XposedHelpers.getFloatField(param.thisObject, "downX");

				int side = 0;
				// downX 30 gives 1, downX 500 gives 0, and downX 1050 gives 2.
				if(downX <= 50) side = 1;
				else if(downX >= (1080 - 50)) side = 2;
				XposedHelpers.setIntField(param.thisObject, "side", side);
			}
		});
	}
	
	
}
