/*
 * Xposed hooks that change the desk clock package in two phases: initResources looks up that
 * package's view and dimen ids into static fields and installs layout-inflation hooks, while init
 * reads three boolean preferences and hooks the app's classes at load time. initResources checks
 * the flags when it runs, and its handlers check them again at inflation time, so both see only
 * values init has already assigned. Runtime hooks lift the alarm-name length limit, redraw the
 * snooze button as an outlined circle with a centered label, and rewrite the drag distance when
 * the full-screen alert is released slowly. Each runtime hook group has its own try block, so a
 * missing class skips only that group.
 */
package com.fensario.xnubiaui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XModuleResources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LayoutInflated;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class ModDeskClock {
	final static String pkg = "cn.nubia.deskclock.preset";
	
	/**
	 * Resource ids looked up by name in the target package; getIdentifier yields 0 when a name is
	 * absent, which the id_count check relies on.
	 */
	static int id_label;
	static int id_count;
	static int id_alertTitle;
	static int id_leftTime;
	static int id_alarmLabel;
	static int id_alarm_label_font_size;
	static int id_alart_snooze_view;

	/**
	 * Assigned in init and read both when initResources installs hooks and inside those hooks at
	 * inflation time; all default to false.
	 */
	static boolean no_alarm_description_limit;
	static boolean big_alarm_description_text_size;
	static boolean alarm_description_multiline;

	/**
	 * Length cap applied to the label and name inputs and also written into the listener's own
	 * charMaxNum field, so the typed text and the listener's check use the same bound.
	 */
	static int charMaxNum = 120;	


	public static void initResources(final XSharedPreferences prefs, final XC_InitPackageResources.InitPackageResourcesParam resparam) {
		XposedBridge.log("XNubiaUI: ModDeskClock->initResources()");
		// Wraps the module's own resources so that fwd can forward the replacement dimen below
		// into the target package.
		XModuleResources modRes = XModuleResources.createInstance(XNubiaUI.MODULE_PATH, resparam.res);
		
		id_label = resparam.res.getIdentifier("label", "id", pkg);
		id_count = resparam.res.getIdentifier("count", "id", pkg);
		id_alertTitle = resparam.res.getIdentifier("alertTitle", "id", pkg);
		id_leftTime = resparam.res.getIdentifier("leftTime", "id", pkg);
		id_alarmLabel = resparam.res.getIdentifier("alarmLabel", "id", pkg);
		id_alarm_label_font_size = resparam.res.getIdentifier("alarm_label_font_size", "dimen", pkg);
		id_alart_snooze_view = resparam.res.getIdentifier("alart_snooze_view", "id", pkg);
		
		Utils.SetDefaultNubiaColors(pkg, resparam, modRes);
		
		// The label and alert hooks are installed only when at least one of these two flags is on.
		// With only the length flag on, the later branch also hooks alarm_alert, and both hooks
		// set the same 300 size.
		if(alarm_description_multiline || no_alarm_description_limit) {
			resparam.res.hookLayout(pkg, "layout", "alarm_label", new XC_LayoutInflated() {
				@Override
				public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
					// tv is reassigned below, so this null check guards only the label view.
					TextView tv = (TextView) liparam.view.findViewById(id_label);
					if (tv != null) {
						if(alarm_description_multiline) tv.setSingleLine(false);
						if(no_alarm_description_limit) {
							// Replaces any existing filters on the label with a single length
							// filter of charMaxNum characters.
							tv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(charMaxNum)});
						}
					}
					// Skipped when getIdentifier found no count id; otherwise the count view is
					// hidden.
					if(id_count > 0) {
						tv = (TextView) liparam.view.findViewById(id_count);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
			});
			
			resparam.res.hookLayout(pkg, "layout", "alarm_alert", new XC_LayoutInflated() {
				@Override
				public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
					TextView tv = (TextView) liparam.view.findViewById(id_alertTitle);
					if (tv != null && alarm_description_multiline) {
						tv.setSingleLine(false);
					}

					View v = liparam.view.findViewById(id_alart_snooze_view);
					if (v != null) {
						// Changes width and height to 300 pixels on the existing LayoutParams
						// object in place; setLayoutParams is not called.
						ViewGroup.LayoutParams lp = v.getLayoutParams();			                       
						lp.width = 300;
						lp.height = 300;
					}
				}
			});
		}

		// If neither text option is on, only the snooze view is resized; otherwise the dimen
		// replacement and the list-item hook are installed.
		if(!big_alarm_description_text_size && !alarm_description_multiline) {
			resparam.res.hookLayout(pkg, "layout", "alarm_alert", new XC_LayoutInflated() {
				@Override
				public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
					View v = liparam.view.findViewById(id_alart_snooze_view);
					if (v != null) {
						ViewGroup.LayoutParams lp = v.getLayoutParams();			                       
						lp.width = 300;
						lp.height = 300;
					}
				}
			});
		}
		else {
			if(big_alarm_description_text_size) {
				// Redirects the target's alarm_label_font_size dimen to the module's value, so
				// id_alarm_label_font_size resolves to it in the item hook below.
				resparam.res.setReplacement(pkg, "dimen", "alarm_label_font_size", modRes.fwd(R.dimen.alarm_label_font_size));
			}

			resparam.res.hookLayout(pkg, "layout", "alarm_clock_item", new XC_LayoutInflated() {
				@Override
				public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
					TextView tv = (TextView) liparam.view.findViewById(id_leftTime);
					if (tv != null && big_alarm_description_text_size) {
						// getDimensionPixelSize already returns pixels, so the size is set with
						// COMPLEX_UNIT_PX to avoid a second density scaling.
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, liparam.res.getDimensionPixelSize(id_alarm_label_font_size));
					}

					tv = (TextView) liparam.view.findViewById(id_alarmLabel);
					if (tv != null) {
						if(big_alarm_description_text_size) {
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, liparam.res.getDimensionPixelSize(id_alarm_label_font_size));
						}
						// Up to three left-aligned lines with a 180 px right margin; the cast
						// requires the label's parent to be a LinearLayout.
						if(alarm_description_multiline) {
							tv.setSingleLine(false);
							tv.setMaxLines(3);
							tv.setGravity(Gravity.LEFT);
							
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
							lp.rightMargin = 180;
						}
					}
					
				}
			});

		}
	}

	
	/**
	 * Reads the flags first, because the name-limit hooks below and the layout handlers from
	 * initResources consult them.
	 */
	public static void init(XSharedPreferences prefs, XC_LoadPackage.LoadPackageParam lpparam) {
		XposedBridge.log("XNubiaUI: ModDeskClock->init()");
		
		no_alarm_description_limit = prefs.getBoolean("pref_cat_deskclock_no_alarm_description_limit", false);
		big_alarm_description_text_size = prefs.getBoolean("pref_cat_deskclock_big_alarm_description_text_size", false);
		alarm_description_multiline = prefs.getBoolean("pref_cat_deskclock_alarm_description_multiline", false);
		
		if (no_alarm_description_limit) {
			// Long alarm name input
			try {
				Class<?> AlarmNameSettingView = XposedHelpers.findClass("cn.nubia.deskclock.ui.AlarmNameSettingView", lpparam.classLoader);
				
				// The name is cleared before the dialog is built and restored afterwards, so the
				// dialog's own code sees null; mAlarmName carries the value from the before hook
				// to the after hook on this one shared hook instance.
				XposedHelpers.findAndHookMethod(AlarmNameSettingView, "createAlarmCustomNameDialog", new XC_MethodHook() {
					String mAlarmName;

					@Override
					protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
						mAlarmName = (String)XposedHelpers.getObjectField(param.thisObject, "mAlarmName");
						XposedHelpers.setObjectField(param.thisObject, "mAlarmName", null);
					}

					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						EditText et = (EditText)XposedHelpers.getObjectField(param.thisObject, "et");
						// Replacing the filters drops whatever limit the dialog put on et; the
						// saved name is then put back with the cursor at its end.
						et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(charMaxNum)});
						
						if(mAlarmName != null) {
							et.setText(mAlarmName);
							et.setSelection(mAlarmName.length());
							XposedHelpers.setObjectField(param.thisObject, "mAlarmName", mAlarmName);
						}
					}
				});

				Class<?> EditTextChangedListener = XposedHelpers.findClass("cn.nubia.deskclock.ui.AlarmNameSettingView$EditTextChangedListener", lpparam.classLoader);
				// Overwrites the limit stored by every constructor of the listener right after it
				// runs.
				XposedBridge.hookAllConstructors(EditTextChangedListener, new XC_MethodHook() {
					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						XposedHelpers.setObjectField(param.thisObject, "charMaxNum", charMaxNum);
					}			
				});
			} catch (Throwable t) {
				
			}
		}

		{
			// Draw the snooze button as a circle with the snooze label
			try {
				Class<?> CloseButtonView = XposedHelpers.findClass("cn.nubia.deskclock.ui.CloseButtonView", lpparam.classLoader);
				XposedHelpers.findAndHookMethod(CloseButtonView, "initView", Context.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
						View v = (View)param.thisObject;
						Resources res = v.getContext().getResources();

						// Stored in a static field before the view initialises, because the onDraw
						// replacement below draws this text.
						snoozeStr = res.getString(res.getIdentifier("snooze", "string", pkg));
					}
				});
				
				// Replaces onDraw entirely, so the original drawing never runs; the returned 0 is
				// ignored because the hooked method is void.
				XposedHelpers.findAndHookMethod(CloseButtonView, "onDraw", Canvas.class, new XC_MethodReplacement() {
					@Override
					protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
						View v = (View)param.thisObject;
						Canvas canvas = (Canvas)param.args[0];
						Paint mPaint = (Paint) XposedHelpers.getObjectField(param.thisObject, "mPaint");
					    int w = v.getWidth();
					    int h = v.getHeight();

						float yOffset;
						
						mPaint.setColor(Color.WHITE);
						// Alpha 180 of 255 must follow setColor, because setColor resets alpha;
						// the setColor below therefore makes the text fully opaque.
						mPaint.setAlpha(180);
					    mPaint.setAntiAlias(true);
					    mPaint.setStyle(Paint.Style.STROKE);
					    // Integer division: a view 201 px high gets centre y 100 and radius 100.
					    canvas.drawCircle(w / 2, h / 2, h / 2, mPaint);
					    
						mPaint.setColor(Color.WHITE);
						mPaint.setTextSize(48f);
						mPaint.setTextAlign(Paint.Align.CENTER);
						Rect bounds = new Rect();
						mPaint.getTextBounds(snoozeStr, 0, snoozeStr.length(), bounds);
						// drawText puts the baseline at y, so adding half the text bound height
						// centres the glyphs; bounds 34 px high give baseline h/2 + 17.
						yOffset = bounds.height() / 2;
					    canvas.drawText(snoozeStr, w / 2, h / 2 + yOffset, mPaint);
						
						return 0;
					}			
				});
			} catch (Throwable t) { 
			
			}
		}
		
		// A slow release of the full-screen drag is treated as a full drag
		try {
			// Only checks that the alert activity class exists; findClass throws if it is absent,
			// which skips these hooks.
			XposedHelpers.findClass("cn.nubia.deskclock.activity.AlarmAlertFullScreen", lpparam.classLoader);
			AlarmFullScreenDragLayout = XposedHelpers.findClass("cn.nubia.deskclock.ui.AlarmFullScreenDragLayout", lpparam.classLoader);
			Class<?> DragHelperCallback = XposedHelpers.findClass("cn.nubia.deskclock.ui.AlarmFullScreenDragLayout$DragHelperCallback", lpparam.classLoader);

			XposedHelpers.findAndHookMethod(DragHelperCallback, "onViewReleased", View.class, float.class, float.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					// this$0 is the enclosing drag layout of this inner callback.
					FrameLayout mAlarmFullScreenDragLayout = (FrameLayout)XposedHelpers.getObjectField(param.thisObject, "this$0");
					float yvel = (float) param.args[2];
					
					// A vertical release speed below 10 in either direction writes 1920 into mDy
					// before the original handler runs; for example yvel -3 qualifies and -12 does
					// not.
					if(Math.abs(yvel) < 10) {
						XposedHelpers.setIntField(mAlarmFullScreenDragLayout, "mDy", 1920);
					}
				}
			});
		} catch (Throwable t) { 
		
		}
	}
	
	/**
	 * Set by the initView hook and read by the onDraw replacement.
	 */
	static String snoozeStr;
	static Class<?> AlarmFullScreenDragLayout;
}
