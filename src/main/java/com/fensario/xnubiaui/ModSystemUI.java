/*
 * Customizes the Android SystemUI process through Xposed. initResources replaces resources and
 * hooks layouts before they are inflated, and init hooks SystemUI classes once their class loader
 * is available. Both methods read options from the same XSharedPreferences and share state through
 * static fields, such as resolved view ids, the current status bar icon color and the cache of
 * scaled vector drawables. The makeStatusBarView hook captures the views, controllers and handler
 * that later hooks, the broadcast receiver and the per-second clock runnable use. Several of those
 * paths check for these objects and either skip their work or fall back to stock behaviour until
 * that hook has run.
 */
package com.fensario.xnubiaui;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XModuleResources;
import android.content.res.XResources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.telephony.IccCardConstants;
import com.fensario.xnubiaui.ui.BatteryDrawer;
import com.fensario.xnubiaui.ui.CMCircleBattery;
import com.fensario.xnubiaui.ui.NewBattery;
import com.fensario.xnubiaui.ui.Traffic;
import com.fensario.xnubiaui.utils.MobileDataController;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LayoutInflated;
import de.robv.android.xposed.callbacks.XC_LoadPackage;
import de.xiaoxia.Lunar;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ModSystemUI {

	final static String pkg = "com.android.systemui";
	/**
	 * View and dimen ids resolved by name in initResources; getIdentifier returns 0 when a name is
	 * absent from the package.
	 */
	static int id_alarm_status;
	static int id_clock_view;
	static int id_date_expanded;
	static int id_subs_label;
	private static int id_clock;
	static int id_header;
	static int id_status_bar_icon_space;
	private static int id_action_divider;
	private static int id_title;
	/**
	 * Last icon color read from PhoneStatusBar after setStatusBarIconsColor or setClockColor; the
	 * custom battery drawer and the traffic view are tinted with it.
	 */
	static int mStatusBarIconColor;
	/**
	 * Slot indexes into the two-element SIM arrays used by the carrier text and SIM visibility
	 * hooks.
	 */
	static int PHONE_ID1 = 0;
	static int PHONE_ID2 = 1;
	private static int id_msim_signal_cluster;
	/**
	 * Per-slot SIM visibility; with allow_turn_on_off_sim the module computes it and writes it
	 * into the controller, otherwise this field is rebound to the controller's own array.
	 */
	static boolean[] mSimCardVisible  = new boolean[2];
    /**
     * Scaled vector drawables keyed by SystemUI resource id, filled in initResources and served by
     * ScaleVectorDrawableLoader in place of the stock drawables.
     */
    static HashMap<Integer, VectorDrawable> mSignalClusterDrawables = new HashMap<Integer, VectorDrawable>();
	static Class<?> KeyguardMusicWidget;
	private static int statusbar_icons_white_color;
	private static int statusbar_icons_black_color;
	/**
	 * Preferred status bar icon size in dp; 12 keeps the stock sizes, and 13 to 20 select a
	 * matching entry from the scaling tables.
	 */
	static int statusbar_icons_size;
	static int statusbar_battery_icon_size;
	/**
	 * Selected battery look from 0 to 8, assigned in init; 0 leaves the stock BatteryMeterView
	 * drawing in place.
	 */
	static int battery_style;
    /**
     * Set by the screen on/off hooks; the per-second clock runnable stops rescheduling itself once
     * this turns false.
     */
    public static boolean IsScreenTurnedOn = false;
	/**
	 * Network speed mode from 0 to 3, passed to Traffic.showTraffic; 0 adds no traffic view and
	 * installs no traffic hooks.
	 */
	private static int show_traffic = 0;

	/**
	 * Cubic Bezier with control points (0.4, 0) and (1, 1): starts slowly and speeds up toward the
	 * end.
	 */
	public static final Interpolator ALPHA_IN =
            new PathInterpolator(0.4f, 0f, 1f, 1f);
    /**
     * Cubic Bezier with control points (0, 0) and (0.8, 1): starts quickly and eases into the end.
     */
    public static final Interpolator ALPHA_OUT =
            new PathInterpolator(0f, 0f, 0.8f, 1f);
	
	/**
	 * Handles the module's own memory-clean and split-screen broadcasts. Each action is forwarded
	 * to a SystemUI controller that was captured in makeStatusBarView. The call is posted to
	 * SystemUI's handler, so the controller method runs on that handler's thread rather than
	 * inside onReceive.
	 */
	private static BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
			if(action.equals("xnubiaui.intent.action.MEMORY_CLEAN")){
				// Broadcasts arriving before makeStatusBarView has captured the controller and
				// handler are dropped.
				if(mClearController!=null && mHandler!=null){
					mHandler.post(new Runnable() {
					    public void run() {
							XposedHelpers.callMethod(mClearController, "clear");
					    }
					});
				}
			}else if(action.equals("xnubiaui.intent.action.SPLIT_SCREEN")){
				if(mSplitScreenController!=null && mHandler!=null){
					mHandler.post(new Runnable() {
					    public void run() {
							XposedHelpers.callMethod(mSplitScreenController, "updateSplitScreen");
					    }
					});
				}
			}
	    }
	};

    /**
     * The status bar Clock view, looked up in makeStatusBarView; the seconds hook compares against
     * it so that other Clock instances keep their stock text.
     */
    private static TextView mClockView;
    private static TextView mDateExpanded;
	private static KeyguardManager mKeyguardManager;
    private static SimpleDateFormat mClockFormat12;
    private static SimpleDateFormat mClockFormat24;
	static boolean show_clock_seconds;
	static boolean allow_turn_on_off_sim;
	static TextView mCarrier;
	static TextView mCarrier1;
	static TextView mCarrier2;
	static TextView mCarrierSeparator;
	/**
	 * Container for the custom carrier labels; it starts fully transparent and the panel hooks set
	 * its alpha.
	 */
	static RelativeLayout mCarrierInfoLayout;
	static MobileDataController mMobileDataController;
    static Path mTextPath;
	private static FrameLayout mStatusBarView;
	private static LinearLayout mSystemIconArea;
	private static Object mClearController;
	private static TextView  mStatusbarLunarCalendar;
	private static Object mLockPatternUtils;
	static boolean show_mobile_data_usage;
	/**
	 * Cached data usage suffixes, each either empty or a newline plus the usage text, refreshed at
	 * most once a minute by the carrier text hook.
	 */
	static String mDataUsageInfoString1;
	static String mDataUsageInfoString2;
	/**
	 * Time in milliseconds of the last usage refresh; resetting it to 0 forces the next carrier
	 * update to refetch.
	 */
	static long mLastDataUsageInfoTime;
	static boolean doubletap_on_lockscreen_lockscreen;
	private static Object mSplitScreenController;
	private static Object mSingleHandModeController;
	private static int statusbar_clock_position;
	private static Traffic mTraffic;
    private static View mNotificationIconArea;
	private static Handler mHandler;

	/**
	 * Runs when SystemUI's resources are initialised. It registers value and drawable replacements
	 * and layout hooks, so changes take effect when SystemUI later loads those resources or
	 * inflates those layouts. Icon scaling, battery size, quick settings columns and icon spacing
	 * are each read from prefs once, here.
	 */
	public static void initResources(final XSharedPreferences prefs, XC_InitPackageResources.InitPackageResourcesParam resparam) {
		XposedBridge.log("XNubiaUI: ModSystemUI->initResources()");
		// Module resources wrapped for SystemUI, so that fwd() can point SystemUI resource names
		// at this module's own dimens and colors.
		final XModuleResources modRes = XModuleResources.createInstance(XNubiaUI.MODULE_PATH, resparam.res);
		id_alarm_status = resparam.res.getIdentifier("alarm_status", "id", pkg);
		id_clock_view = resparam.res.getIdentifier("clock_view", "id", pkg);
		id_date_expanded = resparam.res.getIdentifier("date_expanded", "id", pkg);
		id_subs_label = resparam.res.getIdentifier("subs_label", "id", pkg);
		id_clock = resparam.res.getIdentifier("clock", "id", pkg);
		id_header = resparam.res.getIdentifier("header", "id", pkg);
		id_msim_signal_cluster = resparam.res.getIdentifier("msim_signal_cluster", "id", pkg);
		id_status_bar_icon_space = resparam.res.getIdentifier("status_bar_icon_space", "dimen", pkg);
		// Colors are ARGB ints; the defaults are a semi-transparent white and a semi-transparent
		// dark gray.
		statusbar_icons_white_color = prefs.getInt("pref_cat_systemui_statusbar_icon_white_color", 0xc6ffffff);
		statusbar_icons_black_color = prefs.getInt("pref_cat_systemui_statusbar_icon_black_color", 0xc64a4a4a);
		resparam.res.setReplacement(pkg, "color", "status_bar_icon_white", statusbar_icons_white_color);
		resparam.res.setReplacement(pkg, "color", "status_bar_icon_black", statusbar_icons_black_color);
		id_title = resparam.res.getIdentifier("android:id/title", null, null);
		id_action_divider = resparam.res.getIdentifier("android:id/action_divider", null, null);
		resparam.res.setReplacement(pkg, "color", "clock_gray", modRes.fwd(R.color.clock_gray));
		resparam.res.setReplacement(pkg, "dimen", "standard_notification_panel_width", modRes.fwd(R.dimen.standard_notification_panel_width));

		// Runs every time keyguard_status_view is inflated. It can move the alarm text and insert
		// a lunar date line under the clock container.
		resparam.res.hookLayout(pkg, "layout", "keyguard_status_view", new XC_LayoutInflated() {
			@Override
			public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
				TextView alarmStatusTV = (TextView)liparam.view.findViewById(id_alarm_status);
				// The container is captured before the alarm view is moved, so it remains the
				// alarm view's original parent.
				ViewGroup container = (ViewGroup)alarmStatusTV.getParent();

				if (prefs.getBoolean("pref_cat_systemui_fix_alarm", false)) {
					if (alarmStatusTV != null) {
						// Moves the alarm text from its row into the row's parent, where it is
						// appended as the last child. It is then centered horizontally, its left
						// margin becomes its top margin and it gets a black shadow.
						LinearLayout ll = (LinearLayout) alarmStatusTV.getParent();
						ll.removeView(alarmStatusTV);
						LinearLayout ll1 = (LinearLayout) ll.getParent();
						ll1.addView(alarmStatusTV);

						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) alarmStatusTV.getLayoutParams();
						lp.gravity = Gravity.CENTER_HORIZONTAL;
						lp.topMargin = lp.leftMargin;
						lp.leftMargin = 0;
						alarmStatusTV.setLayoutParams(lp);
						alarmStatusTV.setShadowLayer(5, 0, 0, Color.BLACK);
					}
				}

				// IsChineseLocale is set in init from the default locale's language, and is read
				// here when the layout is inflated.
				if(IsChineseLocale){
					if (prefs.getBoolean("pref_cat_systemui_show_lunar_calendar", false)) {
						TextView clockTv = (TextView)liparam.view.findViewById(id_clock_view);
						if(container!=null){
							Context context = container.getContext();
							mStatusbarLunarCalendar = new TextView(context);
							mStatusbarLunarCalendar.setTextColor(clockTv.getCurrentTextColor());
							// The text is built from two formatted parts of the lunar date; the
							// second part is added on a new line only when it is not empty.
							Lunar lunar = new Lunar(1);
							lunar.init();
							String text = lunar.getFormattedDate("", 6);
							String ft = lunar.getFormattedDate("", 7);
							if(!ft.equals("")){
								text = text + "\n" + ft;
							}
							mStatusbarLunarCalendar.setText(text);
							// The lunar view is inserted into the container's parent directly
							// after the container, with a 6dp top margin and centered text.
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.gravity = Gravity.CENTER;
							lp.topMargin = Utils.dp2pix(context, 6);
							ViewGroup parent = (ViewGroup)container.getParent();
							int index = parent.indexOfChild(container);
							parent.addView(mStatusbarLunarCalendar, index + 1, lp);
							mStatusbarLunarCalendar.setGravity(Gravity.CENTER);
						}
					}
				}
			}
		});

		// Replacement loader for the scaled icons: it returns the cached scaled VectorDrawable for
		// the id and falls back to the normal resource for ids that are not cached.
		XResources.DrawableLoader ScaleVectorDrawableLoader = new XResources.DrawableLoader() {
			@Override
			public Drawable newDrawable(XResources res, int id) throws Throwable {
				VectorDrawable drawable = mSignalClusterDrawables.get(id);
				if(drawable == null){
					return res.getDrawable(id);
				}else{
					return drawable;
				}
			}
		};

		statusbar_icons_size = prefs.getInt("pref_cat_systemui_statusbar_icons_size", 12);
		statusbar_battery_icon_size = prefs.getInt("pref_cat_systemui_statusbar_battery_size_override", 12);

		// Sizes 13 to 20 map to index size - 12, so the nine-entry tables cover 12dp to 20dp. For
		// example, size 15 gives index 3, which selects dimen_15dp for the clock, icon and battery
		// text, dimen_30dp for the rectangular battery width, and a scale factor of 1.25.
		if (statusbar_icons_size > 12 && statusbar_icons_size <= 20) {
			XposedBridge.log("Statusbar icons size = " + statusbar_icons_size);
			final int[] IconSizesIDs = { R.dimen.dimen_12dp, R.dimen.dimen_13dp, R.dimen.dimen_14dp, R.dimen.dimen_15dp, R.dimen.dimen_16dp, R.dimen.dimen_17dp, R.dimen.dimen_18dp, R.dimen.dimen_19dp, R.dimen.dimen_20dp };
			final int[] RectBatteryWidthsIDs = { R.dimen.dimen_24dp, R.dimen.dimen_26dp, R.dimen.dimen_28dp, R.dimen.dimen_30dp, R.dimen.dimen_32dp, R.dimen.dimen_34dp, R.dimen.dimen_36dp, R.dimen.dimen_38dp, R.dimen.dimen_40dp };
			final float scaleFactor = statusbar_icons_size / 12.0f;
			int index = statusbar_icons_size - 12;
			resparam.res.setReplacement(pkg, "dimen", "status_bar_clock_size", modRes.fwd(IconSizesIDs[index]));
			resparam.res.setReplacement(pkg, "dimen", "status_bar_icon_drawing_size", modRes.fwd(IconSizesIDs[index]));

			resparam.res.setReplacement(pkg, "dimen", "battery_level_text_size", modRes.fwd(IconSizesIDs[index]));
			// The battery width set here is replaced again just below by the style-dependent
			// choice.
			resparam.res.setReplacement(pkg, "dimen", "stat_sys_battery_width", modRes.fwd(RectBatteryWidthsIDs[index]));
			resparam.res.setReplacement(pkg, "dimen", "stat_sys_battery_height", modRes.fwd(IconSizesIDs[index]));
			resparam.res.setReplacement(pkg, "dimen", "stat_sys_battery_height", modRes.fwd(IconSizesIDs[index]));
			// Circle styles 5 and 6 get a square battery area (width equal to height); the other
			// styles use the wider rectangle table.
			if (battery_style == 5 || battery_style == 6) {
				resparam.res.setReplacement(pkg, "dimen", "stat_sys_battery_width", modRes.fwd(IconSizesIDs[index]));
			} else {
				resparam.res.setReplacement(pkg, "dimen", "stat_sys_battery_width", modRes.fwd(RectBatteryWidthsIDs[index]));
			}

			String[] drawables = { "stat_sys_3gand1x_signal_00", "stat_sys_3gand1x_signal_01", "stat_sys_3gand1x_signal_02", "stat_sys_3gand1x_signal_03", "stat_sys_3gand1x_signal_04", "stat_sys_3gand1x_signal_10", "stat_sys_3gand1x_signal_11", "stat_sys_3gand1x_signal_12", "stat_sys_3gand1x_signal_13", "stat_sys_3gand1x_signal_14", "stat_sys_3gand1x_signal_20", "stat_sys_3gand1x_signal_21", "stat_sys_3gand1x_signal_22", "stat_sys_3gand1x_signal_23", "stat_sys_3gand1x_signal_24", "stat_sys_3gand1x_signal_30", "stat_sys_3gand1x_signal_31", "stat_sys_3gand1x_signal_32", "stat_sys_3gand1x_signal_33", "stat_sys_3gand1x_signal_34", "stat_sys_3gand1x_signal_40", "stat_sys_3gand1x_signal_41", "stat_sys_3gand1x_signal_42", "stat_sys_3gand1x_signal_43", "stat_sys_3gand1x_signal_44", "stat_sys_airplane_mode", "stat_sys_alarm", "stat_sys_bluetooth_0", "stat_sys_bluetooth_100", "stat_sys_bluetooth_20", "stat_sys_bluetooth_40", "stat_sys_bluetooth_5", "stat_sys_bluetooth_60", "stat_sys_bluetooth_80", "stat_sys_cast", "stat_sys_data_bluetooth", "stat_sys_data_bluetooth_connected", "stat_sys_data_connected_2g", "stat_sys_data_connected_3g", "stat_sys_data_connected_4g", "stat_sys_data_connected_e", "stat_sys_data_connected_g", "stat_sys_data_connected_h", "stat_sys_data_connected_hp", "stat_sys_data_roaming_icon", "stat_sys_gesture_status", "stat_sys_headset", "stat_sys_location", "stat_sys_no_sim", "stat_sys_ringer_silent", "stat_sys_ringer_vibrate", "stat_sys_signal_0", "stat_sys_signal_1", "stat_sys_signal_2", "stat_sys_signal_3", "stat_sys_signal_4", "stat_sys_signal_flightmode", "stat_sys_signal_in", "stat_sys_signal_inout", "stat_sys_signal_inout_null", "stat_sys_signal_no_sim", "stat_sys_signal_null", "stat_sys_signal_out", "stat_sys_sync", "stat_sys_wifi_in", "stat_sys_wifi_inout", "stat_sys_wifi_out", "stat_sys_wifi_signal_png_0", "stat_sys_wifi_signal_png_1_fully", "stat_sys_wifi_signal_png_2_fully", "stat_sys_wifi_signal_png_3_fully", "stat_sys_wifi_signal_png_4_fully", "stat_sys_zen_important", "stat_sys_zen_none", "stat_screenshot_notify", "stat_screenshot_notify_error", "stat_notify_more", "sleep_mode" };

			// Each listed icon is scaled in place by scaleFactor, either directly or through the
			// VectorDrawable held by an InsetDrawable. Names missing from SystemUI are logged and
			// skipped. Other drawable types are logged and keep their stock size, since no cache
			// entry or replacement is made for them.
			for (int i = 0; i < drawables.length; i++) {
				int id = resparam.res.getIdentifier(drawables[i], "drawable", pkg);
				if (id == 0) {
					XposedBridge.log("Resource '" + drawables[i] + "' not found... ");
				} else {
					Drawable d = resparam.res.getDrawable(id);
					VectorDrawable vd = null;
					if (d instanceof VectorDrawable) {
						vd = (VectorDrawable) d;
					} else if (d instanceof InsetDrawable) {
						Drawable d1 = ((InsetDrawable) d).getDrawable();
						if (d1 instanceof VectorDrawable) {
							vd = (VectorDrawable) d1;
						}
					} else {
						XposedBridge.log("Unsupported drawable! name = '" + drawables[i] + "' d = " + d);
					}
					if (vd != null) {
						Utils.ScaleVectorDrawable(vd, scaleFactor);
						mSignalClusterDrawables.put(id, vd);
						resparam.res.setReplacement(pkg, "drawable", drawables[i], ScaleVectorDrawableLoader);
					}
				}
			}

			// Ids of the three mobile signal image views whose parent frames are widened in the
			// signal cluster layout.
			final int[] mMobileResourceId = new int[3];
			mMobileResourceId[0] = resparam.res.getIdentifier("mobile_signal", "id", pkg);
			mMobileResourceId[1] = resparam.res.getIdentifier("mobile_signal2", "id", pkg);
			mMobileResourceId[2] = resparam.res.getIdentifier("mobile_signal3", "id", pkg);

			// Each signal icon's parent FrameLayout gets its width multiplied by scaleFactor and
			// its height set to wrap content. For example, a 40 px width at size 15 becomes
			// (int)(40 * 1.25) = 50 px, and the int cast truncates any fraction.
			resparam.res.hookLayout(pkg, "layout", "msim_signal_cluster_view", new XC_LayoutInflated() {
				@Override
				public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
					ImageView iv = (ImageView)liparam.view.findViewById(mMobileResourceId[0]);
					FrameLayout fl = (FrameLayout)iv.getParent();
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)fl.getLayoutParams();
					llp.width = (int)(llp.width * scaleFactor);
					llp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					fl.setLayoutParams(llp);

					ImageView iv1 = (ImageView)liparam.view.findViewById(mMobileResourceId[1]);
					FrameLayout fl1 = (FrameLayout)iv1.getParent();
					LinearLayout.LayoutParams llp1 = (LinearLayout.LayoutParams)fl1.getLayoutParams();
					llp1.width = (int)(llp1.width * scaleFactor);
					llp1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					fl1.setLayoutParams(llp1);

					ImageView iv2 = (ImageView)liparam.view.findViewById(mMobileResourceId[2]);
					FrameLayout fl2 = (FrameLayout)iv2.getParent();
					LinearLayout.LayoutParams llp2 = (LinearLayout.LayoutParams)fl2.getLayoutParams();
					llp2.width = (int)(llp2.width * scaleFactor);
					llp2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					fl2.setLayoutParams(llp2);
				}
			});
		} else if (battery_style == 5 || battery_style == 6) {
			resparam.res.setReplacement(pkg, "dimen", "stat_sys_battery_width", modRes.fwd(R.dimen.dimen_12dp));
			resparam.res.setReplacement(pkg, "dimen", "stat_sys_battery_height", modRes.fwd(R.dimen.dimen_12dp));
		}

		// Registered after the icon-size block, so these battery height and width replacements are
		// the last ones set for those dimens.
		if (prefs.getBoolean("pref_cat_systemui_statusbar_battery_size_override_enable", false)) {
			XposedBridge.log("Override statusbar battery icon size: size = " + statusbar_battery_icon_size);
			// Maps sizes 10 to 22 onto the thirteen-entry tables; anything outside that range
			// falls back to index 2. For example, size 14 gives index 4, so the height is 14dp and
			// the width is 28dp, and size 25 gives index 15, which is reset to 2 (12dp by 24dp).
			int index = statusbar_battery_icon_size - 10;
			if (index < 0 || index > 12) {
				index = 2; // default height = 12dp
			}
			final int[] BatteryHeightsIDs = { R.dimen.dimen_10dp, R.dimen.dimen_11dp, R.dimen.dimen_12dp, R.dimen.dimen_13dp, R.dimen.dimen_14dp, R.dimen.dimen_15dp, R.dimen.dimen_16dp, R.dimen.dimen_17dp, R.dimen.dimen_18dp, R.dimen.dimen_19dp, R.dimen.dimen_20dp, R.dimen.dimen_21dp, R.dimen.dimen_22dp };
			final int[] BatteryWidthsIDs = { R.dimen.dimen_20dp, R.dimen.dimen_22dp, R.dimen.dimen_24dp, R.dimen.dimen_26dp, R.dimen.dimen_28dp, R.dimen.dimen_30dp, R.dimen.dimen_32dp, R.dimen.dimen_34dp, R.dimen.dimen_36dp, R.dimen.dimen_38dp, R.dimen.dimen_40dp, R.dimen.dimen_42dp, R.dimen.dimen_44dp };

			resparam.res.setReplacement(pkg, "dimen", "stat_sys_battery_height", modRes.fwd(BatteryHeightsIDs[index]));
			if (battery_style == 5 || battery_style == 6) {
				resparam.res.setReplacement(pkg, "dimen", "stat_sys_battery_width", modRes.fwd(BatteryHeightsIDs[index]));
			} else {
				resparam.res.setReplacement(pkg, "dimen", "stat_sys_battery_width", modRes.fwd(BatteryWidthsIDs[index]));
			}
		}

		// Only 4 or 5 columns change anything: the column count is replaced and the first-row
		// horizontal padding gets the matching dimen. Any other number leaves the stock layout; a
		// non-numeric string makes Integer.valueOf throw.
		int mStatusbarColumns = Integer.valueOf(prefs.getString("pref_cat_systemui_quick_settings_columns", "3"));
		if (mStatusbarColumns > 3  && mStatusbarColumns <= 5) {
			resparam.res.setReplacement(pkg, "integer", "quick_settings_num_columns", mStatusbarColumns);
			if (mStatusbarColumns == 4) {
				resparam.res.setReplacement(pkg, "dimen", "qs_tile_fist_line_padding_horizon", modRes.fwd(R.dimen.qs_tile_fist_line_padding_horizon_4));
			} else {
				resparam.res.setReplacement(pkg, "dimen", "qs_tile_fist_line_padding_horizon", modRes.fwd(R.dimen.qs_tile_fist_line_padding_horizon_5));
			}
		}
		
		int id_icons_gap_dimen;
		// Gaps of 1 to 5 use the matching dp dimen; every other value, including 0 and values
		// above 5, uses 6dp.
		switch(prefs.getInt("pref_cat_systemui_statusbar_icons_gap", 6)){
		case 1: id_icons_gap_dimen = R.dimen.dimen_1dp;
				break;
		case 2: id_icons_gap_dimen = R.dimen.dimen_2dp;
				break;
		case 3: id_icons_gap_dimen = R.dimen.dimen_3dp;
				break;
		case 4: id_icons_gap_dimen = R.dimen.dimen_4dp;
				break;
		case 5: id_icons_gap_dimen = R.dimen.dimen_5dp;
				break;
		default:id_icons_gap_dimen = R.dimen.dimen_6dp;
				break;
		}
		// Replaced by the id resolved earlier, so status_bar_icon_space, which makeStatusBarView
		// reads in pixels, follows this choice.
		resparam.res.setReplacement(id_status_bar_icon_space, modRes.fwd(id_icons_gap_dimen));
	}

	/**
	 * Runs when SystemUI's classes are loaded. It reads the remaining options into static fields
	 * and installs the method hooks. Hooks behind a preference are installed only when that
	 * preference is on; the status bar icon color, screen on/off and makeStatusBarView hooks are
	 * installed in every case.
	 */
	public static void init(final XSharedPreferences prefs, XC_LoadPackage.LoadPackageParam lpparam) {
		XposedBridge.log("XNubiaUI: ModSystemUI->init()");
		// Only the language code is compared, so any locale whose language is zh enables the lunar
		// calendar features.
		String lang = Locale.getDefault().getLanguage();
		if (lang.equals("zh"))
			IsChineseLocale = true;
		else
			IsChineseLocale = false;

		show_clock_seconds = prefs.getBoolean("pref_cat_systemui_show_clock_seconds", false);
		allow_turn_on_off_sim = prefs.getBoolean("pref_cat_settings_allow_turn_on_off_sim", false);
		show_mobile_data_usage = prefs.getBoolean("pref_cat_systemui_show_mobile_data_usage", false);

		doubletap_on_lockscreen_lockscreen = prefs.getBoolean("pref_cat_keys_home_doubletap_on_lockscreen_lockscreen_enable", false);

		// Clock position 0 keeps the stock place, 1 centers the clock over the whole status bar
		// and 2 moves it to the start of the status bar contents; out-of-range values become 0.
		statusbar_clock_position = Integer.valueOf(prefs.getString("pref_cat_systemui_statusbar_clock_position", "0"));
		if(statusbar_clock_position<0 || statusbar_clock_position>2)statusbar_clock_position = 0;

		show_traffic = Integer.valueOf(prefs.getString("pref_cat_systemui_statusbar_show_network_speed", "0"));
		if(show_traffic<0 || show_traffic>3)show_traffic = 0;

		Class<?> PhoneStatusBar = XposedHelpers.findClass("com.android.systemui.statusbar.phone.PhoneStatusBar", lpparam.classLoader);
		// Copies PhoneStatusBar's icon color after each change, so the custom battery drawer
		// paints in the current light or dark icon color.
		XposedHelpers.findAndHookMethod(PhoneStatusBar, "setStatusBarIconsColor", int.class, String.class, new XC_MethodHook() {
			@Override
			protected void afterHookedMethod(MethodHookParam param) throws Throwable {
				mStatusBarIconColor = XposedHelpers.getIntField(param.thisObject, "mStatusBarIconColor");
			}
		});

		if(doubletap_on_lockscreen_lockscreen){
			// Before the original runs, the device is put to sleep through PowerManager.goToSleep,
			// called reflectively. The result is set to true so the original double-tap handling
			// is skipped.
			XposedHelpers.findAndHookMethod(PhoneStatusBar, "onHomeDoubleTab", new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					Context mContext = (Context)XposedHelpers.getObjectField(param.thisObject, "mContext");
					PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
					XposedHelpers.callMethod(pm, "goToSleep", SystemClock.uptimeMillis(), 1, 0);
					param.setResult(true);
				}
			});
		}

		Class<?> Clock = XposedHelpers.findClass("com.android.systemui.statusbar.policy.Clock", lpparam.classLoader);
		if (prefs.getBoolean("pref_cat_systemui_hide_clock_am_pm", false)) {
			// Overrides mAmPmStyle with 2 after each Clock is constructed with the three-argument
			// constructor.
			XposedHelpers.findAndHookConstructor(Clock, Context.class, AttributeSet.class, int.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					XposedHelpers.setIntField(param.thisObject, "mAmPmStyle", 2);
				}
			});
		}

		// Self-rescheduling tick: it refreshes the status bar clock while it is shown and reposts
		// itself one second later for as long as the screen is on. Once the screen-off hook clears
		// IsScreenTurnedOn, the chain ends and needs a new post to restart.
		mUpdateClock = new Runnable() {
			@Override
			public void run() {
				if (mClockView.isShown()) {
					XposedHelpers.callMethod(mClockView, "updateClock");
				}
				if(IsScreenTurnedOn)mHandler.postDelayed(mUpdateClock, 1000);			  
			}
		};

        // restart the per-second clock updates once the keyguard is hidden
		if (show_clock_seconds) {
			// Depends on mHandler from makeStatusBarView; before that hook has run, nothing is
			// posted.
			XposedHelpers.findAndHookMethod(PhoneStatusBar, "hideKeyguard", new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (mHandler !=null && mUpdateClock !=null) {
						mHandler.post(mUpdateClock);
					}
				}
			});
		}

        XposedHelpers.findAndHookMethod(PhoneStatusBar, "onScreenTurnedOn", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                IsScreenTurnedOn = true;
            }
        });

        XposedHelpers.findAndHookMethod(PhoneStatusBar, "onScreenTurnedOff", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                IsScreenTurnedOn = false;
            }
        });

		if(show_traffic>0){
			// Keeps the traffic text in the same color as the clock and icons. mTraffic is created
			// in makeStatusBarView, so this relies on that hook having run first.
			XposedHelpers.findAndHookMethod(PhoneStatusBar, "setClockColor", new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					mStatusBarIconColor = XposedHelpers.getIntField(param.thisObject, "mStatusBarIconColor");
					mTraffic.setTextColor(mStatusBarIconColor);
				}
			});
			Class<?> NetSpeedController = XposedHelpers.findClass("com.android.systemui.statusbar.policy.NetSpeedController", lpparam.classLoader);
			// Each network speed change from the stock controller triggers a refresh of the custom
			// traffic text.
			XposedHelpers.findAndHookMethod(NetSpeedController, "onChange", boolean.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if(mTraffic!=null)
						mTraffic.updateTraffic();
				}
			});
		}

		// After the status bar view is built, this hook captures the views, controllers and
		// handler that the other hooks and the receiver rely on. It then registers the broadcast
		// receiver and applies the layout changes that need live views: the traffic view, the
		// carrier labels, the clock position, the battery margin and the netspeed gravity.
		XposedHelpers.findAndHookMethod(PhoneStatusBar, "makeStatusBarView", new XC_MethodHook() {
			@Override
			protected void afterHookedMethod(MethodHookParam param) throws Throwable {
				Context mContext = (Context)XposedHelpers.getObjectField(param.thisObject, "mContext");
				mStatusBarView = (FrameLayout)XposedHelpers.getObjectField(param.thisObject, "mStatusBarView");
				mSystemIconArea = (LinearLayout)XposedHelpers.getObjectField(param.thisObject, "mSystemIconArea");
				mNotificationIconArea = (View) XposedHelpers.getObjectField(param.thisObject, "mNotificationIconArea");

				mClockView = (TextView)mStatusBarView.findViewById(id_clock);
				Resources res = mStatusBarView.getContext().getResources();

				mClearController = XposedHelpers.getObjectField(param.thisObject, "mClearController");
				mSplitScreenController = XposedHelpers.getObjectField(param.thisObject, "mSplitScreenController");
				mSingleHandModeController = XposedHelpers.getObjectField(param.thisObject, "mSingleHandModeController");
				mHandler = (Handler) XposedHelpers.getObjectField(param.thisObject, "mHandler");
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("xnubiaui.intent.action.MEMORY_CLEAN");
				intentFilter.addAction("xnubiaui.intent.action.SPLIT_SCREEN");
				mContext.registerReceiver(mBroadcastReceiver, intentFilter);

				// Icon spacing in pixels, after the icon-gap replacement from initResources; it is
				// used for the traffic margin and the battery overlap below.
				int status_bar_icon_space = mContext.getResources().getDimensionPixelSize(id_status_bar_icon_space);

				if(show_traffic>0){
					mTraffic = new Traffic(mContext);
					// Added at index 0, so the traffic text sits at the start of the system icon
					// area, separated from the next icon by one icon gap.
					mSystemIconArea.addView(mTraffic, 0);
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)mTraffic.getLayoutParams();
					llp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					llp.height = ViewGroup.LayoutParams.MATCH_PARENT;
					llp.gravity = Gravity.CENTER;
					llp.rightMargin = status_bar_icon_space;
					mTraffic.setLayoutParams(llp);
					mTraffic.showTraffic(show_traffic);
					mTraffic.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
					// The clock size is read in pixels and converted with Utils.pix2dp before
					// being passed to SetTextSize, so the traffic text matches the clock.
					float text_size = Utils.pix2dp(res, mClockView.getTextSize());
					mTraffic.SetTextSize(text_size);
				}

				if(show_mobile_data_usage || allow_turn_on_off_sim){

					TextView mSubsLabel = null;
					// A missing status bar window field or label only skips the carrier layout;
					// the error is logged and the other status bar changes still run.
					try{
						FrameLayout mStatusBarWindow = (FrameLayout)XposedHelpers.getObjectField(param.thisObject, "mStatusBarWindow");
						mSubsLabel = (TextView) mStatusBarWindow.findViewById(id_subs_label);
					}catch(Throwable e){
						XposedBridge.log("mSubsLabel not found...");
					}

					if(mSubsLabel!=null){

						// The stock subscription label is hidden and replaced by a RelativeLayout
						// at the bottom of the same FrameLayout that copies its text size and
						// colors. A centered separator is flanked by the SIM1 text to its left and
						// the SIM2 text to its right, each 6dp away, and a separate centered label
						// is used when a single SIM is shown.
						mSubsLabel.setVisibility(View.GONE);
						Context context = mSubsLabel.getContext();
						float textSize = mSubsLabel.getTextSize();
						ColorStateList textColor = mSubsLabel.getTextColors();

						mCarrierInfoLayout = new RelativeLayout(context);
						FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						flp.gravity = Gravity.BOTTOM;
						flp.bottomMargin = Utils.dp2pix(context, 6);
						FrameLayout fl = (FrameLayout)mSubsLabel.getParent();
						fl.addView(mCarrierInfoLayout, flp);

						mCarrierSeparator = new TextView(context);
						// The separator needs a generated id because the side labels are
						// positioned LEFT_OF and RIGHT_OF it.
						mCarrierSeparator.setId(View.generateViewId());
						mCarrierSeparator.setText("|");
						mCarrierSeparator.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
						mCarrierSeparator.setTextColor(textColor);
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
						mCarrierInfoLayout.addView(mCarrierSeparator, rlp);

						mCarrier = new TextView(context);
						mCarrier.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
						mCarrier.setTextColor(textColor);
						mCarrier.setGravity(Gravity.CENTER);
						RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
						mCarrierInfoLayout.addView(mCarrier, rlp1);

						mCarrier1 = new TextView(context);
						mCarrier1.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
						mCarrier1.setTextColor(textColor);
						mCarrier1.setGravity(Gravity.RIGHT);
						RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						rlp2.rightMargin = Utils.dp2pix(context, 6);
						rlp2.addRule(RelativeLayout.LEFT_OF, mCarrierSeparator.getId());
						mCarrierInfoLayout.addView(mCarrier1, rlp2);

						mCarrier2 = new TextView(context);
						mCarrier2.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
						mCarrier2.setTextColor(textColor);
						RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						rlp3.leftMargin = Utils.dp2pix(context, 6);
						rlp3.addRule(RelativeLayout.RIGHT_OF, mCarrierSeparator.getId());
						mCarrierInfoLayout.addView(mCarrier2, rlp3);

						// Kept invisible until onHeightUpdated or setBarState gives it the stock
						// label's alpha or the shade state's alpha.
						mCarrierInfoLayout.setAlpha(0.0f);

					}
				}

				if(statusbar_clock_position != 0){
					if(statusbar_clock_position == 1){
						// Position 1 takes the clock out of its LinearLayout and adds it directly
						// to the status bar FrameLayout, centered, with its padding removed.
						LinearLayout parent = (LinearLayout) mClockView.getParent();
						parent.removeView(mClockView);
						mStatusBarView.addView(mClockView);

						FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mClockView.getLayoutParams();
						flp.gravity = Gravity.CENTER;
						mClockView.setLayoutParams(flp);
						mClockView.setPadding(0, 0, 0, 0);
					}else if(statusbar_clock_position == 2){
						// Position 2 moves the clock to index 0 of mStatusBarContents, ahead of
						// the notification icons.
						LinearLayout mStatusBarContents = (LinearLayout) XposedHelpers.getObjectField(param.thisObject, "mStatusBarContents");
						LinearLayout parent = (LinearLayout) mClockView.getParent();
						parent.removeView(mClockView);
						mStatusBarContents.addView(mClockView,0);
					}
				}

				// With a custom battery style and wide icon spacing, the battery is pulled toward
				// its neighbour by two thirds of the gap. For example, an 18 px gap gives a left
				// margin of -12 px and a 30 px gap gives -20 px; narrower gaps leave the margin
				// unchanged.
				if (battery_style > 0 && status_bar_icon_space >= 18) {
					int id_battery = res.getIdentifier("battery", "id", pkg);
					ImageView ibv = (ImageView)mStatusBarView.findViewById(id_battery);
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) ibv.getLayoutParams();
					llp.leftMargin = -(status_bar_icon_space * 2 / 3);
				}

				if(show_traffic>0){
					int id_netspeed = res.getIdentifier("netspeed", "id", pkg);
					TextView tv = (TextView)mStatusBarView.findViewById(id_netspeed);
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) tv.getLayoutParams();
					llp.gravity = Gravity.CENTER_VERTICAL;
				}

			}
		});

		if (allow_turn_on_off_sim || show_mobile_data_usage) {
			Class<?> MSimNetworkControllerImpl = XposedHelpers.findClass("com.android.systemui.statusbar.policy.MSimNetworkControllerImpl", lpparam.classLoader);
			// Replaces the stock carrier text. Once the custom labels exist, they are filled from
			// the controller's per-SIM carrier strings, with the data usage suffixes appended when
			// that option is on, and the stock label is never written.
			XposedHelpers.findAndHookMethod(MSimNetworkControllerImpl, "setCarrierText", new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					// Until makeStatusBarView has built the carrier views, the stock label keeps its text.
					if (mCarrier == null)
						return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);

					if(show_mobile_data_usage){
						// Data usage is fetched at most once every 60000 ms. A SIM slot that is
						// not in the READY state gets an empty suffix instead of a lookup.
						if (System.currentTimeMillis() - mLastDataUsageInfoTime > 60000) {
							mLastDataUsageInfoTime = System.currentTimeMillis();
							IccCardConstants.State[] mMSimState = (IccCardConstants.State[])XposedHelpers.getObjectField(param.thisObject, "mMSimState");
							if(mMSimState[PHONE_ID1] == IccCardConstants.State.READY){
								mDataUsageInfoString1 = "\n" + mMobileDataController.getDataUsageInfoString(PHONE_ID1);
							}else{
								mDataUsageInfoString1 = "";
							}
							if(mMSimState[PHONE_ID2] == IccCardConstants.State.READY){
								mDataUsageInfoString2 = "\n" + mMobileDataController.getDataUsageInfoString(PHONE_ID2);
							}else{
								mDataUsageInfoString2 = "";
							}
						}
					}

					String[] mCarrierTextSub = (String[])XposedHelpers.getObjectField(param.thisObject, "mCarrierTextSub");
					// With both SIMs visible, two labels flank the separator. Otherwise only the
					// centered label shows, with the SIM1 text when SIM1 is visible and the SIM2
					// text when it is not.
					if(mSimCardVisible[PHONE_ID1] && mSimCardVisible[PHONE_ID2]){
						mCarrier.setVisibility(View.GONE);
						if(show_mobile_data_usage){
							mCarrier1.setText(mCarrierTextSub[PHONE_ID1] + mDataUsageInfoString1);
							mCarrier2.setText(mCarrierTextSub[PHONE_ID2] + mDataUsageInfoString2);
						}else{
							mCarrier1.setText(mCarrierTextSub[PHONE_ID1]);
							mCarrier2.setText(mCarrierTextSub[PHONE_ID2]);
						}
						mCarrierSeparator.setVisibility(View.VISIBLE);
						mCarrier1.setVisibility(View.VISIBLE);
						mCarrier2.setVisibility(View.VISIBLE);
					}else{
						mCarrierSeparator.setVisibility(View.GONE);
						mCarrier1.setVisibility(View.GONE);
						mCarrier2.setVisibility(View.GONE);
						if(mSimCardVisible[PHONE_ID1]){
							if(show_mobile_data_usage){
								mCarrier.setText(mCarrierTextSub[PHONE_ID1] + mDataUsageInfoString1);
							}else{
								mCarrier.setText(mCarrierTextSub[PHONE_ID1]);
							}
						}else{
							if(show_mobile_data_usage){
								mCarrier.setText(mCarrierTextSub[PHONE_ID2] + mDataUsageInfoString2);
							}else{
								mCarrier.setText(mCarrierTextSub[PHONE_ID2]);
							}
						}
						mCarrier.setVisibility(View.VISIBLE);
					}
					return 0;
				}
			});

			if (allow_turn_on_off_sim) {
				// Replaces the stock visibility check. A slot counts as visible when it has an ICC
				// card and its subscription state is 1. When neither slot qualifies, SIM1 is
				// forced visible so the carrier text always has a slot to show. The module array
				// is then stored in the controller, so the controller and this class share the
				// same array.
				XposedHelpers.findAndHookMethod(MSimNetworkControllerImpl, "refreshSimCardVisibility", new XC_MethodReplacement() {
					@Override
					protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {

						int[] subId1 = Utils.SubscriptionManager_getSubId(PHONE_ID1);
						int[] subId2 = Utils.SubscriptionManager_getSubId(PHONE_ID2);
						mSimCardVisible[PHONE_ID1] = TelephonyManager.getDefault().hasIccCard(PHONE_ID1) && Utils.SubscriptionManager_getSubState(subId1[0]) == 1;
						mSimCardVisible[PHONE_ID2] = TelephonyManager.getDefault().hasIccCard(PHONE_ID2) && Utils.SubscriptionManager_getSubState(subId2[0]) == 1;
						if(!mSimCardVisible[PHONE_ID1] && !mSimCardVisible[PHONE_ID2]){
							mSimCardVisible[PHONE_ID1] = true;
						}

						XposedHelpers.setObjectField(param.thisObject, "mSimCardVisible", mSimCardVisible);

						return 0;
					}
				});
			} else {
				// Without SIM toggling, this class simply reads the controller's own array after
				// each refresh.
				XposedHelpers.findAndHookMethod(MSimNetworkControllerImpl, "refreshSimCardVisibility", new XC_MethodHook() {
					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						mSimCardVisible = (boolean[])XposedHelpers.getObjectField(param.thisObject, "mSimCardVisible");
					}
				});
			}

			if (show_mobile_data_usage) {
				// A SIM state change zeroes the refresh time, so the next carrier text update
				// fetches fresh usage figures.
				XposedHelpers.findAndHookMethod(MSimNetworkControllerImpl, "updateSimState", Intent.class, new XC_MethodHook() {
					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						mLastDataUsageInfoTime = 0;
					}

				});

				Class<?> NetworkControllerImpl = XposedHelpers.findClass("com.android.systemui.statusbar.policy.NetworkControllerImpl", lpparam.classLoader);
				// The data usage controller is created when NetworkControllerImpl is constructed,
				// with the context passed to that constructor; the carrier text hook relies on it
				// being there before it requests usage strings.
				XposedHelpers.findAndHookConstructor(NetworkControllerImpl, Context.class, new XC_MethodHook() {
					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						Context mContext = (Context) param.args[0];
						mMobileDataController = new MobileDataController(mContext);
					}
				});
			}

			Class<?> NotificationPanelView = XposedHelpers.findClass("com.android.systemui.statusbar.phone.NotificationPanelView", lpparam.classLoader);
			// The stock label is hidden but still animated, so its alpha is copied to let the
			// custom carrier layout fade with the panel.
			XposedHelpers.findAndHookMethod(NotificationPanelView, "onHeightUpdated", float.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					TextView mSubsLabel = (TextView)XposedHelpers.getObjectField(param.thisObject, "mSubsLabel");
					if(mCarrierInfoLayout!=null){
						mCarrierInfoLayout.setAlpha(mSubsLabel.getAlpha());
				    }
				}

			});

			XposedHelpers.findAndHookMethod(NotificationPanelView, "setBarState", int.class, boolean.class, boolean.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					// state 0 is the shade
					float alpha = ((Integer)param.args[0]==0)?1.0f:0.0f;
					if (mCarrierInfoLayout != null) {
						mCarrierInfoLayout.setAlpha(alpha);
					}
				}
			});
		}

		// A moved clock no longer lives inside mSystemIconArea, so it is hidden and shown together
		// with that area. The one-argument animateStatusBarHide and animateStatusBarShow are tried
		// first, then variants with an extra boolean. If neither exists, no hook is installed and
		// the clock keeps its own visibility.
		if(statusbar_clock_position>0){
			try{
				XposedHelpers.findAndHookMethod(PhoneStatusBar, "animateStatusBarHide", View.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
						if(param.args[0]==mSystemIconArea){
							mClockView.setAlpha(0.0f);
							mClockView.setVisibility(View.INVISIBLE);
						}
					}
				});
			}catch(Throwable e){
				try{
					XposedHelpers.findAndHookMethod(PhoneStatusBar, "animateStatusBarHide", View.class, boolean.class, new XC_MethodHook() {
						@Override
						protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
							if(param.args[0]==mSystemIconArea){
								mClockView.setAlpha(0.0f);
								mClockView.setVisibility(View.INVISIBLE);
							}
						}
					});
				}catch(Throwable e1){}
			}

			try{
				XposedHelpers.findAndHookMethod(PhoneStatusBar, "animateStatusBarShow", View.class, new XC_MethodHook() {
					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						if(param.args[0]==mSystemIconArea){
							mClockView.setVisibility(View.VISIBLE);
							mClockView.setAlpha(1.0f);
						}
					}
				});
			}catch(Throwable e){
				try{
					XposedHelpers.findAndHookMethod(PhoneStatusBar, "animateStatusBarShow", View.class, boolean.class, new XC_MethodHook() {
						@Override
						protected void afterHookedMethod(MethodHookParam param) throws Throwable {
							if(param.args[0]==mSystemIconArea){
								mClockView.setVisibility(View.VISIBLE);
								mClockView.setAlpha(1.0f);
							}
						}
					});
				}catch(Throwable e1){}
			}
		}
		
		if (prefs.getBoolean("pref_cat_systemui_fix_alarm", false)) {
			Class<?> KeyguardStatusView = XposedHelpers.findClass("com.android.keyguard.KeyguardStatusView", lpparam.classLoader);
			// Replaces the refresh so the alarm text comes from the NEXT_ALARM_FORMATTED system
			// setting instead of the AlarmClockInfo argument. A null or empty value hides the
			// view.
			XposedHelpers.findAndHookMethod(KeyguardStatusView, "refreshAlarmStatus", AlarmManager.AlarmClockInfo.class, new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					TextView mAlarmStatusView = (TextView)XposedHelpers.getObjectField(param.thisObject, "mAlarmStatusView");
					Context mContext = (Context)XposedHelpers.getObjectField(param.thisObject, "mContext");
					String NextAlarm = Settings.System.getString(mContext.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
					if (!TextUtils.isEmpty(NextAlarm)) {
						mAlarmStatusView.setText(NextAlarm);
						mAlarmStatusView.setVisibility(View.VISIBLE);
					} else {
						mAlarmStatusView.setVisibility(View.GONE);
					}
					return 0;
				}
			});
		}

		// Values 1 and 2 select which replacement two-entry state table is stored in
		// DataSimState's static STATE_TABLE_2DATASIM; any other value leaves the class untouched.
		int MobileDataSimAllowed = Integer.valueOf(prefs.getString("pref_cat_systemui_mobile_data_sim_allowed", "0"));
		if(MobileDataSimAllowed==1 || MobileDataSimAllowed==2){
			Class<?> DataSimState = XposedHelpers.findClass("com.android.systemui.qs.nubia.tiles.DataSimState", lpparam.classLoader);

			int[] STATE_TABLE_2DATASIM_SIM1 = {2, 3};

			int[] STATE_TABLE_2DATASIM_SIM2 = {2, 4};

			if(MobileDataSimAllowed==1)
				XposedHelpers.setStaticObjectField(DataSimState, "STATE_TABLE_2DATASIM", STATE_TABLE_2DATASIM_SIM1);
			else
				XposedHelpers.setStaticObjectField(DataSimState, "STATE_TABLE_2DATASIM", STATE_TABLE_2DATASIM_SIM2);

			XposedHelpers.findAndHookMethod(DataSimState, "updateAs2Sim", Context.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
				}
			});

			// After every value update, a state index of 2 is rewritten to 1.
			XposedHelpers.findAndHookMethod(DataSimState, "updateValue", new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if(XposedHelpers.getIntField(param.thisObject, "mStateIndex") == 2)
						XposedHelpers.setIntField(param.thisObject, "mStateIndex", 1);
				}
			});
		}

		// Looked up whenever init runs, even when the external player option is off.
		KeyguardMusicWidget = XposedHelpers.findClass("com.android.keyguard.KeyguardMusicWidget", lpparam.classLoader);

		if (prefs.getBoolean("pref_cat_systemui_extermal_players_control", false)) {
			// Replaces the keyguard music widget creation. A fresh widget id is allocated and
			// bound to a third-party player widget provider when it is installed, or to this
			// module's MusicWidget when it is not. The binding carries the keyguard widget
			// category. A failed bind is logged and returns null. Without provider info, null is
			// returned after the padding is set; otherwise the host view gets the provider's
			// minimum size.
			XposedHelpers.findAndHookMethod(KeyguardMusicWidget, "GetNubiaMusic", new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					AppWidgetHost mAppWidgetHost = (AppWidgetHost) XposedHelpers.getObjectField(param.thisObject, "mAppWidgetHost");
					AppWidgetManager mAppWidgetManager = (AppWidgetManager) XposedHelpers.getObjectField(param.thisObject, "mAppWidgetManager");
					Context mContext = (Context) XposedHelpers.getObjectField(param.thisObject, "mContext");
					int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
					ComponentName mComponent = new ComponentName("com.aimp.player", "com.aimp.player.AIMPWidget");
					boolean found = false;
					for(AppWidgetProviderInfo info : mAppWidgetManager.getInstalledProviders()){
						if(info.provider.equals(mComponent)){
							found = true;
							break;
						}
					}
					if(!found){
						mComponent = new ComponentName("com.fensario.xnubiaui", "com.fensario.xnubiaui.MusicWidget");
					}
					Bundle bundle = new Bundle();
					bundle.putInt("appWidgetCategory", AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD); //keyguard
					try {
						XposedHelpers.callMethod(mAppWidgetManager, "bindAppWidgetId", appWidgetId, mComponent, bundle);
					} catch (Exception e) {
						XposedBridge.log(e);
						return null;
					}
					AppWidgetProviderInfo widgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
					AppWidgetHostView appWidgetHostView = null;
					if (widgetInfo != null) {
						appWidgetHostView = mAppWidgetHost.createView(mContext, appWidgetId, widgetInfo);
						appWidgetHostView.setAppWidget(appWidgetId, widgetInfo);
						appWidgetHostView.setMinimumHeight(widgetInfo.minHeight);
						appWidgetHostView.setMinimumWidth(widgetInfo.minWidth);
					}
					FrameLayout fl = (FrameLayout)param.thisObject;
					// The widget frame gets 16dp horizontal padding and no vertical padding.
					fl.setPadding(Utils.dp2pix(mContext, 16), Utils.dp2pix(mContext, 0), Utils.dp2pix(mContext, 16), Utils.dp2pix(mContext, 0));

					return appWidgetHostView;
				}
			});
		}

		if (prefs.getBoolean("pref_cat_systemui_location_tile_extend", false)) {
			try {
				Class<?> QSTile = XposedHelpers.findClass("com.android.systemui.qs.QSTile", lpparam.classLoader);
				final Class<?> LocationTile = XposedHelpers.findClass("com.android.systemui.qs.nubia.tiles.LocationTile", lpparam.classLoader);
				// The hook sits on the base QSTile, so it compares the exact runtime class and
				// forces true only for LocationTile instances; other tiles keep their own answer.
				XposedHelpers.findAndHookMethod(QSTile, "supportsDualTargets", new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
						if (param.thisObject.getClass() == LocationTile) {
							param.setResult(true);
						}
					}
				});
			} catch (Throwable t) {
				XposedBridge.log(t);
			}
		}

		if (prefs.getBoolean("pref_cat_settings_disable_usb_connection_sound", false)) {
			try {
				Class<?> UsbPluginSoundPlay = XposedHelpers.findClass("com.android.systemui.usb.UsbPluginSoundPlay", lpparam.classLoader);
				// Setting a result before the original runs skips the body, so no sound is played
				// for any intent.
				XposedHelpers.findAndHookMethod(UsbPluginSoundPlay, "onHandleIntent", Intent.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
						param.setResult(0);
					}
				});
			} catch (Throwable t) {}
		}

		if(IsChineseLocale){

			if (prefs.getBoolean("pref_cat_systemui_show_lunar_calendar", false)) {
				try {
					Class<?> StatusBarHeaderView = XposedHelpers.findClass("com.android.systemui.statusbar.phone.StatusBarHeaderView", lpparam.classLoader);
					final Class<?> DateView = XposedHelpers.findClass("com.android.systemui.statusbar.policy.DateView", lpparam.classLoader);
					// The expanded header date is allowed two lines without ellipsis and moved up
					// 3dp, so the lunar text appended below fits.
					XposedHelpers.findAndHookMethod(StatusBarHeaderView, "onFinishInflate", new XC_MethodHook() {
						@Override
						protected void afterHookedMethod(MethodHookParam param) throws Throwable {
							mDateExpanded = (TextView) XposedHelpers.getObjectField(param.thisObject, "mDateExpanded");
							mDateExpanded.setSingleLine(false);
							mDateExpanded.setMaxLines(2);
							mDateExpanded.setEllipsize(null);
							Context context = mDateExpanded.getContext();
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mDateExpanded.getLayoutParams();
							lp.topMargin = Utils.dp2pix(context, -3);
						}
					});

					// Only the expanded header DateView is changed: its freshly set text gets the
					// lunar date appended after a space. The same lunar text is copied into the
					// lockscreen lunar view created by the keyguard layout hook.
					XposedHelpers.findAndHookMethod(DateView, "updateClock", new XC_MethodHook() {
						@Override
						protected void afterHookedMethod(MethodHookParam param) throws Throwable {
							if(param.thisObject==mDateExpanded){
								String mLastText = (String) XposedHelpers.getObjectField(param.thisObject, "mLastText");
								Lunar lunar = new Lunar(1);
								lunar.init();
								String text = lunar.getFormattedDate("", 6);
								String ft = lunar.getFormattedDate("", 7);
								if(!ft.equals("")){
									text = text + " " + ft;
								}
								mDateExpanded.setText(mLastText + " " + text);
								mStatusbarLunarCalendar.setText(text);
							}
						}
					});

				} catch (Throwable t) {
					XposedBridge.log(t);
				}
			}
		}

		// Styles above 8 or below 0 are treated as 0, which installs no battery hooks.
		battery_style = Integer.valueOf(prefs.getString("pref_cat_systemui_battery_style", "0"));
		if (battery_style < 0 || battery_style > 8) {
			battery_style = 0;
		}
		XposedBridge.log("battery_style = " + battery_style);

		if (battery_style > 0 && battery_style <= 8) {
			Class<?> BatteryMeterView = XposedHelpers.findClass("com.android.systemui.BatteryMeterView", lpparam.classLoader);

			// Attached to every BatteryMeterView constructor. Styles 2 to 4, 7 and 8 choose
			// NewBattery variants and 5 and 6 choose CMCircleBattery variants. Style 1, and any
			// other value, uses NewBattery NORMAL. The drawer is stored as an additional instance
			// field so that the draw hook can find it.
			XC_MethodHook setBatteryStyle = new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					ImageView batteryView = (ImageView)param.thisObject;
					BatteryDrawer mBatteryDrawer;
					switch (battery_style) {
					case 2:
						mBatteryDrawer = new NewBattery(batteryView, NewBattery.Style.BOLD);
						break;
					case 3:
						mBatteryDrawer = new NewBattery(batteryView, NewBattery.Style.FILL_NORMAL);
						break;
					case 4:
						mBatteryDrawer = new NewBattery(batteryView, NewBattery.Style.FILL_BOLD);
						break;
					case 5:
						mBatteryDrawer = new CMCircleBattery(batteryView, CMCircleBattery.Style.SOLID);
						break;
					case 6:
						mBatteryDrawer = new CMCircleBattery(batteryView, CMCircleBattery.Style.DASHED);
						break;
					case 7:
						mBatteryDrawer = new NewBattery(batteryView, NewBattery.Style.FILL_WHITE_NORMAL);
						break;
					case 8:
						mBatteryDrawer = new NewBattery(batteryView, NewBattery.Style.FILL_WHITE_BOLD);
						break;
					default:
						mBatteryDrawer = new NewBattery(batteryView, NewBattery.Style.NORMAL);
						break;
					}
	
					XposedHelpers.setAdditionalInstanceField(param.thisObject, "mBatteryDrawer", mBatteryDrawer);
				}
			};

			XposedBridge.hookAllConstructors(BatteryMeterView, setBatteryStyle);

			// Replaces draw. It runs onDraw, looked up on the superclass by reflection
			// (Method.invoke dispatches to the object's own override), and then, only while a
			// battery is present, paints the stored drawer with the current icon color, charging
			// flag and level.
			XposedHelpers.findAndHookMethod(BatteryMeterView, "draw", Canvas.class, new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					Class<?> superc = param.thisObject.getClass().getSuperclass();
					Method m = XposedHelpers.findMethodExact(superc, "onDraw", new Class[] { Canvas.class });
					m.invoke(param.thisObject, param.args[0]);
					boolean mBatteryPresent = XposedHelpers.getBooleanField(param.thisObject, "mBatteryPresent");
					if (mBatteryPresent) {
						ImageView thisObject = (ImageView) param.thisObject;
						Canvas canvas = (Canvas) param.args[0];
						int mBatteryLevel = XposedHelpers.getIntField(param.thisObject, "mBatteryLevel");
						boolean mCharging = XposedHelpers.getBooleanField(param.thisObject, "mCharging");
						BatteryDrawer mBatteryDrawer = (BatteryDrawer) XposedHelpers.getAdditionalInstanceField(param.thisObject, "mBatteryDrawer");
						int color = mStatusBarIconColor;
						mBatteryDrawer.setColor(color);
						mBatteryDrawer.setIsCharging(mCharging);
						mBatteryDrawer.setLevel(mBatteryLevel);
						mBatteryDrawer.draw(canvas);
					}
					return null;
				}
			});

		}

		if (show_clock_seconds) {
			// Formats use the default locale; for example, 14:05:09 renders as "14:05:09" in
			// 24-hour mode and "2:05:09 PM" in 12-hour mode, with the AM/PM text depending on the
			// locale.
			mClockFormat12 = new SimpleDateFormat("h:mm:ss a");
			mClockFormat24 = new SimpleDateFormat("HH:mm:ss");

			XposedHelpers.findAndHookConstructor(Clock, Context.class, AttributeSet.class, int.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					Context mContext = ((TextView) param.thisObject).getContext();
					mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
				}
			});

			// Only the status bar clock instance gets seconds: its mCalendar time is formatted
			// according to the system 24-hour setting, and the result is returned before the
			// original getSmallTime runs.
			XposedHelpers.findAndHookMethod(Clock, "getSmallTime", new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					if (param.thisObject == mClockView) {
						Calendar mCalendar = (Calendar) XposedHelpers.getObjectField(param.thisObject, "mCalendar");
						CharSequence timeStr;
						TextView tv = (TextView) param.thisObject;
						Context context = tv.getContext();
						if (DateFormat.is24HourFormat(context)) {
							timeStr = mClockFormat24.format(mCalendar.getTime());
						} else {
							timeStr = mClockFormat12.format(mCalendar.getTime());
						}
						param.setResult(timeStr);
					}
				}
			});
		}

		if (prefs.getBoolean("pref_cat_settings_allow_disable_lockscreen", false)) {
			Class<?> KeyguardViewMediator = XposedHelpers.findClass("com.android.systemui.keyguard.KeyguardViewMediator", lpparam.classLoader);

			// The LockPatternUtils instance is captured when the mediator starts; the two hooks
			// below call getLong on it.
			XposedHelpers.findAndHookMethod(KeyguardViewMediator, "start", new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					mLockPatternUtils = XposedHelpers.getObjectField(param.thisObject, "mLockPatternUtils");
				}
			});

			XposedHelpers.findAndHookMethod(KeyguardViewMediator, "doKeyguardLocked", Bundle.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					// Reads the long setting "lockscreen.disabled" with a default of 0. When it
					// equals 1, the lock sounds still play but doKeyguardLocked is skipped, so the
					// keyguard is not shown.
					long disabled = (Long) XposedHelpers.callMethod(mLockPatternUtils, "getLong", "lockscreen.disabled", 0);
					if (disabled == 1) {
						// bypass
						XposedHelpers.callMethod(param.thisObject, "playSounds", true);
						param.setResult(0);
					}
				}
			});

			XposedHelpers.findAndHookMethod(KeyguardViewMediator, "onScreenTurnedOn", "com.android.internal.policy.IKeyguardShowCallback", new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					// With the same setting at 1, the keyguard is hidden before the original
					// screen-on handling runs.
					long disabled = (Long) XposedHelpers.callMethod(mLockPatternUtils, "getLong", "lockscreen.disabled", 0);
					if (disabled == 1) {
						// bypass
						XposedHelpers.callMethod(param.thisObject, "hideLocked");
					}
				}
			});
		}

		if (prefs.getBoolean("pref_cat_systemui_statusbar_fix_notifications_icons", false)) {
			Class<?> StatusBarIconView = XposedHelpers.findClass("com.android.systemui.statusbar.StatusBarIconView", lpparam.classLoader);
			// Replaces the icon update. When the notification's own icon cannot be loaded, the
			// application icon is used instead, and false is returned only when neither is
			// available. With withClear, the image is set to null first, so setting a drawable
			// equal to the current one still refreshes the view.
			XposedHelpers.findAndHookMethod(StatusBarIconView, "updateDrawable", boolean.class, new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					ImageView statusBarIconView = (ImageView)param.thisObject;
					Object mIcon = XposedHelpers.getObjectField(param.thisObject, "mIcon");
					Drawable drawable = (Drawable)XposedHelpers.callMethod(param.thisObject, "getIcon", mIcon);
					if (drawable == null) {
						drawable = (Drawable)XposedHelpers.callMethod(param.thisObject, "getApplicationIcon");
						if (drawable == null) {
							return false;
						}
					}
					boolean withClear = (Boolean)param.args[0];
					if (withClear) {
						statusBarIconView.setImageDrawable(null);
					}
					statusBarIconView.setImageDrawable(drawable);
					return true;
				}
			});
		}

		if (prefs.getBoolean("pref_cat_systemui_statusbar_always_hide_alarm_icon", false)) {
			Class<?> PhoneStatusBarPolicy = XposedHelpers.findClass("com.android.systemui.statusbar.phone.PhoneStatusBarPolicy", lpparam.classLoader);
			// The body is replaced by a constant return, so the alarm icon is never updated by
			// updateAlarm.
			XposedHelpers.findAndHookMethod(PhoneStatusBarPolicy, "updateAlarm", Intent.class, new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					return 0;
				}
			});
		}

		if (prefs.getBoolean("pref_cat_security_time_pin", false)) {
			Class<?> KeyguardPINView = XposedHelpers.findClass("com.android.keyguard.KeyguardPINView", lpparam.classLoader);
			// The single-Context Clock constructor is resolved once, here, and each inflated PIN
			// view gets a new Clock as its first child, centered horizontally.
			final Constructor<?> Clock_Const = XposedHelpers.findConstructorExact("com.android.systemui.statusbar.policy.Clock", lpparam.classLoader, Context.class);
			XposedHelpers.findAndHookMethod(KeyguardPINView, "onFinishInflate", new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					LinearLayout mKeyguardPINViewLayout = (LinearLayout)param.thisObject;
					View clock = (View)Clock_Const.newInstance(mKeyguardPINViewLayout.getContext());
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_HORIZONTAL;
					mKeyguardPINViewLayout.addView(clock, 0, lp);
				}
			});
		}

		if (prefs.getBoolean("pref_cat_settings_show_naviagation_bar", false)) {
			final Class<?> KeyButtonView = XposedHelpers.findClass("com.android.systemui.statusbar.policy.KeyButtonView", lpparam.classLoader);
			XposedHelpers.findAndHookMethod(KeyButtonView, "playSoundEffect", int.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					// Suppresses the click sound only for the back key; other key buttons play
					// their sound as usual.
					if (XposedHelpers.getIntField(param.thisObject, "mCode") == KeyEvent.KEYCODE_BACK)
						param.setResult(0);
				}
			});
		}
		
		if (prefs.getBoolean("pref_cat_systemui_statusbar_fix_notifications_action_buttons", false)) {

			Class<?> BaseStatusBar = XposedHelpers.findClass("com.android.systemui.statusbar.BaseStatusBar", lpparam.classLoader);
			try {
				// Recolors the text inside each adjusted notification row; if
				// adjustNotificationInner does not exist, the exception is swallowed and the other
				// two hooks are still installed.
				XposedHelpers.findAndHookMethod(BaseStatusBar, "adjustNotificationInner", "com.android.systemui.statusbar.ExpandableNotificationRow", new XC_MethodHook() {
					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						ViewGroup row = (ViewGroup) param.args[0];
						if (row != null)
							setTextColors(row, 0x8affffff);
					}
				});
			} catch (Throwable e) {
			}

			// The NotificationData entry is the first argument here but the second in
			// applyColorsAndBackgrounds; each of its content views that is not null is passed
			// through setButtonColors.
			XposedHelpers.findAndHookMethod(BaseStatusBar, "updateNotificationViews", "com.android.systemui.statusbar.NotificationData$Entry", StatusBarNotification.class, boolean.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {

					ViewGroup expanded = (ViewGroup) XposedHelpers.getObjectField(param.args[0],"expanded");
					ViewGroup expandedBig = (ViewGroup) XposedHelpers.getObjectField(param.args[0],"expandedBig");
					ViewGroup expandedPublic = (ViewGroup) XposedHelpers.getObjectField(param.args[0],"expandedPublic");

					if (expanded != null)
						setButtonColors(expanded, 0x8affffff, 0x4affffff);

					if (expandedBig != null)
						setButtonColors(expandedBig, 0x8affffff, 0x4affffff);

					if (expandedPublic != null)
						setButtonColors(expandedPublic, 0x8affffff, 0x4affffff);
				}
			});

			XposedHelpers.findAndHookMethod(BaseStatusBar, "applyColorsAndBackgrounds", StatusBarNotification.class, "com.android.systemui.statusbar.NotificationData$Entry", new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {

					ViewGroup expanded = (ViewGroup) XposedHelpers.getObjectField(param.args[1],"expanded");
					ViewGroup expandedBig = (ViewGroup) XposedHelpers.getObjectField(param.args[1],"expandedBig");
					ViewGroup expandedPublic = (ViewGroup) XposedHelpers.getObjectField(param.args[1],"expandedPublic");

					if (expanded != null)
						setButtonColors(expanded, 0x8affffff, 0x4affffff);

					if (expandedBig != null)
						setButtonColors(expandedBig, 0x8affffff, 0x4affffff);

					if (expandedPublic != null)
						setButtonColors(expandedPublic, 0x8affffff, 0x4affffff);
				}
			});

		}

	}

	/**
	 * Recursively walks a view tree. Spanned text is replaced by its plain string so the new color
	 * is not overridden by span colors. Every TextView except those with the title id is
	 * recolored, and any ImageView with the action divider id gets a faint white horizontal
	 * gradient.
	 */
	static void setTextColors(ViewGroup vg, int color) {
		if (vg != null) {
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				if (v instanceof ViewGroup) {
					setTextColors((ViewGroup)v, color);
				} else if (v instanceof TextView) {
					TextView tv = (TextView)v;
					// drop spans so the plain text takes the new color
					if(tv.getText() instanceof SpannedString){
						tv.setText(tv.getText().toString());
					}
					if (v.getId() != id_title)
						tv.setTextColor(color);
				} else if (v instanceof ImageView) {
					if (v.getId() == id_action_divider) {
						((ImageView)v).setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] { 0x19ffffff, 0x29ffffff, 0x19ffffff}));
					}
				}	
			}
		}
	}

	/**
	 * Recursively walks a view tree. For each Button, the start compound drawable is mutated and
	 * its color filter cleared, so only this button's drawable state is affected. ImageViews with
	 * the action divider id get the same faint gradient as in setTextColors.
	 */
	static void setButtonColors(ViewGroup vg, int enabled_color,int disabled_color) {
		if (vg != null) {
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				if (v instanceof ViewGroup) {
					setButtonColors((ViewGroup)v, enabled_color,disabled_color);
				} else if (v instanceof Button) {
					Button button = (Button)v;
					if(button.isEnabled()){
					}
					Drawable d = button.getCompoundDrawablesRelative()[0];
					if (d != null) {
						d.mutate();
						d.setColorFilter(null);
					}
				} else if (v instanceof ImageView) {
					if (v.getId() == id_action_divider) {
						((ImageView)v).setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] { 0x19ffffff, 0x29ffffff, 0x19ffffff}));
					}
				}	
			}
		}
	}

    static int setTextColorsLevel = 0;
    static int setButtonColorsLevel = 0;
    static int sequence = 0;
	/**
	 * True when the default language at init time is zh; it gates the lunar calendar hooks and the
	 * lunar view in the keyguard layout hook.
	 */
	private static boolean IsChineseLocale;
    static Paint mTextPaint;
    /**
     * Built in init and posted by the hideKeyguard hook; it reposts itself every second while the
     * screen is on.
     */
    private static Runnable mUpdateClock;

}
