/*
 * Static helpers for an Xposed module: dp/pixel conversion, enlarging a VectorDrawable's intrinsic
 * size through reflection, masking phone numbers for display, replacing a fixed set of color
 * resources in a hooked package, and version-dependent access to subscription and operator data.
 * Both public phone formatters reduce input to '+' and digits, choose a mask from the tunable
 * length and prefix fields, and pass both to the private mask routine. Reflection handles for
 * VectorDrawable internals are looked up on first use and kept in static fields that every later
 * call shares. SystemProp wraps android.os.SystemProperties and swallows every failure, so its
 * getters fall back to their default or null.
 */
package com.fensario.xnubiaui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XModuleResources;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Utils {
	/**
	 * Cached context for the package named by XNubiaUI.PACKAGE_NAME; stays null until getGbContext
	 * first succeeds.
	 */
	private static Context mGbContext = null;


	
	/**
	 * Lazily creates the package context once and returns the cached one afterwards, so only the
	 * first caller's context is used and later arguments are ignored. Synchronized so two first
	 * calls cannot both create it. If createPackageContext throws, nothing is cached and the next
	 * call tries again.
	 */
	public synchronized static Context getGbContext(Context context) throws Throwable
	{
		if (mGbContext == null) {
			mGbContext = context.createPackageContext(XNubiaUI.PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);
		}
			
		return mGbContext;
	}
	
	
	public static int dp2pix(Context context, float val)
    {
        // The int cast truncates instead of rounding: at density 2.75, 10 dp gives 27.5 and
        // returns 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, context.getResources().getDisplayMetrics());
    }
	
	
	public static int dp2pix(Resources res, float val)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, res.getDisplayMetrics());
    }

	
    public static float pix2dp(Context context, float val)
    {
        // Reverse of dp2pix without truncation: 33 px at density 2.75 gives 12.0 dp.
        float scaleValue = context.getResources().getDisplayMetrics().density;
        return val / scaleValue;
    }

	
	public static float pix2dp(Resources res, float val)
    {
        float scaleValue = res.getDisplayMetrics().density;
        return val / scaleValue;
    }
	
	
	/**
	 * Multiplies the renderer's base width and height, so a 24x24 icon with scale 1.5 reports
	 * 36x36. A null drawable is ignored, and every reflection failure is logged instead of thrown.
	 */
	static void ScaleVectorDrawable(VectorDrawable vd, float scale) {
		if (vd != null) {
			if (vd instanceof VectorDrawable) {
				// Reflection handles are resolved only on the first call and reused; if resolving
				// throws, the method logs and returns without scaling.
				if (VectorDrawable_class == null) {
					try {
						VectorDrawable_class = Class.forName("android.graphics.drawable.VectorDrawable");
						VectorDrawableState_class = Class.forName("android.graphics.drawable.VectorDrawable$VectorDrawableState");
						VPathRenderer_class = Class.forName("android.graphics.drawable.VectorDrawable$VPathRenderer");
						
						mVectorState_field = VectorDrawable_class.getDeclaredField("mVectorState");	
						mVPathRenderer_field = VectorDrawableState_class.getDeclaredField("mVPathRenderer");
						mBaseWidth_field = VPathRenderer_class.getDeclaredField("mBaseWidth");
						mBaseHeight_field = VPathRenderer_class.getDeclaredField("mBaseHeight");
				    
						mVectorState_field.setAccessible(true);
						mVPathRenderer_field.setAccessible(true);
						mBaseWidth_field.setAccessible(true);
						mBaseHeight_field.setAccessible(true);
				    
					} catch (Throwable t) {
						XposedBridge.log(t);
						return;
					}
				}
			
				try {
					Object mVectorState = mVectorState_field.get(vd);
					Object mVPathRenderer = mVPathRenderer_field.get(mVectorState);
				
					// Marker so the same renderer is only scaled once
					Object mIsScaled = XposedHelpers.getAdditionalInstanceField(mVPathRenderer, "mIsScaled");
					// Without this check, calling again for the same renderer would multiply the
					// size again (1.5 then 2.25).
					if (mIsScaled == null) {
						float mBaseWidth = mBaseWidth_field.getFloat(mVPathRenderer);
						float mBaseHeight = mBaseHeight_field.getFloat(mVPathRenderer);
						mBaseWidth = mBaseWidth * scale;
						mBaseHeight = mBaseHeight * scale;
						mBaseWidth_field.setFloat(mVPathRenderer, mBaseWidth);
						mBaseHeight_field.setFloat(mVPathRenderer, mBaseHeight);
						XposedHelpers.setAdditionalInstanceField(mVPathRenderer, "mIsScaled", true);
					}
						
				} catch (Throwable t) {
					XposedBridge.log(t);
				}
			}
		}
		
	}
	
	/**
	 * Reflection handles shared by all ScaleVectorDrawable calls; null until its first lookup.
	 */
	private static Class<?> VectorDrawable_class = null;
	private static Class<?> VectorDrawableState_class = null;
	private static Class<?> VPathRenderer_class = null;
	private static Field mVPathRenderer_field;
	private static Field mVectorState_field;
	private static Field mBaseWidth_field;
	private static Field mBaseHeight_field ;

	
	
	
	/**
	 * Treats any package whose info can be read as installed; only NameNotFoundException is mapped
	 * to false.
	 */
	private boolean isAppInstalled(Context context, String packageName) {
	    PackageManager pm = context.getPackageManager();
	    boolean installed = false;
	    try {
	       pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	       installed = false;
	    }
	    return installed;
	}
	
	/**
	 * These lengths count the leading '+'. PhoneNumberLength - LocalPhoneNumberLength gives 6, the
	 * local number length.
	 */
	static int PhoneNumberLength = 12; 
	/**
	 * These settings are package-private and not final, and both formatters read them on each
	 * call, so changing them in this package changes how later numbers are masked.
	 */
	static int LocalPhoneNumberLength = 6;
	static boolean FixNumbersStartsWith8 = true;
	static String CellularPhoneNumberStartsWith = "+79";	
	static String CellularPhoneNumberMask = "+x (xxx) xxx-xx-xx";
	static String WiredPhoneNumberMask = "+x (xxxx) xx-xx-xx";
	static String LocalPhoneNumberMask = "xx-xx-xx";
	
	/**
	 * Keeps only '+' and digits, then picks a mask by length. Example "8 (912) 345-67-89" becomes
	 * "89123456789" (11 chars), is rewritten to "+79123456789" (12), starts with "+79" and comes
	 * out as "+7 (912) 345-67-89"; "+74951234567" takes the wired mask as "+7 (4951) 23-45-67";
	 * "123456" becomes "12-34-56". Any other length returns the bare digit string, and null input
	 * throws.
	 */
	public static String formatNumber(String inputNumber) {
		StringBuilder b = new StringBuilder(20);
		char[] c_number = inputNumber.toCharArray();
		
		for (int i = 0; i < c_number.length; i++) {
			if (c_number[i] == '+') {
				b.append(c_number[i]);
			} else if ((c_number[i] >= '0') && (c_number[i] <= '9')) {
				b.append(c_number[i]);
			}
		}	
		
		String number = b.toString();
		
		int len = number.length();	
		
		// Eleven characters means a national number without '+'; "88001234567" becomes "8 800
		// 123-45-67" before the 8-to-+7 rewrite can touch it.
		if (len == PhoneNumberLength - 1) {
			if (number.startsWith("8800"))
				return formatNumber(number, "8 800 xxx-xx-xx");
			if (FixNumbersStartsWith8)
				if (number.startsWith("8")) {
					number = "+7" + number.substring(1);
				}				
		}
		
		// Length is read again because the rewrite grows the string by one.
		len = number.length();
		if (len == PhoneNumberLength) {
			if (number.startsWith(CellularPhoneNumberStartsWith))
				return formatNumber(number, CellularPhoneNumberMask);
			else
				return formatNumber(number, WiredPhoneNumberMask);
		} else if (len == PhoneNumberLength - LocalPhoneNumberLength) {
			return formatNumber(number, LocalPhoneNumberMask);
		}
			
		return number;
	}
	
	
	/**
	 * Masks a number still being typed, so partial results keep trailing separators: "+7912" gives
	 * "+7 (912) ". Branch order matters: a short number without '+' takes the local mask first, so
	 * "8912" becomes "89-12", and the 8-to-+7 rewrite only applies from seven digits on, e.g.
	 * "8912345" gives "+7 (912) 345". Anything matching no branch, such as "+7495", is returned as
	 * filtered digits.
	 */
	public static String formatIncompleteNumber(String inputNumber) {		
		StringBuilder b = new StringBuilder(20);
		char[] c_number = inputNumber.toCharArray();
		
		for (int i = 0; i < c_number.length; i++) {
			if (c_number[i] == '+') {
				b.append(c_number[i]);
			} else if ((c_number[i] >= '0') && (c_number[i] <= '9')) {
				b.append(c_number[i]);
			}
		}	
		
		String number = b.toString();
		
		if (number.startsWith(CellularPhoneNumberStartsWith)) {
			number = formatNumber(number, CellularPhoneNumberMask);
		} else if (number.startsWith("8800")) {
			number = formatNumber(number, "8 800 xxx-xx-xx");
		} else if (!number.startsWith("+") && (number.length() <= PhoneNumberLength - LocalPhoneNumberLength)) {
			number = formatNumber(number, LocalPhoneNumberMask);
		} else if (FixNumbersStartsWith8) {
			if (number.startsWith("89")) {
				number = "+7" + number.substring(1);
				number = formatNumber(number, CellularPhoneNumberMask);
			}	
		}	
		
		return number;
	}

	
	// Applies the mask: 'x' takes the next digit, separators are copied, other chars must match
	private static String formatNumber(String number, String format) {
		// Walks the mask once; separators are written even after the digits run out, and the first
		// non-separator slot with no digit left ends the walk. Digits beyond the last mask slot
		// are dropped. A literal that does not match, such as '8' against a number starting with
		// '+', makes it return the unmasked number.
		int format_len = format.length();
		int number_len = number.length();
		
		int ni = 0; 
		int oi = 0;
		// The output can never be longer than the mask, since each mask character writes at most
		// one.
		char[] out = new char[format.length()];
		
		boolean isError = false;
		for (int i = 0 ; i < format_len; i++) {
			char fc = format.charAt(i);
			if ((fc == ' ') || (fc == '(') || (fc == ')') || (fc == '-')) {
				out[oi++] = fc;
			} else {
				if (ni >= number_len) {
					break;
				}
				
				if (fc == 'x') {
					out[oi++] = number.charAt(ni);
					ni++;
				} else {
					if (fc != number.charAt(ni)) {
						isError = true;
						break;
					}
					out[oi++] = fc;
					ni++;
				}	
			}
		}
		
		if (!isError)
			return new String(out, 0, oi);
		else 
			return number;
	}

	
	/**
	 * Points each named color in the hooked package and in the "nubia" package at the module's own
	 * color, forwarded through modRes.fwd.
	 */
	public static void SetDefaultNubiaColors(
			String pkg, 
			XC_InitPackageResources.InitPackageResourcesParam resparam,
			XModuleResources modRes) 
	{
		// Parallel to color_ids: entry i here is replaced by entry i there, so both arrays must
		// keep the same order and length.
		final String color_names[] = {
				"nubia_primary_text_default_material_light",
				"nubia_secondary_text_default_material_light",
				"nubia_white",	
				"nubia_dark",
				"nubia_normal_light",
				"nubia_disabled_light",
				"nubia_normal_secondary_light",
				"nubia_ripple_material_light",
				"nubia_screen_background_light",
				"nubia_character_fastscroll_bg_color",
				"nubia_holo_dark_blue_light",
				"nubia_actionbar_title_blureffect_color",
				"nubia_hint_foreground_holo_light",
				"nubia_dialog_background_color",
				"nubia_dialog_alpha_to_color",
				"nubia_preference_disabled_light",
				"nubia_seekbar_background_default_color",
				"nubia_scrubber_progress_horizontal_material_color",
				"nubia_ic_ab_back_color",
				"nubia_search_icon_clear",
				"nubia_transient_nofitication_text_color",
				"nubia_empty_color",
				"nubia_textview_floatpanel_button_press_color",
				"nubia_textview_floatpanel_button_text_color",
				"nubia_textview_panel_nomal_color",
				
				"nubia_textview_list_separator_color",
				"nubia_card_invalidated_color",
				"nubia_double_cardview_divider_color"
				
		};

		final int color_ids[] = {
				R.color.nubia_primary_text_default_material_light,
				R.color.nubia_secondary_text_default_material_light,
				R.color.nubia_white,	
				R.color.nubia_dark,
				R.color.nubia_normal_light,
				R.color.nubia_disabled_light,
				R.color.nubia_normal_secondary_light,
				R.color.nubia_ripple_material_light,
				R.color.nubia_screen_background_light,
				R.color.nubia_character_fastscroll_bg_color,
				R.color.nubia_holo_dark_blue_light,
				R.color.nubia_actionbar_title_blureffect_color,
				R.color.nubia_hint_foreground_holo_light,
				R.color.nubia_dialog_background_color,
				R.color.nubia_dialog_alpha_to_color,
				R.color.nubia_preference_disabled_light,
				R.color.nubia_seekbar_background_default_color,
				R.color.nubia_scrubber_progress_horizontal_material_color,
				R.color.nubia_ic_ab_back_color,
				R.color.nubia_search_icon_clear,
				R.color.nubia_transient_nofitication_text_color,
				R.color.nubia_empty_color,
				R.color.nubia_textview_floatpanel_button_press_color,
				R.color.nubia_textview_floatpanel_button_text_color,
				R.color.nubia_textview_panel_nomal_color,

				R.color.nubia_textview_list_separator_color,
				R.color.nubia_card_invalidated_color,
				R.color.nubia_double_cardview_divider_color
		};


		// Each replacement has its own try, so a color missing in one package does not stop the
		// other package or the remaining colors.
		for (int i = 0; i < color_names.length; i++) {
			try {
				resparam.res.setReplacement(pkg, "color", color_names[i], 
						modRes.fwd(color_ids[i]));
			} catch (Throwable t) { }					

			try {
				resparam.res.setReplacement("nubia", "color", color_names[i], 
						modRes.fwd(color_ids[i]));
			} catch (Throwable t) { }					

		}
	}
	
	/**
	 * Before API 22 the platform method takes an int and returns long[], so it is called
	 * reflectively and each id is narrowed to int. Returns null if that reflective call fails.
	 */
	public static int[] SubscriptionManager_getSubId(int slotId) {
		int[] subIds = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				Method m = SubscriptionManager.class.getDeclaredMethod(
						"getSubId", int.class);
				long[] rawIds = (long[]) m.invoke(null, slotId);

				subIds = new int[rawIds.length];
				
				for (int i = 0; i < rawIds.length; i++) {
					subIds[i] = (int) rawIds[i];
				}
				
				
			} catch (Exception e) {
				XposedBridge.log(e);
			}
		} else {
			subIds = SubscriptionManager.getSubId(slotId);
		}
		
		return subIds;
	}
	
	/**
	 * Before API 22 the slot takes a long id and is called reflectively, returning 0 if that
	 * fails; from API 22 on, the call goes through XposedHelpers and its exceptions reach the
	 * caller.
	 */
	public static int SubscriptionManager_getSubState(int subId) {
		int result = 0;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				Method m = SubscriptionManager.class.getDeclaredMethod(
						"getSubState", long.class);
				result = (Integer) m.invoke(null, (long) subId);
				
			} catch (Exception e) {
				XposedBridge.log(e);
			}
		} else {
			result = (Integer) XposedHelpers.callStaticMethod(SubscriptionManager.class, "getSubState", subId);
		}
		
		return result;
	}
	
	/**
	 * Returns null if the reflective call used before API 22 fails.
	 */
	public static String getNetworkOperatorName( TelephonyManager manager, int subId) {
		String name = null;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				Method m = TelephonyManager.class.getDeclaredMethod(
						"getNetworkOperatorName", long.class);
				name = (String) m.invoke(manager, (long) subId);
				
			} catch (Exception e) {
				XposedBridge.log(e);
			}
		} else {
			name = manager.getNetworkOperatorName(subId);	
		}
		
		return name;
	}

	
	/**********************
	 * System Properties 
	 */
	static class SystemProp extends Utils 
	{
		private SystemProp() {}

		/**
		 * Looks up SystemProperties on every call with a null class loader; returns null if the
		 * lookup or call throws.
		 */
		public static String get(String key) 
		{
			String ret = null;
			try {
				Class<?> classSystemProperties = XposedHelpers.findClass(
						"android.os.SystemProperties",	null);
				ret = (String) XposedHelpers.callStaticMethod(
						classSystemProperties, "get", new Object[] { key });
			} catch (Throwable e) { }
			return ret;
		}

		/**
		 * Any failure returns def unchanged.
		 */
		public static String get(String key, String def) 
		{
			String ret = def;
			try {
				Class<?> classSystemProperties = XposedHelpers.findClass("android.os.SystemProperties",	null);
				ret = (String) XposedHelpers.callStaticMethod(classSystemProperties, 
								"get", new Object[] { key, def });
			} catch (Throwable e) { }
			return ret;
		}

		/**
		 * Any failure returns def unchanged.
		 */
		public static Integer getInt(String key, Integer def) 
		{
			Integer ret = def;
			try {
				Class<?> classSystemProperties = XposedHelpers.findClass("android.os.SystemProperties",	null);
				ret = (Integer) XposedHelpers.callStaticMethod(classSystemProperties, 
								"getInt", new Object[] { key, def });
			} catch (Throwable e) { }
			return ret;
		}

		/**
		 * Any failure returns def unchanged.
		 */
		public static Long getLong(String key, Long def) 
		{
			Long ret = def;
			try {
				Class<?> classSystemProperties = XposedHelpers.findClass("android.os.SystemProperties",	null);
				ret = (Long) XposedHelpers.callStaticMethod(classSystemProperties, 
								"getLong", new Object[] { key, def });
			} catch (Throwable e) { }
			return ret;
		}

		/**
		 * def is boxed up front so a failing call still returns it.
		 */
		public static Boolean getBoolean(String key, boolean def) 
		{
			Boolean ret = Boolean.valueOf(def);
			try {
				Class<?> classSystemProperties = XposedHelpers.findClass("android.os.SystemProperties",	null);
				ret = (Boolean) XposedHelpers.callStaticMethod(classSystemProperties, 
								"getBoolean", new Object[] { key, def });
			} catch (Throwable e) { }
			return ret;
		}

		/**
		 * Failures are swallowed, so a write that is refused leaves no trace for the caller.
		 */
		public static void set(String key, String val) 
		{
			try {
				Class<?> classSystemProperties = XposedHelpers.findClass("android.os.SystemProperties",	null);
				XposedHelpers.callStaticMethod(classSystemProperties, 
							"set", new Object[] { key, val });
			} catch (Throwable e) { }
		}

	}
}
