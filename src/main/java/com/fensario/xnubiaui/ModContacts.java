/*
 * Customizes the stock contacts and dialer app through Xposed in two phases. initResources adds
 * the module's drawables, dimensions and strings to the app's resources, replaces some of the
 * app's values and hooks layout inflation. init hooks the app's classes once they are loaded. Both
 * phases read the same XSharedPreferences keys, and many features are installed only when their
 * preference is set. Static fields carry resource ids, pixel sizes and localized strings from the
 * resource phase to the code hooks, and they also carry run-time state between hooks: the SIM
 * picked in a popup, the last call duration read, the row being swiped and the last keypad. A
 * Russian-locale path adds Cyrillic dial pad labels, T9 name matching and an alphabet index, and a
 * swipe path wraps call-log rows in swipe menus, one of which can start a call.
 */
package com.fensario.xnubiaui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XModuleResources;
import android.content.res.XResources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LayoutInflated;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * All members are static, so every hook installed here shares one copy of the fields below within
 * the hooked process, across all instances of the hooked classes.
 */
public class ModContacts {
	/**
	 * Package name used both to look up the app's own resource ids with getIdentifier and to
	 * target resource replacements and layout hooks.
	 */
	static final String pkg = "com.android.contacts";
	/**
	 * Module resources created in initResources. Their ids are copied into the app's resource
	 * table with addResource, or forwarded with fwd for replacements, and the onPostExecute hook
	 * also uses them at run time.
	 */
	private static XModuleResources modRes;
	/**
	 * True when the default locale's language is "ru". It is computed in both initResources and
	 * init and gates the Cyrillic dial pad, T9 matching, shortcut and alphabet index changes.
	 */
	private static boolean IsRuLocale;
	/**
	 * Ids set with addResource point at module resources added to the app's table. Ids set with
	 * getIdentifier are the app's own view, dimension and color ids, and they are 0 when the name
	 * is not found.
	 */
	static int id_arrow_down;
	private static int id_shadow_frame;
	/**
	 * Call-type icons per SIM. The bindCallType replacement uses suffix 1 for slot 0 and suffix 2
	 * for any other slot id.
	 */
	static int id_ic_detail_incoming1, id_ic_detail_outgoing1, id_ic_detail_miss1, id_ic_detail_rejected1;
	static int id_ic_detail_incoming2, id_ic_detail_outgoing2, id_ic_detail_miss2, id_ic_detail_rejected2;
	static int id_anim_shake;
	static int id_grey_silhouette;
	/**
	 * Pixel size of the call-type icon. It is resolved once in initResources and applied to each
	 * call-type ImageView the replacement binds.
	 */
	static int ic_detail_width, ic_detail_height;
	static int id_expansion_view, id_call_name;
	static int id_dialpad_more, id_keyboard_button, id_dialpad_key_voicemail;
	static int id_dialpad_key_number, id_dialpad_key_letters, id_key_one, id_key_two, id_key_eight, id_key_nine;
	static int id_key_three, id_key_four, id_key_five, id_key_six, id_key_seven, id_key_zero, id_key_star, id_key_pound;
	static int id_dial_container, id_edit_name;
	static int id_expansion_view_container, id_expansion_view_size, id_expansion_view_margin_right;
	static int id_field_type_view, id_editors, id_rightCharacterListView;
	static int id_list_item_name, id_missed_call_times;
	static int id_dial_card_one_text, id_dial_card_two_text;
	static int id_dial_card1_action_view, id_dial_card2_action_view;
	static int id_dial_action_view;
	/**
	 * ARGB tints for the dial buttons of the first and second SIM, read from preferences. They are
	 * applied with SRC_IN in the bottom bar hook.
	 */
	static int dial_key1_color;
	static int dial_key2_color;
	/**
	 * Logo resource pinned by preference for each SIM's dial button. The value is 0 when no logo
	 * is pinned, and then the carrier name chooses the logo.
	 */
	static int id_dial_key1_operator_logo;
	static int id_dial_key2_operator_logo;
	/**
	 * Maps a normalized carrier name (lower case, with spaces and dots turned into underscores) to
	 * a logo resource id. It is filled in initResources from the module's operator_logo_ drawables
	 * and from extra alias keys.
	 */
	private static final HashMap<String, Integer> OperatorsLogos = new HashMap<String, Integer>();
	/**
	 * Keypad digit for each upper-case Latin and Cyrillic letter, used by the T9 name matcher. It
	 * is filled in init only on the Russian T9 path.
	 */
	private static final HashMap<Character, Character> Char2Number = new HashMap<Character, Character>();
	/**
	 * Strings read from module resources in initResources. TodayStr, RingerStr and RingerTimesStr
	 * feed the call-log hooks, and SIMSelectStr titles the SIM popup.
	 */
	private static String TodayStr;
	private static String DurationStr;
	private static String RingerStr;
	private static String RingerTimesStr;
	private static String SIMSelectStr;
	/**
	 * The app's own quick contact photo size and top margin in pixels. They are saved in
	 * initResources for full-photo mode so that onPostExecute can restore them when a contact has
	 * no photo.
	 */
	static int quickcontact_photo_size;
	static int photoview_top_margin;
	/**
	 * When set in full-photo mode, the loaded photo is drawn top-anchored by setImageViewTopCrop
	 * instead of by the view's own scale type.
	 */
	static boolean full_photo_top_crop;
	/**
	 * SwipeListItems wraps call-log rows in swipe menus. CallBySwipe adds a left menu, and opening
	 * that menu dials the row.
	 */
	private static boolean SwipeListItems;
	private static boolean CallBySwipe;
	/**
	 * The app's dimension ids for the photo's maximum margins. They are 0 when the app lacks them,
	 * and then every margin replacement that tests them is skipped.
	 */
	private static int id_photo_around_max_margin;
	private static int id_photo_max_margin;
	/**
	 * App class used by getCardName as the fallback source of a SIM's name.
	 */
	private static Class<?> TelephonyUtils;
	private static String mPrevDigitsStr;
    private static boolean mDigitsChangedBySelf;
    private static boolean contacts_allow_change_orientation;
	/**
	 * The PeopleActivity whose onCreate ran last. The orientation hooks read its configuration and
	 * views.
	 */
	private static Activity mPeopleActivity;
	/**
	 * Colors looked up by name in a separate resource package. They give the SIM popup its title
	 * text color and background fill.
	 */
	private static int nubia_primary_text_default_material_light;
	private static int nubia_dialog_background_color;
	/**
	 * SIM slot chosen in the popup (0 or 1), or -1 when no choice is pending. The mode-3
	 * getAccount hook consumes it and sets it back to -1, which makes the next tap open the popup
	 * again.
	 */
	private static int SelectedSIM;
	/**
	 * Chooses the SIM for call-log taps. 1 means slot 0, 2 means slot 1 and 3 means ask with a
	 * popup; any other value leaves the slot to the app.
	 */
	private static int CallLogTapDialSim;
	/**
	 * Duration in seconds of the call last read by the setupDetails hook. bindCallTimes formats
	 * whatever value this field holds when it runs.
	 */
	private static long CallLogEntity_duration;
	/**
	 * The KeyPad built most recently. Its clearDigits is called after a dial from the match list
	 * when keypad clearing is enabled.
	 */
	static Object mKeyPad;

	/**
	 * The app's own item click listeners for the call list and the match list. They are kept so
	 * that the replacement listeners and the SIM popup can pass clicks on to them.
	 */
	static AdapterView.OnItemClickListener CallLists_OnClickListener;
	static AdapterView.OnItemClickListener CallMatch_OnClickListener;

	/**
	 * Gate for taps on call-log rows when calling by swipe. False blocks a tap; onMenuOpen sets it
	 * to true and the next click let through clears it.
	 */
	private static boolean CallBySwipe_allow_click;
    public static final int DIRECTION_RIGHT = -1;
    public static final int DIRECTION_LEFT = 1;
	/**
	 * Gesture states of the swipe handler: undecided, horizontal swipe and vertical scroll.
	 */
	private static final int TOUCH_STATE_NONE = 0;
	private static final int TOUCH_STATE_X = 1;
	private static final int TOUCH_STATE_Y = 2;
	/**
	 * Movement thresholds in pixels, equal to 5 dp and set in initWithContext, that a gesture must
	 * pass before it counts as vertical or horizontal.
	 */
	private static int MAX_Y;
	private static int MAX_X;
	/**
	 * Row position and tracked SwipeMenuLayout of the current gesture. They are kept between
	 * gestures so that a second touch on an open row can drag it or close it.
	 */
	private static int mTouchPosition;
	private static int mTouchState;
	private static float mDownX;
	private static SwipeMenuLayout mTouchView;
	private static boolean isMenuOpenWhenTouchStart;
	private static SwipeMenuCreator mMenuCreator;
	private static Interpolator mOpenInterpolator;
	private static float mDownY;
	private static Interpolator mCloseInterpolator;
	/**
	 * The theme's listPreferredItemPaddingRight in pixels. It becomes the right padding of each
	 * swipe row and the left padding of the moved SIM switch view.
	 */
	static int listPreferredItemPaddingRight;

	private static int mDirection = 1;
	/**
	 * Set by the setupActionBar hook to whether the activity was in landscape when the action bar
	 * was set up.
	 */
	public static boolean isLandscapeOrientation = false;

	/**
	 * The last click listener taken from an expansion view container. Each wrapper keeps its own
	 * local copy, so this field holds only the most recent listener.
	 */
	static View.OnClickListener OrigOnClickListener = null;
	static float ratio = 0.5f;

	/**
	 * Only logs. No zygote-wide hooks or replacements are installed here.
	 */
	public static void initZygote(XSharedPreferences prefs) {
		XposedBridge.log("XNubiaUI: ModContacts->initZygote()");
	}

	/**
	 * Runs while the app's resources are prepared: it adds module resources, caches ids and
	 * strings, and registers replacements and layout hooks chosen by preferences. Everything sits
	 * in one try, so the first throwable stops every later step of this method and is only logged.
	 */
	public static void initResources(XSharedPreferences prefs, XC_InitPackageResources.InitPackageResourcesParam resparam) {
		XposedBridge.log("XNubiaUI: ModContacts->initResources()");
		// Decided from the locale at resource setup. init repeats the same test when the classes
		// load.
		if (Locale.getDefault().getLanguage().equals("ru"))
			IsRuLocale = true;
		else
			IsRuLocale = false;

		try {
			// Binds the module's resources to the app's. Each addResource below copies one module
			// resource into the app's table and returns the id to use from the app's side.
			modRes = XModuleResources.createInstance(XNubiaUI.MODULE_PATH, resparam.res);
			// Portrait and landscape dial pad margins. The key layout callbacks capture these ids
			// and pick one set by orientation each time a key inflates.
			final int dialpad_key_letters_margin_top = resparam.res.addResource(modRes, R.dimen.dialpad_key_letters_margin_top);
			final int dialpad_key_letters_margin_right = resparam.res.addResource(modRes, R.dimen.dialpad_key_letters_margin_right);
			final int dialpad_key_number_margin_left = resparam.res.addResource(modRes, R.dimen.dialpad_key_number_margin_left);
			final int dialpad_key_letters_margin_top_landscape = resparam.res.addResource(modRes, R.dimen.dialpad_key_letters_margin_top_landscape);
			final int dialpad_key_letters_margin_right_landscape = resparam.res.addResource(modRes, R.dimen.dialpad_key_letters_margin_right_landscape);
			final int dialpad_key_number_margin_left_landscape = resparam.res.addResource(modRes, R.dimen.dialpad_key_number_margin_left_landscape);

			id_expansion_view_size = resparam.res.addResource(modRes, R.dimen.expansion_view_size);
			id_expansion_view_margin_right = resparam.res.addResource(modRes, R.dimen.expansion_view_margin_right);
			id_arrow_down = resparam.res.addResource(modRes, R.drawable.arrow_down);
			id_ic_detail_incoming1 = resparam.res.addResource(modRes, R.drawable.ic_detail_incoming1);
			id_ic_detail_incoming2 = resparam.res.addResource(modRes, R.drawable.ic_detail_incoming2);
			id_ic_detail_outgoing1 = resparam.res.addResource(modRes, R.drawable.ic_detail_outgoing1);
			id_ic_detail_outgoing2 = resparam.res.addResource(modRes, R.drawable.ic_detail_outgoing2);
			id_ic_detail_miss1 = resparam.res.addResource(modRes, R.drawable.ic_detail_miss1);
			id_ic_detail_miss2 = resparam.res.addResource(modRes, R.drawable.ic_detail_miss2);
			id_ic_detail_rejected1 = resparam.res.addResource(modRes, R.drawable.ic_detail_rejected1);
			id_ic_detail_rejected2 = resparam.res.addResource(modRes, R.drawable.ic_detail_rejected2);
			id_grey_silhouette = resparam.res.addResource(modRes, R.drawable.grey_silhouette_big);
			id_anim_shake = resparam.res.addResource(modRes, R.anim.shake);

			final int id_ic_detail_width = resparam.res.addResource(modRes, R.dimen.ic_detail_width);
			final int id_ic_detail_height = resparam.res.addResource(modRes, R.dimen.ic_detail_height);

			// Resolved to pixels once here, so later density or configuration changes do not
			// update ic_detail_width or ic_detail_height.
			ic_detail_width = resparam.res.getDimensionPixelSize(id_ic_detail_width);
			ic_detail_height = resparam.res.getDimensionPixelSize(id_ic_detail_height);

			// The app's own ids for the dial pad keys and other views touched by the layout hooks
			// and the popup. getIdentifier returns 0 for any name the app does not define.
			id_key_one = resparam.res.getIdentifier("one", "id", pkg);
			id_key_two = resparam.res.getIdentifier("two", "id", pkg);
			id_key_three = resparam.res.getIdentifier("three", "id", pkg);
			id_key_four = resparam.res.getIdentifier("four", "id", pkg);
			id_key_five = resparam.res.getIdentifier("five", "id", pkg);
			id_key_six = resparam.res.getIdentifier("six", "id", pkg);
			id_key_seven = resparam.res.getIdentifier("seven", "id", pkg);
			id_key_eight = resparam.res.getIdentifier("eight", "id", pkg);
			id_key_nine = resparam.res.getIdentifier("nine", "id", pkg);
			id_key_star = resparam.res.getIdentifier("star", "id", pkg);
			id_key_zero = resparam.res.getIdentifier("zero", "id", pkg);
			id_key_pound = resparam.res.getIdentifier("pound", "id", pkg);
			id_dialpad_key_number = resparam.res.getIdentifier("dialpad_key_number", "id", pkg);
			id_dialpad_key_letters = resparam.res.getIdentifier("dialpad_key_letters", "id", pkg);
			id_dialpad_key_voicemail = resparam.res.getIdentifier("dialpad_key_voicemail", "id", pkg);
			id_dialpad_more = resparam.res.getIdentifier("dialpad_more", "id", pkg);
			id_keyboard_button = resparam.res.getIdentifier("keyboard_button", "id", pkg);
			id_dial_container = resparam.res.getIdentifier("dial_container", "id", pkg);
			id_expansion_view = resparam.res.getIdentifier("expansion_view", "id", pkg);
			id_edit_name = resparam.res.getIdentifier("edit_name", "id", pkg);
			id_expansion_view_container = resparam.res.getIdentifier("expansion_view_container", "id", pkg);
			id_field_type_view = resparam.res.getIdentifier("field_type_view", "id", pkg);
			id_editors = resparam.res.getIdentifier("editors", "id", pkg);
			id_rightCharacterListView = resparam.res.getIdentifier("rightCharacterListView", "id", pkg);
			id_call_name = resparam.res.getIdentifier("call_name", "id", pkg);
			id_list_item_name = resparam.res.getIdentifier("list_item_name", "id", pkg);
			id_missed_call_times = resparam.res.getIdentifier("missed_call_times", "id", pkg);
			id_list_container = resparam.res.getIdentifier("list_container", "id", pkg);
			id_dial_card_one_text = resparam.res.getIdentifier("dial_card_one_text", "id", pkg);
			id_dial_card_two_text = resparam.res.getIdentifier("dial_card_two_text", "id", pkg);
			id_dial_action_view = resparam.res.getIdentifier("dial_action_view", "id", pkg);
			id_dial_card1_action_view = resparam.res.getIdentifier("dial_card1_action_view", "id", pkg);
			id_dial_card2_action_view = resparam.res.getIdentifier("dial_card2_action_view", "id", pkg);

			// Each string is added to the app's table and read right away, so its text follows the
			// locale in effect at this moment.
			final int today = resparam.res.addResource(modRes, R.string.today);
			TodayStr = resparam.res.getString(today);
			final int duration = resparam.res.addResource(modRes, R.string.duration);
			DurationStr = resparam.res.getString(duration);
			final int ringer = resparam.res.addResource(modRes, R.string.ringer);
			RingerStr = resparam.res.getString(ringer);
			final int ringer_times = resparam.res.addResource(modRes, R.string.ringer_times);
			RingerTimesStr = resparam.res.getString(ringer_times);
			final int select_sim_card = resparam.res.addResource(modRes, R.string.select_sim_card);
			SIMSelectStr = resparam.res.getString(select_sim_card);

			dial_key1_color = prefs.getInt("pref_cat_contacts_dial_key1_color", 0xFF45BF39);
			dial_key2_color = prefs.getInt("pref_cat_contacts_dial_key2_color", 0xFF00B8F5);
			// Read once here so that both the Russian relayout block and the orientation block
			// below can test it.
			final boolean contacts_fix_dialer_layout = prefs.getBoolean("pref_cat_contacts_fix_dialer_layout", false);
			// Looked up by name in another package. If a name is missing, getColor throws
			// Resources.NotFoundException, and the outer catch then ends initResources.
			ModContacts.nubia_dialog_background_color = resparam.res.getColor(resparam.res.getIdentifier("nubia_dialog_background_color", "color", "nubia"));
			ModContacts.nubia_primary_text_default_material_light = resparam.res.getColor(resparam.res.getIdentifier("nubia_primary_text_default_material_light", "color", "nubia"));
			// Shadow drawable that showSIMSelectPopup layers under its rounded background.
			id_shadow_frame = resparam.res.addResource(modRes, R.drawable.shadow_232648);
			
			// Russian T9 fix: the sort and display order switches and the editor field-type width
			// are swapped for module values.
			if (IsRuLocale) {
				if (prefs.getBoolean("pref_cat_contacts_fix_rus_t9", false)) {
					resparam.res.setReplacement(pkg, "bool", "config_sort_order_user_changeable", modRes.fwd(R.bool.config_sort_order_user_changeable));
					resparam.res.setReplacement(pkg, "bool", "config_default_sort_order_primary", modRes.fwd(R.bool.config_default_sort_order_primary));
					resparam.res.setReplacement(pkg, "bool", "config_display_order_user_changeable", modRes.fwd(R.bool.config_display_order_user_changeable));
					resparam.res.setReplacement(pkg, "bool", "config_default_display_order_primary", modRes.fwd(R.bool.config_default_display_order_primary));
					resparam.res.setReplacement(pkg, "dimen", "editor_field_type_width", modRes.fwd(R.dimen.editor_field_type_width));
					// Dial pad relayout: the letters move to the key's top right edge, and the
					// number is vertically centered at a left margin.
					if (contacts_fix_dialer_layout) {
						// Default secondary text color. If the preference read throws, for example
						// on a stored value of another type, this default is kept.
						int dialpad_secondary_text_color = 0xFF222222;
						try {
							dialpad_secondary_text_color = prefs.getInt("pref_cat_contacts_dialpad_secondary_text_color", 0xFF222222);
						} catch (Throwable t) {
						}
						// The letters size is forwarded from the module, while the color
						// replacement is a plain int value taken from the preference.
						resparam.res.setReplacement(pkg, "dimen", "dialpad_key_letters_size", modRes.fwd(R.dimen.dialpad_key_letters_size));
						resparam.res.setReplacement(pkg, "color", "dialpad_secondary_text_color", dialpad_secondary_text_color);

						// Shared by the digit and symbol key layouts that have a letters line. It
						// uses landscape margins only when orientation changes are allowed and the
						// inflating view is in landscape.
						final XC_LayoutInflated dialpad_key_layout_callback = new XC_LayoutInflated() {
							@Override
							public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
								int rightMargin;
								int topMargin;
								int leftMargin;
								int orientation = liparam.view.getContext().getResources().getConfiguration().orientation;
								// contacts_allow_change_orientation is assigned in init, so this
								// test reads whatever value init stored before the key inflated.
								if (contacts_allow_change_orientation && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
									rightMargin = liparam.res.getDimensionPixelSize(dialpad_key_letters_margin_right_landscape);
									topMargin = liparam.res.getDimensionPixelSize(dialpad_key_letters_margin_top_landscape);
									leftMargin = liparam.res.getDimensionPixelSize(dialpad_key_number_margin_left_landscape);
								} else {
									rightMargin = liparam.res.getDimensionPixelSize(dialpad_key_letters_margin_right);
									topMargin = liparam.res.getDimensionPixelSize(dialpad_key_letters_margin_top);
									leftMargin = liparam.res.getDimensionPixelSize(dialpad_key_number_margin_left);
								}

								// Letters: the rule placing them below the number is dropped, and
								// they are pinned to the parent's end with right and top margins,
								// right-aligned with lines at 90% spacing.
								TextView tv = (TextView) liparam.view.findViewById(id_dialpad_key_letters);
								if (tv != null) {
									RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
									lp.removeRule(RelativeLayout.BELOW);
									lp.addRule(RelativeLayout.ALIGN_PARENT_END);
									lp.rightMargin = rightMargin;
									lp.topMargin = topMargin;
									tv.setGravity(Gravity.RIGHT);
									tv.setLineSpacing(0f, 0.9f);
									tv.setLayoutParams(lp);
								}

								// Number: centering in the parent becomes vertical centering only,
								// so the left margin now moves it to the key's left side.
								tv = (TextView) liparam.view.findViewById(id_dialpad_key_number);
								if (tv != null) {
									RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
									lp.removeRule(RelativeLayout.CENTER_IN_PARENT);
									lp.addRule(RelativeLayout.CENTER_VERTICAL);
									lp.leftMargin = leftMargin;
									tv.setLayoutParams(lp);
								}
							}
						};

						resparam.res.hookLayout(pkg, "layout", "la_dialpad_key", dialpad_key_layout_callback);

						// Key one shows a voicemail icon where other keys show letters, so the
						// icon gets the letters' placement, always with the portrait margins.
						resparam.res.hookLayout(pkg, "layout", "la_dialpad_key_one", new XC_LayoutInflated() {
							@Override
							public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
								ImageView iv = (ImageView) liparam.view.findViewById(id_dialpad_key_voicemail);
								if (iv != null) {
									RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
									lp.removeRule(RelativeLayout.BELOW);
									lp.addRule(RelativeLayout.ALIGN_PARENT_END);
									lp.rightMargin = liparam.res.getDimensionPixelSize(dialpad_key_letters_margin_right);
									lp.topMargin = liparam.res.getDimensionPixelSize(dialpad_key_letters_margin_top);
									iv.setLayoutParams(lp);
								}

								TextView tv = (TextView) liparam.view.findViewById(id_dialpad_key_number);
								if (tv != null) {
									RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
									lp.removeRule(RelativeLayout.CENTER_IN_PARENT);
									lp.addRule(RelativeLayout.CENTER_VERTICAL);
									lp.leftMargin = liparam.res.getDimensionPixelSize(dialpad_key_number_margin_left);
									tv.setLayoutParams(lp);
								}
							}
						});
						resparam.res.hookLayout(pkg, "layout", "la_dialpad_key_pound", dialpad_key_layout_callback);
						resparam.res.hookLayout(pkg, "layout", "la_dialpad_key_star", dialpad_key_layout_callback);
						resparam.res.hookLayout(pkg, "layout", "la_dialpad_key_zero", dialpad_key_layout_callback);

						// In allowed landscape, the three dial buttons get fixed heights and the
						// keyboard button is hidden. Otherwise, dialpad_more and keyboard_button
						// swap sides around the dial container.
						resparam.res.hookLayout(pkg, "layout", "la_dialpad_bottom_bar", new XC_LayoutInflated() {
							@Override
							public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
								Context context = liparam.view.getContext();
								int orientation = context.getResources().getConfiguration().orientation;
								if (contacts_allow_change_orientation && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
									int id_dial_button = liparam.res.getIdentifier("dial_button", "id", pkg);
									int id_dial_button_card1 = liparam.res.getIdentifier("dial_button_card1", "id", pkg);
									int id_dial_button_card2 = liparam.res.getIdentifier("dial_button_card2", "id", pkg);

									FrameLayout dial_button = (FrameLayout) liparam.view.findViewById(id_dial_button);
									FrameLayout dial_button_card1 = (FrameLayout) liparam.view.findViewById(id_dial_button_card1);
									FrameLayout dial_button_card2 = (FrameLayout) liparam.view.findViewById(id_dial_button_card2);
									// These heights are raw pixels and are not scaled by screen
									// density.
									dial_button.getLayoutParams().height = 120;
									dial_button_card1.getLayoutParams().height = 120;
									dial_button_card2.getLayoutParams().height = 120;

									ImageButton ib = (ImageButton) liparam.view.findViewById(id_keyboard_button);
									if (ib != null)
										ib.setVisibility(View.INVISIBLE);
								} else {
									ImageButton ib = (ImageButton) liparam.view.findViewById(id_dialpad_more);
									if (ib != null) {
										RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ib.getLayoutParams();
										lp.removeRule(RelativeLayout.RIGHT_OF);
										lp.addRule(RelativeLayout.LEFT_OF, id_dial_container);
										ib.setLayoutParams(lp);
									}

									ib = (ImageButton) liparam.view.findViewById(id_keyboard_button);
									if (ib != null) {
										RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ib.getLayoutParams();
										lp.removeRule(RelativeLayout.LEFT_OF);
										lp.addRule(RelativeLayout.RIGHT_OF, id_dial_container);
										ib.setLayoutParams(lp);
									}
								}
							}
						});
					}
				}
			}

			// Registered only when the dialer layout fix is off, so these hooks never register
			// together with the relayout hooks above. contacts_allow_change_orientation holds
			// whatever init stored before this call, and false if init has not assigned it.
			if (contacts_allow_change_orientation && !contacts_fix_dialer_layout ) {
				resparam.res.hookLayout(pkg, "layout", "la_dialpad_bottom_bar", new XC_LayoutInflated() {
					@Override
					public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
						Context context = liparam.view.getContext();
						// Only landscape changes the bottom bar here; portrait inflations are left
						// as the app built them.
						if (context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
							int id_dial_button = liparam.res.getIdentifier("dial_button", "id", pkg);
							int id_dial_button_card1 = liparam.res.getIdentifier("dial_button_card1", "id", pkg);
							int id_dial_button_card2 = liparam.res.getIdentifier("dial_button_card2", "id", pkg);

							FrameLayout dial_button = (FrameLayout) liparam.view.findViewById(id_dial_button);
							FrameLayout dial_button_card1 = (FrameLayout) liparam.view.findViewById(id_dial_button_card1);
							FrameLayout dial_button_card2 = (FrameLayout) liparam.view.findViewById(id_dial_button_card2);
							dial_button.getLayoutParams().height = 120;
							dial_button_card1.getLayoutParams().height = 120;
							dial_button_card2.getLayoutParams().height = 120;

							ImageButton ib = (ImageButton) liparam.view.findViewById(id_keyboard_button);
							if (ib != null)
								ib.setVisibility(View.INVISIBLE);
						}
					}
				});

				// In landscape, letters shrink to 9 dip and numbers to 29.7 dip on each key layout
				// that shares this callback.
				final XC_LayoutInflated dialpad_key_layout_callback = new XC_LayoutInflated() {
					@Override
					public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
						int orientation = liparam.view.getContext().getResources().getConfiguration().orientation;
						if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							TextView tv = (TextView) liparam.view.findViewById(id_dialpad_key_letters);
							if (tv != null)
								tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.0f);

							tv = (TextView) liparam.view.findViewById(id_dialpad_key_number);
							if (tv != null)
								tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 29.7f);
						}
					}
				};

				resparam.res.hookLayout(pkg, "layout", "la_dialpad_key", dialpad_key_layout_callback);

				// Key one has no letters line, so only its number is resized, and this callback
				// does so in either orientation.
				resparam.res.hookLayout(pkg, "layout", "la_dialpad_key_one", new XC_LayoutInflated() {
					@Override
					public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
						TextView tv = (TextView) liparam.view.findViewById(id_dialpad_key_number);
						if (tv != null)
							tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 29.7f);
					}
				});
				resparam.res.hookLayout(pkg, "layout", "la_dialpad_key_pound", dialpad_key_layout_callback);
				resparam.res.hookLayout(pkg, "layout", "la_dialpad_key_star", dialpad_key_layout_callback);
				resparam.res.hookLayout(pkg, "layout", "la_dialpad_key_zero", dialpad_key_layout_callback);
			}

			// In allowed landscape, the digits container is set to 108 px high, and the digits
			// field gets a 9 px top margin and a -9 px bottom margin.
			resparam.res.hookLayout(pkg, "layout", "la_dialpad_edit_view", new XC_LayoutInflated() {
				@Override
				public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
					Context context = liparam.view.getContext();
					int orientation = context.getResources().getConfiguration().orientation;
					if (contacts_allow_change_orientation && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {

						int id_digits_container = liparam.res.getIdentifier("digits_container", "id", pkg);
						int id_digits = liparam.res.getIdentifier("digits", "id", pkg);

						LinearLayout digits_container = (LinearLayout) liparam.view.findViewById(id_digits_container);
						if (digits_container != null)
							digits_container.getLayoutParams().height = 108;

						EditText digits = (EditText) liparam.view.findViewById(id_digits);
						if (digits != null) {
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) digits.getLayoutParams();
							lp.topMargin = 9;
							lp.bottomMargin = -9;
						}
					}
				}
			});

			// The name editor's expansion arrow is centered at the module's size and its image
			// replaced by arrow_down. The right padding on its FrameLayout parent keeps the arrow
			// off the edge.
			resparam.res.hookLayout(pkg, "layout", "la_editor_structured_name_view", new XC_LayoutInflated() {
				@Override
				public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
					ImageView iv = (ImageView)liparam.view.findViewById(id_expansion_view);
					if (iv != null) {
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)iv.getLayoutParams();
						lp.gravity = Gravity.CENTER;
						lp.width = liparam.res.getDimensionPixelSize(id_expansion_view_size);
						lp.height = liparam.res.getDimensionPixelSize(id_expansion_view_size);
						iv.setLayoutParams(lp);
						iv.setImageResource(id_arrow_down);
						FrameLayout fl = (FrameLayout)iv.getParent();
						fl.setPadding(0, 0, liparam.res.getDimensionPixelSize(id_expansion_view_margin_right), 0);
					}
				}
			});

			// Field type labels are left-aligned and vertically centered instead of keeping the
			// layout's gravity.
			resparam.res.hookLayout(pkg, "layout", "la_editor_field_type", new XC_LayoutInflated() {
				@Override
				public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
					TextView tv = (TextView)liparam.view.findViewById(id_field_type_view);
					if (tv != null) {
						tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
					}
				}
			});

			// Puts the theme's listDivider drawable between the editor rows, but not before the
			// first or after the last.
			resparam.res.hookLayout(pkg, "layout", "la_editor_field_list_view", new XC_LayoutInflated() {
				@Override
				public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
					LinearLayout ll = (LinearLayout)liparam.view.findViewById(id_editors);
					if (ll != null) {
						Context context = ll.getContext();
						int[] attrs = new int[] { android.R.attr.listDivider };
						// The TypedArray is recycled right after the drawable is read, and the
						// drawable stays usable after recycle.
						TypedArray ta = context.obtainStyledAttributes(attrs);
						Drawable divider = ta.getDrawable(0);
						ta.recycle();
						ll.setDividerDrawable(divider);
						ll.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
					}
				}
			});

			if (IsRuLocale) {
				if (prefs.getBoolean("pref_cat_contacts_russian_quick_navigation_bar", false)) {
				}
			}

			// Both features hook the same call-log item layout, so one callback is registered and
			// it checks each flag.
			final boolean calllog_multiline = prefs.getBoolean("pref_cat_contacts_callog_multiline", false);
			final boolean swipe_list_item = prefs.getBoolean("pref_cat_contacts_make_swipe_list_item", false);

			if (calllog_multiline || swipe_list_item) {
				resparam.res.hookLayout(pkg, "layout", "la_calllog_list_item", new XC_LayoutInflated() {
					@Override
					public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
						if (calllog_multiline) {
							// Call names may wrap to two lines at 90% spacing, and longer text
							// ends with an ellipsis.
							TextView tv = (TextView) liparam.view.findViewById(id_call_name);
							if (tv != null) {
								tv.setSingleLine(false);
								tv.setMaxLines(2);
								tv.setLineSpacing(0f, 0.9f);
								tv.setEllipsize(TextUtils.TruncateAt.END);
							}
						}
						if (swipe_list_item) {
							// The missed-call-times text and its parent become full width with
							// right-aligned text, because with swipe rows this field shows the
							// duration set by the bindCallTimes replacement.
							TextView tv = (TextView)liparam.view.findViewById(id_missed_call_times);
							if (tv != null) {
								LinearLayout ll = (LinearLayout) tv.getParent();
								LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)ll.getLayoutParams();
								llp.width = LayoutParams.MATCH_PARENT;
								ll.setLayoutParams(llp);
								LinearLayout.LayoutParams llp1 = (LinearLayout.LayoutParams)tv.getLayoutParams();
								llp1.width = LayoutParams.MATCH_PARENT;
								tv.setLayoutParams(llp1);
								tv.setGravity(Gravity.RIGHT);
							}
						}
					}
				});
				// Match-list names get the same two-line treatment. This hook is registered
				// whenever either flag is on, including swipe rows alone.
				resparam.res.hookLayout(pkg, "layout", "la_callmatch_list_item", new XC_LayoutInflated() {
					@Override
					public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
						TextView tv = (TextView) liparam.view.findViewById(id_list_item_name);
						if (tv != null) {
							tv.setSingleLine(false);
							tv.setMaxLines(2);
							tv.setLineSpacing(0f, 0.9f);
							tv.setEllipsize(TextUtils.TruncateAt.END);
						}
					}
				});
			}

			if (prefs.getBoolean("pref_cat_contacts_show_operator_logo_in_dial_key", false)) {
				// The preference values are full drawable names. The default "0" matches no
				// drawable, so both pinned ids stay 0 and carrier names decide.
				final String operator1_logo_name = prefs.getString("pref_cat_contacts_dial_key1_operator_logo", "0");
				final String operator2_logo_name = prefs.getString("pref_cat_contacts_dial_key2_operator_logo", "0");
				id_dial_key1_operator_logo = 0;
				id_dial_key2_operator_logo = 0;
				// Walks the module's R.drawable fields by reflection. A field whose value cannot
				// be read is skipped.
				drawable:for (Field field : R.drawable.class.getDeclaredFields()){
					int drawableId;
					String drawableName;
					try {
						drawableId = field.getInt(R.drawable.class);
						drawableName = field.getName();
					} catch (Exception e) {
						continue drawable;
					}
					// Each operator_logo_ drawable is added to the app and stored under the name
					// after the prefix; for example, operator_logo_example_tel is stored under
					// example_tel.
					if (drawableName.startsWith("operator_logo_")) {
						int id = resparam.res.addResource(modRes, drawableId);
						if (drawableName.equals(operator1_logo_name))
							id_dial_key1_operator_logo = id;
						if (drawableName.equals(operator2_logo_name))
							id_dial_key2_operator_logo = id;
						String OperatorName = drawableName.substring("operator_logo_".length());
						OperatorsLogos.put(OperatorName, id);
					}
				}
				// Alias keys reuse a logo already stored, so several normalized carrier names show
				// the same drawable.
				int id = OperatorsLogos.get("mts");
				OperatorsLogos.put("mts_rus", id);
				OperatorsLogos.put("mts_ru", id);
				OperatorsLogos.put("mts_by", id);
				OperatorsLogos.put("jeans", id);

				id = OperatorsLogos.get("life");
				OperatorsLogos.put("life:)", id);
				OperatorsLogos.put("life:)_by", id);

				id = OperatorsLogos.get("beeline");
				OperatorsLogos.put("beeline_kz", id);

				id = OperatorsLogos.get("kyivstar");
				OperatorsLogos.put("djuice", id);

				id = OperatorsLogos.get("chinaunicom");
				OperatorsLogos.put("chn-unicom", id);

				id = OperatorsLogos.get("chinatelecom");
				OperatorsLogos.put("中国电信", id);

				id = OperatorsLogos.get("chinamobile");
				OperatorsLogos.put("cmcc", id);

				// A further callback on the dial pad bottom bar that tints the dial buttons and
				// swaps in operator logos each time the bar inflates.
				resparam.res.hookLayout(pkg, "layout", "la_dialpad_bottom_bar", new XC_LayoutInflated() {
					@Override
					public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
						String carrierName1 = "";
						String carrierName2 = "";
						Context mContext = liparam.view.getContext();
		                TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		                // Carrier names are read only when at least one SIM has no pinned logo.
		                // Each name is lower-cased with spaces and dots turned into underscores;
		                // for example, "Example Tel." becomes "example_tel_".
		                if  ((id_dial_key1_operator_logo == 0) || (id_dial_key2_operator_logo == 0)) {
			                int[] subId = Utils.SubscriptionManager_getSubId(0);

			                if (subId != null)
			                	carrierName1 = Utils.getNetworkOperatorName(manager, subId[0]).toLowerCase().replace(' ', '_').replace('.', '_');
			                subId = Utils.SubscriptionManager_getSubId(1);
			                if (subId != null)
			                	carrierName2 = Utils.getNetworkOperatorName(manager, subId[0]).toLowerCase().replace(' ', '_').replace('.', '_');
			                // The subscription ids are fetched again only to write them to the
			                // log.
			                subId = Utils.SubscriptionManager_getSubId(0);
			                XposedBridge.log("0 subId: " + Arrays.toString(subId));
			                subId = Utils.SubscriptionManager_getSubId(1);
			                XposedBridge.log("1 subId: " + Arrays.toString(subId));
			                XposedBridge.log("carrierName1 = '" + carrierName1 + "' carrierName2 = '" + carrierName2 + "'");
		                }

		                // The two-SIM layout is used only when both slots report SIM_STATE_READY;
		                // otherwise the single dial button is styled.
		                boolean IsDoubleSim = (TelephonyManager.getDefault().getSimState(0) == TelephonyManager.SIM_STATE_READY)
		                		&& (TelephonyManager.getDefault().getSimState(1) == TelephonyManager.SIM_STATE_READY);
		                if (IsDoubleSim) {
		                	// Each card button is handled in its own try, so a failure on the
		                	// first button still lets the second be processed.
		                	try {
			                	RelativeLayout rlCardActionView = (RelativeLayout)liparam.view.findViewById(id_dial_card1_action_view);
								FrameLayout DialpadKeyButton = (FrameLayout)rlCardActionView.getParent();
				                Drawable dr = DialpadKeyButton.getBackground();
				                // SRC_IN replaces the background's colors with the tint while
				                // keeping its shape and alpha.
				                dr.setColorFilter(dial_key1_color, PorterDuff.Mode.SRC_IN);
				                DialpadKeyButton.setBackground(dr);

				                if (rlCardActionView != null) {
				                	LinearLayout ll = (LinearLayout)rlCardActionView.getChildAt(0);
				                	// Acts only when a carrier name exists or a logo is pinned.
				                	// The pinned id takes priority over the name lookup, and an
				                	// unknown name is logged.
				                	if ((ll != null) && (!TextUtils.isEmpty(carrierName1) || (id_dial_key1_operator_logo > 0))) {
				                		ImageView iv = (ImageView)ll.getChildAt(0);
				                		Integer logoId = (id_dial_key1_operator_logo > 0) ? Integer.valueOf(id_dial_key1_operator_logo) : OperatorsLogos.get(carrierName1);
				                		if (logoId != null) {
				                			int id = logoId;
				                			Drawable d = iv.getDrawable();
				                			// The new logo keeps the old drawable's intrinsic
				                			// size, so it fills the same box as the image it
				                			// replaces.
				                			int width = d.getIntrinsicWidth();
				                			int height = d.getIntrinsicHeight();
				                			iv.setImageResource(id);
				                			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)iv.getLayoutParams();
				                			lp.width = width;
				                			lp.height = height;
				                			iv.setLayoutParams(lp);
				                		} else {
				                			XposedBridge.log("carrierName '" + carrierName1 + "' not found...");
				                		}
				                	}
				                }
		                	} catch (Throwable t) {
		                		XposedBridge.log(t);
		                	}
		                	try {
			                	RelativeLayout rlCardActionView = (RelativeLayout)liparam.view.findViewById(id_dial_card2_action_view);
								FrameLayout DialpadKeyButton = (FrameLayout)rlCardActionView.getParent();
				                Drawable dr = DialpadKeyButton.getBackground();
				                dr.setColorFilter(dial_key2_color, PorterDuff.Mode.SRC_IN);
				                DialpadKeyButton.setBackground(dr);

				                if (rlCardActionView != null) {
				                	LinearLayout ll = (LinearLayout)rlCardActionView.getChildAt(0);
				                	if ((ll != null) && (!TextUtils.isEmpty(carrierName2) || (id_dial_key2_operator_logo > 0))) {
				                		ImageView iv = (ImageView)ll.getChildAt(0);
				                		Integer logoId = (id_dial_key2_operator_logo > 0) ? Integer.valueOf(id_dial_key2_operator_logo) : OperatorsLogos.get(carrierName2);
				                		if (logoId != null) {
				                			int id = logoId;
				                			Drawable d = iv.getDrawable();
				                			int width = d.getIntrinsicWidth();
				                			int height = d.getIntrinsicHeight();
				                			iv.setImageResource(id);
				                			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)iv.getLayoutParams();
				                			lp.width = width;
				                			lp.height = height;
				                			iv.setLayoutParams(lp);
				                		} else {
				                			XposedBridge.log("carrierName '" + carrierName2 + "' not found...");
				                		}
				                	}
				                }
		                	} catch (Throwable t) {
		                		XposedBridge.log(t);
		                	}
		                } else {
		                	try {
			                	RelativeLayout rlCardActionView = (RelativeLayout)liparam.view.findViewById(id_dial_action_view);
								FrameLayout DialpadKeyButton = (FrameLayout)rlCardActionView.getParent();
				                Drawable dr = DialpadKeyButton.getBackground();
				                dr.setColorFilter(dial_key1_color, PorterDuff.Mode.SRC_IN);
				                DialpadKeyButton.setBackground(dr);

		                		// Single SIM: the pinned logo of the first ready slot is used, and
		                		// the name lookup falls back to slot 1's name when slot 0's name
		                		// is empty.
		                		int id_dial_key_operator_logo = 0;
		                		if (TelephonyManager.getDefault().getSimState(0) == TelephonyManager.SIM_STATE_READY)
		                			id_dial_key_operator_logo = id_dial_key1_operator_logo;
		                		else if (TelephonyManager.getDefault().getSimState(1) == TelephonyManager.SIM_STATE_READY)
		                			id_dial_key_operator_logo = id_dial_key2_operator_logo;
		                		String carrierName = TextUtils.isEmpty(carrierName1) ? carrierName2 : carrierName1;

		                		if (rlCardActionView != null) {
				                	ImageView iv = (ImageView)rlCardActionView.getChildAt(0);
				                	Integer logoId = (id_dial_key_operator_logo > 0) ? Integer.valueOf(id_dial_key_operator_logo) : OperatorsLogos.get(carrierName);
				                	if (logoId != null) {
				                		int id = logoId;
				                		Drawable d = iv.getDrawable();
				                		int width = d.getIntrinsicWidth();
				                		int height = d.getIntrinsicHeight();
				                		iv.setImageResource(id);
				                		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
				                		lp.width = width;
				                		lp.height = height;
				                		iv.setLayoutParams(lp);
				                	} else {
				                		XposedBridge.log("carrierName '" + carrierName + "' not found...");
				                	}
		                		}
		                	} catch (Throwable t) {
		                		XposedBridge.log(t);
		                	}
		                }
					}
				});
			}

			int id_photo = 0;
			int id_photo_around = resparam.res.getIdentifier("photo_around", "id", pkg);

			id_photo = resparam.res.getIdentifier("photo", "id", pkg);
			// Quick contact photo mode from a string preference: 0 leaves the photo alone, 1 is
			// medium, 2 is big and 3 is the full-size photo.
			final int photo_size = Integer.valueOf(prefs.getString("pref_cat_quickcontact_foto_size", "0"));

			id_photo_around_max_margin = resparam.res.getIdentifier("photo_around_max_margin", "dimen", pkg);
			id_photo_max_margin = resparam.res.getIdentifier("photo_max_margin", "dimen", pkg);
			// Medium and big modes swap the photo sizes and margins for module values. When the
			// app has the max-margin dimensions, they are replaced with the same top margins.
			if ((photo_size == 1) || (photo_size == 2)) {
				if (photo_size == 1) {
					resparam.res.setReplacement(pkg, "dimen", "photo_around_top_margin", modRes.fwd(R.dimen.medium_photo_around_top_margin));
					resparam.res.setReplacement(pkg, "dimen", "photoview_top_margin", modRes.fwd(R.dimen.medium_photoview_top_margin));
					resparam.res.setReplacement(pkg, "dimen", "quickcontact_photo_around", modRes.fwd(R.dimen.medium_quickcontact_photo_around));
					resparam.res.setReplacement(pkg, "dimen", "quickcontact_photo_size", modRes.fwd(R.dimen.medium_quickcontact_photo_size));
					if (id_photo_max_margin > 0) {
						resparam.res.setReplacement(id_photo_around_max_margin, modRes.fwd(R.dimen.medium_photo_around_top_margin));
						resparam.res.setReplacement(id_photo_max_margin, modRes.fwd(R.dimen.medium_photoview_top_margin));
					}
				} else {
					resparam.res.setReplacement(pkg, "dimen", "photo_around_top_margin", modRes.fwd(R.dimen.big_photo_around_top_margin));
					resparam.res.setReplacement(pkg, "dimen", "photoview_top_margin", modRes.fwd(R.dimen.big_photoview_top_margin));
					resparam.res.setReplacement(pkg, "dimen", "quickcontact_photo_around", modRes.fwd(R.dimen.big_quickcontact_photo_around));
					resparam.res.setReplacement(pkg, "dimen", "quickcontact_photo_size", modRes.fwd(R.dimen.big_quickcontact_photo_size));
					if (id_photo_max_margin > 0) {
						resparam.res.setReplacement(id_photo_around_max_margin, modRes.fwd(R.dimen.big_photo_around_top_margin));
						resparam.res.setReplacement(id_photo_max_margin, modRes.fwd(R.dimen.big_photoview_top_margin));
					}
				}
				final int id_photo_around_ = id_photo_around;
				// In both sizes, the ring around the photo is shrunk to 0 by 0 and hidden.
				resparam.res.hookLayout(pkg, "layout", "la_quickcontact_activity", new XC_LayoutInflated() {
					@Override
					public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
						View photo_around = liparam.view.findViewById(id_photo_around_);
						if (photo_around != null) {
							RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)photo_around.getLayoutParams();
							rlp.width = 0;
							rlp.height = 0;
							photo_around.setLayoutParams(rlp);
							photo_around.setVisibility(View.GONE);
						}
					}
				});
			}

			// Full-photo mode saves the app's own photo size and top margin before any change,
			// then replaces both max margins with 0 dp.
			if (photo_size == 3) {
				quickcontact_photo_size = (int)resparam.res.getDimension(resparam.res.getIdentifier("quickcontact_photo_size", "dimen", pkg));
				photoview_top_margin = (int)resparam.res.getDimension(resparam.res.getIdentifier("photoview_top_margin", "dimen", pkg));
				if (id_photo_max_margin > 0) {
					resparam.res.setReplacement(id_photo_around_max_margin, modRes.fwd(R.dimen.dimen_0dp));
					resparam.res.setReplacement(id_photo_max_margin, modRes.fwd(R.dimen.dimen_0dp));
				}
				final int id_photo_around_ = id_photo_around;
				final int id_photo_ = id_photo;
				// Hides the ring and stretches the photo to fill its parent without margins.
				// onPostExecute later shrinks it back to the saved size when there is no photo.
				resparam.res.hookLayout(pkg, "layout", "la_quickcontact_activity", new XC_LayoutInflated() {
					@Override
					public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
						View photo_around = liparam.view.findViewById(id_photo_around_);
						if (photo_around != null) {
							RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)photo_around.getLayoutParams();
							rlp.width = 0;
							rlp.height = 0;
							photo_around.setLayoutParams(rlp);
							photo_around.setVisibility(View.GONE);
						}
						ImageView photo = (ImageView) liparam.view.findViewById(id_photo_);
						if (photo != null) {
							RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)photo.getLayoutParams();
							rlp.width = LayoutParams.MATCH_PARENT;
							rlp.height = LayoutParams.MATCH_PARENT;
							rlp.topMargin = 0;
							rlp.bottomMargin = 0;
							rlp.leftMargin = 0;
							rlp.rightMargin = 0;
							photo.setLayoutParams(rlp);
						}
					}
				});
			}

			// Quick contact entry text may wrap onto several lines, and longer text ends with an
			// ellipsis.
			if (prefs.getBoolean("pref_cat_quickcontact_multiline_items", false)) {
				resparam.res.getIdentifier("header", "id", pkg);
				resparam.res.getIdentifier("sub_header", "id", pkg);
				final int id_text = resparam.res.getIdentifier("text", "id", pkg);
				resparam.res.hookLayout(pkg, "layout", "la_expanding_entry_card_item", new XC_LayoutInflated() {
					@Override
					public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
						TextView tv = (TextView) liparam.view.findViewById(id_text);
						if (tv != null) {
							tv.setSingleLine(false);
							tv.setLineSpacing(0f, 0.9f);
							tv.setEllipsize(TextUtils.TruncateAt.END);
						}
					}
				});
			}

			// Layout hooks for rotation, registered only if init had already set the orientation
			// preference when this ran.
			if (contacts_allow_change_orientation) {
				resparam.res.hookLayout(pkg, "layout", "la_calllog_fragment", new XC_LayoutInflated() {
					@Override
					public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
						Context context = liparam.view.getContext();
						int orientation = context.getResources().getConfiguration().orientation;
						if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							// In landscape, the fragment becomes two equal columns. The first
							// holds the original list frame and keypad area, and the second holds
							// a new RelativeLayout with the dial pad and its menu.
							LinearLayout mainLayout = (LinearLayout)liparam.view;
							mainLayout.setOrientation(LinearLayout.HORIZONTAL);
							LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
							LinearLayout column1 = new LinearLayout(context);
							column1.setOrientation(LinearLayout.VERTICAL);
							column1.setLayoutParams(llp);
							LinearLayout column2 = new LinearLayout(context);
							column2.setOrientation(LinearLayout.VERTICAL);
							column2.setLayoutParams(llp);
							// Depends on child order: child 0 is the list FrameLayout, and child 1
							// is the RelativeLayout whose children 2 and 3 are the dial pad and
							// its menu.
							FrameLayout fl = (FrameLayout)mainLayout.getChildAt(0);
							RelativeLayout rl = (RelativeLayout)mainLayout.getChildAt(1);
							LinearLayout dialpad = (LinearLayout)rl.getChildAt(2);
							LinearLayout dialpadMenu = (LinearLayout)rl.getChildAt(3);
							RelativeLayout new_rl = new RelativeLayout(context);
							new_rl.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
							// Each view leaves its old parent before it is added again, because
							// addView throws IllegalStateException for a view that still has a
							// parent.
							mainLayout.removeView(fl);
							mainLayout.removeView(rl);
							rl.removeView(dialpad);
							rl.removeView(dialpadMenu);
							mainLayout.addView(column1);
							mainLayout.addView(column2);
							column1.addView(fl);
							column1.addView(rl);
							// The two children left in the relative layout get zero bottom
							// margins.
							View v = rl.getChildAt(0);
							RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)v.getLayoutParams();
				            rlp.bottomMargin = 0;
				            v.setLayoutParams(rlp);
							v = rl.getChildAt(1);
							RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams)v.getLayoutParams();
				            rlp1.bottomMargin = 0;
				            v.setLayoutParams(rlp1);
				            column2.addView(new_rl);
							new_rl.addView(dialpad);
							new_rl.addView(dialpadMenu);
							LinearLayout dialpadView = (LinearLayout)dialpad.getChildAt(0);
							// Keys two to nine get 80% of their height, so 150 px becomes 120 px;
							// keys one, zero, star and pound keep theirs. A failure is logged and
							// stops the loop.
							int[] ButtonIds = { id_key_two, id_key_three, id_key_four, id_key_five, id_key_six, id_key_seven, id_key_eight, id_key_nine  };
							float scaleFactor = 0.8f;
							FrameLayout dialpadKeyButton;
							LinearLayout.LayoutParams lp;
							try {
								for (int i = 0; i < ButtonIds.length; i++) {
									dialpadKeyButton = (FrameLayout)dialpadView.findViewById(ButtonIds[i]);
									lp = (LinearLayout.LayoutParams)dialpadKeyButton.getLayoutParams();
									lp.height = (int)(lp.height * scaleFactor);
									dialpadKeyButton.setLayoutParams(lp);
								}
							} catch (Throwable t) {
		                		XposedBridge.log(t);
		                	}
						}
					}
				});

				// In landscape, the list container gets a 90 px top padding. The
				// onConfigurationChanged hook sets the same padding on later rotations.
				resparam.res.hookLayout(pkg, "layout", "la_people_activity", new XC_LayoutInflated() {
					@Override
					public void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable {
						Context context = liparam.view.getContext();
						if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							FrameLayout list_container = (FrameLayout)liparam.view.findViewById(id_list_container);
							list_container.setPadding(0, 90, 0, 0);
						}
					}
				});
			}
		} catch (Throwable t) {
			XposedBridge.log(t);
		}

	}

	private static int id_list_container;

	/**
	 * Runs when the app's classes load: it reads preferences and installs method hooks. Unlike
	 * initResources it has no outer try, so a class or method that cannot be found throws out of
	 * init and skips every hook after it.
	 */
	public static void init(final XSharedPreferences prefs, XC_LoadPackage.LoadPackageParam lpparam) {
		XposedBridge.log("XNubiaUI: ModContacts->init()");
		// Layout callbacks registered in initResources also read this field, so they see whatever
		// value is stored here when they run.
		contacts_allow_change_orientation = prefs.getBoolean("pref_cat_contacts_allow_change_orientation", false);
		final int photo_size = Integer.valueOf(prefs.getString("pref_cat_quickcontact_foto_size", "0"));

		TelephonyUtils = XposedHelpers.findClass("com.android.contacts.util.TelephonyUtils", lpparam.classLoader);

		// Full-photo mode: the circle crop is skipped, and the layout is chosen after each photo
		// load.
		if (photo_size == 3) {
			full_photo_top_crop = prefs.getBoolean("pref_cat_quickcontact_full_foto_top_crop", false);
			Class<?> QuickContactPhotoManager_BackgroundBitmapTask = XposedHelpers.findClass("com.android.contacts.quickcontact.QuickContactPhotoManager$BackgroundBitmapTask", lpparam.classLoader);
			try {
				XposedHelpers.findAndHookMethod(QuickContactPhotoManager_BackgroundBitmapTask, "getCircleBitmap", Bitmap.class, new XC_MethodReplacement() {
					@Override
					protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
						return param.args[0]; // return original full picture
	            	}
				});

				// After each photo load, a cancelled task or a contact with no photo URI restores
				// the saved size, top margin and center crop. A loaded photo zeroes the max
				// margins and may be top-cropped.
				XposedHelpers.findAndHookMethod(QuickContactPhotoManager_BackgroundBitmapTask, "onPostExecute", "com.android.contacts.quickcontact.QuickContactPhotoManager$BitmapHolder", new XC_MethodHook() {
					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						try {
							// this$0 is the outer QuickContactPhotoManager instance of this inner
							// task, holding the photo URI, view and context.
							Object QuickContactPhotoManager = XposedHelpers.getObjectField(param.thisObject, "this$0");
							Uri mPhotoUri = (Uri)XposedHelpers.getObjectField(QuickContactPhotoManager, "mPhotoUri");
							boolean isCancelled = (Boolean)XposedHelpers.callMethod(param.thisObject, "isCancelled");
							ImageView mPhotoView = (ImageView)XposedHelpers.getObjectField(QuickContactPhotoManager, "mPhotoView");
							Context mContext = (Context) XposedHelpers.getObjectField(QuickContactPhotoManager, "mContext");
							XResources res = (XResources)mContext.getResources();

							if ((isCancelled) || (mPhotoUri == null)) {
								if (id_photo_max_margin > 0) {
									res.setReplacement(id_photo_around_max_margin, null);
									res.setReplacement(id_photo_max_margin, null);
								}

								RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mPhotoView.getLayoutParams();
                        	    rlp.width = quickcontact_photo_size;
                        	    rlp.height = quickcontact_photo_size;
                        	    rlp.topMargin = photoview_top_margin;
                        	    mPhotoView.setLayoutParams(rlp);
                        	    mPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							} else {
								if (id_photo_max_margin > 0) {
									res.setReplacement(id_photo_around_max_margin, modRes.fwd(R.dimen.dimen_0dp));
									res.setReplacement(id_photo_max_margin, modRes.fwd(R.dimen.dimen_0dp));
								}
								if (full_photo_top_crop) {
									setImageViewTopCrop(mPhotoView);
								}

							}
						} catch (Throwable t) {
							XposedBridge.log(t);
						}
					}
				});
			} catch (Throwable t) {
				XposedBridge.log(t);
			}
		}

		// Both swipe flags are read here, and the getView, touch and click hooks below test them.
		SwipeListItems = prefs.getBoolean("pref_cat_contacts_make_swipe_list_item", false);
		CallBySwipe = prefs.getBoolean("pref_cat_contacts_call_by_swipe", false);
        // When calling by swipe, taps start blocked until a left menu opens.
        if (CallBySwipe)
        	CallBySwipe_allow_click = false;
        else
        	CallBySwipe_allow_click = true;
		
		if (Locale.getDefault().getLanguage().equals("ru"))
			IsRuLocale = true;
		else
			IsRuLocale = false;
		// After DialpadView inflates, keys two to nine get two-line labels, with Latin letters
		// over Cyrillic. The Cyrillic groups are the same as in the Char2Number table below.
		if (IsRuLocale) {
			if (prefs.getBoolean("pref_cat_contacts_fix_dialer_layout", false)) {
				XposedHelpers.findAndHookMethod("com.android.contacts.dialpad.DialpadView", lpparam.classLoader, "onFinishInflate", new XC_MethodHook() {
					@Override
					protected void afterHookedMethod(MethodHookParam param) throws Throwable {
						int[] ButtonIds = { id_key_two, id_key_three, id_key_four, id_key_five, id_key_six, id_key_seven, id_key_eight, id_key_nine  };
						String[] letters = { "abc\nАБВГ", "def\nДЕЖЗ", "ghi\nИЙКЛ", "jkl\nМНОП", "mno\nРСТУ", "pqrs\nФХЦЧ", "tuv\nШЩЪЫ", "wxyz\nЬЭЮЯ" };
						try {
							for (int i = 0; i < ButtonIds.length; i++) {
								FrameLayout dialpadKeyButton = (FrameLayout)((LinearLayout)param.thisObject).findViewById(ButtonIds[i]);
								TextView key_letters = (TextView)dialpadKeyButton.findViewById(id_dialpad_key_letters);
								key_letters.setText(letters[i]);
							}
						} catch (Throwable t) {
	                		XposedBridge.log(t);
	                	}
					}
				});
			}
		}

		// getAllClasses is rebuilt from getClassNames, leaving out any name that contains the
		// filtered substring; a name that fails to load is skipped.
		if (prefs.getBoolean("pref_cat_contacts_hide_yellowpage", false)) {
			Class<?> ClassFinder = XposedHelpers.findClass("com.android.contacts.plugincommon.ClassFinder", lpparam.classLoader);

			XposedHelpers.findAndHookMethod(ClassFinder, "getAllClasses", String.class,	new XC_MethodReplacement(){

				@SuppressWarnings("unchecked")
				@Override
				protected Object replaceHookedMethod( final MethodHookParam param ) throws Throwable{

					Method m = XposedHelpers.findMethodExact(ClassFinder, "getClassNames", new Class[]{String.class});
					List<String> class_names = (List<String>)m.invoke(param.thisObject, param.args);

					List<Class<?>> classes = new ArrayList<Class<?>>();

					for (String className : class_names)
						try {
							if (!className.contains("yulore"))
								classes.add(XposedHelpers.findClass(className, lpparam.classLoader));
						} catch (Exception e) {}

					return classes;
				}

			});

			// After the action bar view is prepared, the pager tabs are resized to fixed equal
			// widths.
			Class<?> ActionBarAdapter = XposedHelpers.findClass("com.android.contacts.mainlist.ActionBarAdapter", lpparam.classLoader);
			XposedHelpers.findAndHookMethod(ActionBarAdapter, "prepareActionbarView", new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					WindowManager mWm = (WindowManager)((Context) XposedHelpers.getObjectField(param.thisObject, "mContext")).getSystemService(Context.WINDOW_SERVICE);
					HorizontalScrollView mPagerTab = (HorizontalScrollView) XposedHelpers.getObjectField(param.thisObject, "mPagerTab");
					LinearLayout mTabStrip = (LinearLayout) mPagerTab.getChildAt(0);
					int child_count = mTabStrip.getChildCount();

					// Each tab gets a third of the display's shorter side, so 1080 by 1920 gives
					// 360 px; the width is the same in either orientation.
					int tabsPerScreen = 3;
					int Width = mWm.getDefaultDisplay().getWidth();
					int Height = mWm.getDefaultDisplay().getHeight();
					int mSingleWidth;
					if (Width < Height)
						mSingleWidth = Width;
					else
						mSingleWidth = Height;
					mSingleWidth /= tabsPerScreen;

					for (int i = 0; i < child_count; i++) {
						mTabStrip.updateViewLayout(mTabStrip.getChildAt(i), new LinearLayout.LayoutParams(mSingleWidth, LayoutParams.MATCH_PARENT));
					}
				}
			});
		}

		// Calls the fragment's own loadPreferences right after each onCreate returns.
		Class<?> ContactEntryListFragment = XposedHelpers.findClass("com.android.contacts.common.ContactEntryListFragment", lpparam.classLoader);
		XposedHelpers.findAndHookMethod(ContactEntryListFragment, "onCreate", Bundle.class, new XC_MethodHook() {
			@Override
			protected void afterHookedMethod(MethodHookParam param) throws Throwable {
				Method m = XposedHelpers.findMethodExact(ContactEntryListFragment, "loadPreferences");
				m.invoke(param.thisObject);
			}
		});

		// After the raw contact editor inflates, the name editor's expansion container gets a
		// click wrapper and is made visible.
		Class<?> RawContactEditorView = XposedHelpers.findClass("com.android.contacts.editor.RawContactEditorView", lpparam.classLoader);
		XposedHelpers.findAndHookMethod(RawContactEditorView, "onFinishInflate", new XC_MethodHook() {
			@Override
			protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
			}

			@Override
			protected void afterHookedMethod(MethodHookParam param) throws Throwable {
				LinearLayout ll = (LinearLayout)XposedHelpers.getObjectField(param.thisObject, "mNameEditorView");
				View mExpansionViewContainer = ll.findViewById(id_expansion_view_container);
		        ImageView mExpansionView = (ImageView) ll.findViewById(id_expansion_view);
		        try {
		            // Keep the original click listener so the wrapper below can delegate to it
		            Field listenerInfoField = Class.forName("android.view.View").getDeclaredField("mListenerInfo");
		            if (listenerInfoField != null) {
		                listenerInfoField.setAccessible(true);
		            }
		            // mListenerInfo holds a view's listeners. Its mOnClickListener is the listener
		            // the app set on the container.
		            Object myLiObject = listenerInfoField.get(mExpansionViewContainer);
		            Field listenerField = Class.forName("android.view.View$ListenerInfo").getDeclaredField("mOnClickListener");
		            if (listenerField != null && myLiObject != null){
		                OrigOnClickListener = (View.OnClickListener) listenerField.get(myLiObject);
		            }
		            final View.OnClickListener origOnClickListener = OrigOnClickListener;
		            // Each click toggles the selected state and mirrors the container vertically,
		            // then passes the click on. The first click selects it and sets scaleY to -1,
		            // and the next click restores 1.0.
		            mExpansionViewContainer.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clickedView) {
							boolean isSelected = clickedView.isSelected();
	                        clickedView.setSelected(!isSelected);
	                        clickedView.setScaleY(isSelected ? 1.0f : -1.0f);
	                        origOnClickListener.onClick(clickedView);
						}
					});
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
				// The container is made visible, and the arrow view starts unselected.
				mExpansionViewContainer.setVisibility(View.VISIBLE);
		        mExpansionView.setSelected(false);
			}
		});

		// The static column arrays are changed in place, so every later query built from them
		// reads display_name_alt as the first column.
		if (IsRuLocale) {
			Class<?> ShortcutIntentBuilder = XposedHelpers.findClass("com.android.contacts.common.ShortcutIntentBuilder", lpparam.classLoader);
			String[] CONTACT_COLUMNS = (String[])XposedHelpers.getStaticObjectField(ShortcutIntentBuilder, "CONTACT_COLUMNS");
			String[] PHONE_COLUMNS = (String[])XposedHelpers.getStaticObjectField(ShortcutIntentBuilder, "PHONE_COLUMNS");
			CONTACT_COLUMNS[0] = "display_name_alt";
			PHONE_COLUMNS[0] = "display_name_alt";
			// Setting the result in the before hook skips generatePhoneNumberIcon, so the bitmap
			// passed in is returned unchanged.
			XposedHelpers.findAndHookMethod(ShortcutIntentBuilder, "generatePhoneNumberIcon", Bitmap.class, int.class, String.class, int.class, new XC_MethodHook() {
				@Override
	            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					param.setResult(param.args[0]);
	            }
			});
		}


		if (IsRuLocale && prefs.getBoolean("pref_cat_contacts_fix_rus_t9", false)) {
			Class<?> ContactsSectionIndexer = XposedHelpers.findClass("com.android.contacts.common.ContactsSectionIndexer", lpparam.classLoader);

			// Rebuilds the section index with Cyrillic sections first, then Latin, then '#'. Sort
			// keys "Анна", "alex", "Борис" and "123" give sections А, Б, A and # with one entry
			// each, and an empty list gives no sections and returns null.
			XposedHelpers.findAndHookMethod(ContactsSectionIndexer, "buildFromSortKeys", ArrayList.class, new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {

					// getSection is invoked on the same object. Its replacement below maps every
					// key to a character in IndexStr, so lastIndexOf finds a slot for it.
					final Method getSection = XposedHelpers.findMethodExact(ContactsSectionIndexer, "getSection", String.class);
					final Constructor<?> indexerConstructor = XposedHelpers.findConstructorExact(ContactsSectionIndexer, String[].class, int[].class);
					@SuppressWarnings("unchecked")
					ArrayList sortKeyList = (ArrayList)param.args[0];
					String IndexStr = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯABCDEFGHIJKLMNOPQRSTUVWXYZ#";
	                int[] counts = new int[IndexStr.length()];
	                for (int i = 0; i < sortKeyList.size(); i++) {
	                	Object entry = sortKeyList.get(i);
	                	Class<?> cl = entry.getClass();
	                	Field f;
	                	String sortKey;
	                	// sortKey is read from each entry's public field; getField finds public
	                	// fields only.
	                	f = cl.getField("sortKey");
						f.setAccessible(true);
						sortKey = (String)f.get(entry);
						char c = (char)getSection.invoke(param.thisObject, sortKey);
						int j = IndexStr.lastIndexOf(c);
	                	counts[j]++;
	                }

	                int sectionCount = 0;
	                for (int j = 0; j < counts.length; j++) {
	                    if (counts[j] != 0) {
	                        sectionCount++;
	                    }
	                }

	                Object contactsSectionIndexer = null;
	                if (sectionCount > 0) {
	                    String[] sections = new String[sectionCount];
	                    int[] sectionCounts = new int[sectionCount];
	                    int sectionIndex = 0;
	                    // Walks IndexStr in order, so the sections follow that order and not the
	                    // order of the sort keys.
	                    for (int k = 0; k < IndexStr.length(); k++) {
	                        if (counts[k] != 0) {
	                            sections[sectionIndex] = IndexStr.substring(k, k + 1);
	                            sectionCounts[sectionIndex] = counts[k];
	                            sectionIndex++;
	                        }
	                    }
	                    contactsSectionIndexer = indexerConstructor.newInstance(sections, sectionCounts);
	                }
					return contactsSectionIndexer;
				}
			});

			// Uses the upper-cased first character when it is a Latin or Cyrillic capital, so
			// "ёлка" gives Ё. A digit, a symbol or an empty key gives '#'.
			XposedHelpers.findAndHookMethod(ContactsSectionIndexer, "getSection", String.class, new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					String sectionKey = (String)param.args[0];
					char ret = '#';
					if (!TextUtils.isEmpty(sectionKey)) {
						char c = sectionKey.toUpperCase().charAt(0);
						if (((c >= 'A') && (c <= 'Z')) || ((c >= 'А') && (c <= 'Я')) || (c == 'Ё'))
							ret = c;
	                }
					return ret;
	            }
			});

			// Accepts both cases of the Latin letters, the Cyrillic а to я range and ё/Ё; any
			// other character is not alphabetic.
			XposedHelpers.findAndHookMethod(ContactsSectionIndexer, "isAlpha", char.class, new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					char c = (char)param.args[0];
					return (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= 'а') && (c <= 'я'))
			                || ((c >= 'А') && (c <= 'Я')) || (c == 'ё') || (c == 'Ё')) ? true : false;
	            }
			});

			try {
				// Phone keypad digit for each Latin and Cyrillic letter
				Char2Number.put('A', '2');
				Char2Number.put('B', '2');
				Char2Number.put('C', '2');
				Char2Number.put('D', '3');
				Char2Number.put('E', '3');
				Char2Number.put('F', '3');
				Char2Number.put('G', '4');
				Char2Number.put('H', '4');
				Char2Number.put('I', '4');
				Char2Number.put('J', '5');
				Char2Number.put('K', '5');
				Char2Number.put('L', '5');
				Char2Number.put('M', '6');
				Char2Number.put('N', '6');
				Char2Number.put('O', '6');
				Char2Number.put('P', '7');
				Char2Number.put('Q', '7');
				Char2Number.put('R', '7');
				Char2Number.put('S', '7');
				Char2Number.put('T', '8');
				Char2Number.put('U', '8');
				Char2Number.put('V', '8');
				Char2Number.put('W', '9');
				Char2Number.put('X', '9');
				Char2Number.put('Y', '9');
				Char2Number.put('Z', '9');
				Char2Number.put('А', '2');
				Char2Number.put('Б', '2');
				Char2Number.put('В', '2');
				Char2Number.put('Г', '2');
				Char2Number.put('Д', '3');
				Char2Number.put('Е', '3');
				Char2Number.put('Ё', '3');
				Char2Number.put('Ж', '3');
				Char2Number.put('З', '3');
				Char2Number.put('И', '4');
				Char2Number.put('Й', '4');
				Char2Number.put('К', '4');
				Char2Number.put('Л', '4');
				Char2Number.put('М', '5');
				Char2Number.put('Н', '5');
				Char2Number.put('О', '5');
				Char2Number.put('П', '5');
				Char2Number.put('Р', '6');
				Char2Number.put('С', '6');
				Char2Number.put('Т', '6');
				Char2Number.put('У', '6');
				Char2Number.put('Ф', '7');
				Char2Number.put('Х', '7');
				Char2Number.put('Ц', '7');
				Char2Number.put('Ч', '7');
				Char2Number.put('Ш', '8');
				Char2Number.put('Щ', '8');
				Char2Number.put('Ъ', '8');
				Char2Number.put('Ы', '8');
				Char2Number.put('Ь', '9');
				Char2Number.put('Э', '9');
				Char2Number.put('Ю', '9');
				Char2Number.put('Я', '9');

				// Only getEngNameMatch is replaced. firstLetterMatch and sequenceMatching stay the
				// app's own and are called with the digit string built here. Any failure in this
				// block, such as a missing method, is swallowed and leaves the hook out.
				Class<?> SortCursor = XposedHelpers.findClass("com.android.contacts.calllog.SortCursor", lpparam.classLoader);
				final Method firstLetterMatch = XposedHelpers.findMethodExact(SortCursor, "firstLetterMatch", String.class, String.class, String.class, boolean.class);
				final Method sequenceMatching = XposedHelpers.findMethodExact(SortCursor, "sequenceMatching", String.class, String.class, String.class, String.class, boolean.class);
				// Matches typed digits against a contact name through the keypad layout: the name
				// becomes digits, and the input becomes a pattern that allows spaces between
				// digits.
				XposedHelpers.findAndHookMethod(SortCursor, "getEngNameMatch", String.class, String.class, String.class, new XC_MethodReplacement() {
					@Override
					protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {

						String firstArg = (String)param.args[0];
						String input = (String)param.args[1];
						String name = (String)param.args[2];
						int nameLength = 0;
						if (firstArg != null) {
							nameLength = name.length();
						}

						int inputLength = 0;
						if (input != null) {
							inputLength = input.length();
						}

						String result = null;
						if (nameLength > 0 && inputLength > 0) {

							// Each letter becomes its keypad digit and any other character a
							// space, so "Анна Ли" becomes "2552 44".
							String upper_name = name.toUpperCase();
							StringBuilder msb = new StringBuilder();
							for (int i = 0; i < nameLength; i++) {
								Character c = upper_name.charAt(i);
								Character digit = Char2Number.get(c);
								if (digit != null)
									msb.append(digit);
								else
									msb.append(' ');
							}

							String nameDigits = msb.toString();
							String[] split = nameDigits.split(":");

							if (split == null) {
								result = null;
							} else {
								// Each input character is followed by \s*, with * and + escaped,
								// and the final three-character \s* is cut, so input "25" gives
								// 2\s*5.
								StringBuilder sb = new StringBuilder(2 * 64);
								for (int i = 0; i < inputLength; i++) {
									char ch = input.charAt(i);
									if ('*' == ch || '+' == ch) {
										sb.append("\\");
									}
									sb.append(input.charAt(i));
									sb.append("\\s*");
								}
								int patternLength = sb.length();
								sb.delete(patternLength - 3, patternLength);
								StringBuilder sb2 = new StringBuilder(64);
								result = null;
								// Tries each non-empty part with firstLetterMatch first and
								// sequenceMatching second, and returns the first non-null result.
								// The last argument tells whether there was more than one part.
								for (int splitCount = split.length, j = 0; j < splitCount; j++) {
									if (!TextUtils.isEmpty(split[j])) {
										sb2.delete(0, sb2.length());
										sb2.append(split[j]);
										result =  (String)firstLetterMatch.invoke(param.thisObject, sb2.toString(), input, name, splitCount > 1);
										if (result == null) {
											result = (String)sequenceMatching.invoke(param.thisObject, sb2.toString(), sb.toString(), input, name, splitCount > 1);
										}
										if (result != null) {
											return result;
										}
									}
								}
								return result;
							}
						}
						return result;
					}

				});
			}catch (Throwable t) {}

			// Skips cancelDisplayTask entirely when the image loader's engine field is still null.
			Class<?> ImageLoader = XposedHelpers.findClass("com.nostra13.universalimageloader.core.ImageLoader", lpparam.classLoader);
			Class<?> ImageAware = XposedHelpers.findClass("com.nostra13.universalimageloader.core.imageaware.ImageAware", lpparam.classLoader);
			XposedHelpers.findAndHookMethod(ImageLoader, "cancelDisplayTask", ImageAware, new XC_MethodHook() {
				@Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					Object engine = XposedHelpers.getObjectField(param.thisObject, "engine");
					XposedBridge.log("XNubiaUI: -> ModContacts->cancelDisplayTask() engine = " + engine);
					if (engine == null)
						param.setResult(null);
                }
            });

			Class<?> DefaultContactListAdapter = XposedHelpers.findClass("com.android.contacts.common.DefaultContactListAdapter", lpparam.classLoader);
			Class<?> ContactListAdapter = XposedHelpers.findClass("com.android.contacts.common.ContactListAdapter", lpparam.classLoader);
			Class<?> ContactListItemView = XposedHelpers.findClass("com.android.contacts.common.ContactListItemView", lpparam.classLoader);

			final Method bindPhoto = XposedHelpers.findMethodExact(ContactListAdapter, "bindPhoto", ContactListItemView, int.class, Cursor.class);

			// Before the app's processBindPhoto runs, bindPhoto is called with the arguments
			// reordered to view, position and cursor. The original method still runs afterwards.
			XposedHelpers.findAndHookMethod(DefaultContactListAdapter, "processBindPhoto", int.class, Cursor.class, ContactListItemView, new XC_MethodHook() {
				@Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					bindPhoto.invoke(param.thisObject, param.args[2], param.args[0], param.args[1]);
                }

				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
				}
            });
		}

		boolean ClearKeypadAfterCall = prefs.getBoolean("pref_cat_contacts_clear_keypad_after_call", false);
		// No popup choice is pending when the classes load.
		SelectedSIM = -1;
		CallLogTapDialSim = Integer.valueOf(prefs.getString("pref_cat_contacts_callog_tap_dial_sim", "0"));
		// Only modes 1 to 3 hook getAccount to choose the slot.
		if ((CallLogTapDialSim == 1) || (CallLogTapDialSim == 2) || (CallLogTapDialSim == 3)) {
			Class<?> PhoneAccountUtils = XposedHelpers.findClass("com.android.contacts.util.PhoneAccountUtils", lpparam.classLoader);
			XposedHelpers.findAndHookMethod(PhoneAccountUtils, "getAccount", int.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					// Mode 3 consumes the popup's choice: the slot is read and SelectedSIM reset
					// to -1. This happens on every getAccount call, even when the caller below
					// does not get its argument rewritten.
					int CallSIM = 0;
					switch (CallLogTapDialSim) {
					case 0:
						CallSIM = 0;
						break;
					case 1: 
						CallSIM = 0;
						break;
					case 2: 
						CallSIM = 1;
						break;
					case 3:
						CallSIM = SelectedSIM;
						SelectedSIM = -1;
						break;
					}
					// Reads the fourth stack frame and rewrites the slot argument only when it
					// belongs to setupPrimaryAction or CallMatch.onItemClick; other callers keep
					// their own slot.
					StackTraceElement[] stackElements = (new Exception()).getStackTrace();
					if (stackElements.length > 4) {
						StackTraceElement se = stackElements[3];
						if (se.getMethodName().equals("setupPrimaryAction")) {
							param.args[0] = CallSIM;
						} else if (se.getClassName().contains("calllog.CallMatch") && (se.getMethodName().equals("onItemClick"))) {
							param.args[0] = CallSIM;
							// After a dial from the match list, the most recent keypad is cleared
							// if that preference is on.
							if (ClearKeypadAfterCall) {
								try {
									if (mKeyPad != null) {
										XposedHelpers.callMethod(mKeyPad, "clearDigits");
									}
								} catch (Throwable t) {
									XposedBridge.log(t);
								}
							}
						}
					}
				}
			});
			// The KeyPad reference is captured after each constructor, so mKeyPad holds the most
			// recently created keypad.
			Class<?> KeyPad = XposedHelpers.findClass("com.android.contacts.calllog.KeyPad", lpparam.classLoader);
			XposedBridge.hookAllConstructors(KeyPad, new XC_MethodHook() {
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					mKeyPad = param.thisObject;
				}
			});
		} else if (ClearKeypadAfterCall) {
			Class<?> KeyPad = XposedHelpers.findClass("com.android.contacts.calllog.KeyPad", lpparam.classLoader);
			XposedBridge.hookAllConstructors(KeyPad, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					mKeyPad = param.thisObject;
				}
			});
			Class<?> PhoneAccountUtils = XposedHelpers.findClass("com.android.contacts.util.PhoneAccountUtils", lpparam.classLoader);
			XposedHelpers.findAndHookMethod(PhoneAccountUtils, "getAccount", int.class, new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					StackTraceElement[] stackElements = (new Exception()).getStackTrace();
					if (stackElements.length > 4) {
						StackTraceElement se = stackElements[3];
						if (se.getClassName().contains("calllog.CallMatch") && (se.getMethodName().equals("onItemClick"))) {
							if (ClearKeypadAfterCall) {
								try {
									if (mKeyPad != null) {
										XposedHelpers.callMethod(mKeyPad, "clearDigits");
									}
								} catch (Throwable t) {
									XposedBridge.log(t);
								}
							}
						}
					}
				}
			});
		}

		Class<?> PhoneCallDetails = XposedHelpers.findClass("com.android.contacts.calllog.PhoneCallDetails", lpparam.classLoader);
		Class<?> PhoneCallDetailsViews = XposedHelpers.findClass("com.android.contacts.calllog.PhoneCallDetailsViews", lpparam.classLoader);
		Class<?> PhoneNumberHelper = XposedHelpers.findClass("com.android.contacts.calllog.PhoneNumberHelper", lpparam.classLoader);

		if (prefs.getBoolean("pref_cat_contacts_show_call_type", false)) {
			// Shows a per-SIM icon for each call type. An outgoing call on slot 1 shows
			// id_ic_detail_outgoing2, and type 9 uses the rejected icons. Any other type hides the
			// icon but keeps its space with INVISIBLE.
			XposedHelpers.findAndHookMethod(PhoneCallDetailsViews, "bindCallType", PhoneCallDetails, new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					int iCallType = XposedHelpers.getIntField(param.args[0], "callType");
					int iSlotId = XposedHelpers.getIntField(param.args[0], "slotId");
					ImageView callType = (ImageView) XposedHelpers.getObjectField(param.thisObject, "callType");

					// The icon box is set to the module's pixel size before the image is chosen.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)callType.getLayoutParams();
					lp.width = ic_detail_width;
					lp.height = ic_detail_height;
					callType.setLayoutParams(lp);
					int visibility = View.VISIBLE;
                    if (iCallType == Calls.INCOMING_TYPE) {
                        if (iSlotId == 0) {
                        	callType.setImageResource(id_ic_detail_incoming1);
                        } else {
                        	callType.setImageResource(id_ic_detail_incoming2);
                        }
                    } else if (iCallType == Calls.OUTGOING_TYPE) {
                        if (iSlotId == 0) {
                        	callType.setImageResource(id_ic_detail_outgoing1);
                        } else {
                        	callType.setImageResource(id_ic_detail_outgoing2);
                        }
                    } else if (iCallType == Calls.MISSED_TYPE) {
                        if (iSlotId == 0) {
                        	callType.setImageResource(id_ic_detail_miss1);
                        } else {
                        	callType.setImageResource(id_ic_detail_miss2);
                        }
                    } else if (iCallType == 9) {
                        if (iSlotId == 0) {
                        	callType.setImageResource(id_ic_detail_rejected1);
                        } else {
                        	callType.setImageResource(id_ic_detail_rejected2);
                        }
                    } else {
                    	visibility = View.INVISIBLE;
                    }
                    callType.setVisibility(visibility);

					return null;
				}
			});
		}

		if (prefs.getBoolean("pref_cat_contacts_hide_geocode", false)) {
			// Replaces geocode binding: the geocode line is always hidden.
			XposedHelpers.findAndHookMethod(PhoneCallDetailsViews, "bindGeocode", Resources.class, PhoneCallDetails, PhoneNumberHelper, new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					TextView geocodeView =  (TextView) XposedHelpers.getObjectField(param.thisObject, "geocodeView");
					geocodeView.setVisibility(View.GONE);
			        return null;
				}
			});
		}

		Class<?> CalllogListView = XposedHelpers.findClass("com.android.contacts.calllog.CalllogListView", lpparam.classLoader);
		Class<?> CallLists = XposedHelpers.findClass("com.android.contacts.calllog.CallLists", lpparam.classLoader);

		// The call list click wrapper is needed both to unwrap swipe rows and to show the SIM
		// popup.
		if (SwipeListItems || (CallLogTapDialSim == 3)) {
			XposedHelpers.findAndHookMethod(CallLists, "init", View.class, new XC_MethodHook() {
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					ListView mListView = (ListView) XposedHelpers.getObjectField(param.thisObject, "mListView");
					CallLists_OnClickListener = mListView.getOnItemClickListener();
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Swipe rows arrive as the SwipeMenuLayout wrapper, so the original
							// listener gets the inner content view instead.
							if (SwipeListItems) {
								SwipeMenuLayout menuItem = (SwipeMenuLayout)view;
								view = menuItem.getContentView();
								view.postInvalidate();
								menuItem.postInvalidate();
							}
							// With calling by swipe, a tap is ignored unless onMenuOpen has opened
							// the gate; the click that onMenuOpen posts normally uses it.
							if (CallBySwipe) {
								if (CallBySwipe_allow_click) {
									// Cleared before delegating or opening the chooser, so one
									// swipe dials only once; onMenuOpen sets it again.
									CallBySwipe_allow_click = false;
									// In mode 3 with no pending choice, the popup opens instead,
									// and it calls the original listener itself once a SIM is
									// tapped.
									if (CallLogTapDialSim == 3) {
										if (SelectedSIM == -1) {
											showSIMSelectPopup(CallLists_OnClickListener, parent, view, position, id);
											return;
										}
									}
									CallLists_OnClickListener.onItemClick(parent, view, position, id);
								}
							} else {
								// Tap Listener
								if (CallLogTapDialSim == 3) {
									if (SelectedSIM == -1) {
										showSIMSelectPopup(CallLists_OnClickListener, parent, view, position, id);
										return;
									}
								}
								CallLists_OnClickListener.onItemClick(parent, view, position, id);
							}
						}
					});
				}
			});
		}

		// The match list gets the same popup step in mode 3, delegating to its own original
		// listener.
		if (CallLogTapDialSim == 3) {
			Class<?> CallMatch = XposedHelpers.findClass("com.android.contacts.calllog.CallMatch", lpparam.classLoader);
			XposedHelpers.findAndHookMethod(CallMatch, "init", View.class, "com.android.contacts.calllog.CallMatchAdapter$ListScrollListener", new XC_MethodHook() {
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					ListView mListView = (ListView) XposedHelpers.getObjectField(param.thisObject, "mListView");
					CallMatch_OnClickListener = mListView.getOnItemClickListener();
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if (CallLogTapDialSim == 3) {
								if (SelectedSIM == -1) {
									showSIMSelectPopup(CallMatch_OnClickListener, parent, view, position, id);
									return;
								}
							}
							CallMatch_OnClickListener.onItemClick(parent, view, position, id);
						}
					});
				}
			});
		}

		if (SwipeListItems) {
			// Replaces the call-times line: missed calls show the ring count, type 9 hides the
			// line, and other calls show the duration stored by setupDetails.
			XposedHelpers.findAndHookMethod(PhoneCallDetailsViews, "bindCallTimes", Resources.class, PhoneCallDetails, new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					int callType = XposedHelpers.getIntField(param.args[1], "callType");
					int missedCallTimes = XposedHelpers.getIntField(param.args[1], "missedCallTime");

					TextView missedCallTime =  (TextView) XposedHelpers.getObjectField(param.thisObject, "missedCallTime");
					int visibility = View.VISIBLE;

					if (callType == Calls.MISSED_TYPE)
						missedCallTime.setText(RingerStr + ": " + missedCallTimes + " " + RingerTimesStr);
					else if (callType == 9)
						visibility = View.GONE;
					else {
						// Splits the duration in seconds into hours, minutes and seconds, so 3725
						// gives 1:02:05 and 125 gives 02:05.
						int input_seconds = (int) CallLogEntity_duration;
						int cseconds_in_hour = 3600;
						int cseconds_in_minute = 60;
						int cseconds = 1;
						int hours = input_seconds / cseconds_in_hour;
						int minutes = (input_seconds % cseconds_in_hour) / cseconds_in_minute;
						int seconds = (input_seconds % cseconds_in_hour % cseconds_in_minute) / cseconds;

						String TimeStr;
						if (hours > 0)
							TimeStr = String.format("%d:%02d:%02d", hours, minutes, seconds);
						else
							TimeStr = String.format("%02d:%02d", minutes, seconds);

						missedCallTime.setText(TimeStr);
					}
		            missedCallTime.setVisibility(visibility);
		            return null;
				}
			});



			Class<?> CallLogListItemView = XposedHelpers.findClass("com.android.contacts.calllog.CallLogListItemView", lpparam.classLoader);
			Class<?> CallLogEntity = XposedHelpers.findClass("com.android.contacts.calllog.CallLogEntity", lpparam.classLoader);
			Class<?> ContactInfo = XposedHelpers.findClass("com.android.contacts.calllog.ContactInfo", lpparam.classLoader);

			// Before the app fills in a row's details, the displayed date gets a day or time part
			// and the call's duration is read.
			XposedHelpers.findAndHookMethod(CallLogListItemView, "setupDetails", CallLogEntity, ContactInfo, new XC_MethodHook() {
				@Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					final LinearLayout llCallLogListItemView = (LinearLayout)param.thisObject;
					final Context context =  llCallLogListItemView.getContext();
					long callId = XposedHelpers.getLongField(param.args[0], "callId");
					long date = XposedHelpers.getLongField(param.args[0], "date");
					String formatedDate = (String) XposedHelpers.getObjectField(param.args[0], "formatedDate");
					Time time = new Time();
					time.set(date);
					Time now = new Time();
					now.setToNow();

					// A call on the same calendar day gets "<today>, " in front of the date. Other
					// days get the 24-hour time appended, where %k pads the hour with a space and
					// %M gives the minutes.
					if ((time.year == now.year) && (time.yearDay == now.yearDay))
						formatedDate = TodayStr + ", " + formatedDate;
					else
						formatedDate = formatedDate + " " + time.format("%k:%M");

		            XposedHelpers.setObjectField(param.args[0], "formatedDate", formatedDate);

		            // Reads the duration column for this call id into the shared
		            // CallLogEntity_duration. bindCallTimes formats that value, so setupDetails
		            // has to run before bindCallTimes for the same row.
		            Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
		                    new String[] {Calls._ID, Calls.DURATION, Calls.NUMBER},
		                    CallLog.Calls._ID + "=" + callId, null, null);
		            if (cursor != null) {
		                if (cursor.moveToFirst())
		                	CallLogEntity_duration = cursor.getLong(1);
		                cursor.close();
		            }
				}
			});



			// AbsListView's onTouchEvent is looked up once so that the swipe handler can pass
			// cancel events on to the list.
			final Method AbsListView_onTouchEvent = XposedHelpers.findMethodExact(AbsListView.class, "onTouchEvent", MotionEvent.class);
			// Sets the 5 dp swipe thresholds in pixels, resets the gesture state and caches the
			// theme's right item padding for getView.
			XposedHelpers.findAndHookMethod(CalllogListView, "initWithContext", Context.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					Context context = (Context)param.args[0];

					MAX_X = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
	                        context.getResources().getDisplayMetrics());
					MAX_Y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
	                        context.getResources().getDisplayMetrics());
					mTouchState = TOUCH_STATE_NONE;

				    int[] attrs = new int[] { android.R.attr.listPreferredItemPaddingRight };
					TypedArray ta = context.obtainStyledAttributes(attrs);
					listPreferredItemPaddingRight = ta.getDimensionPixelSize(0, 0);
					ta.recycle();
				}
			});

			// Replaces the list's touch handling so that horizontal drags move the row's swipe
			// menu and vertical drags scroll the list.
			XposedHelpers.findAndHookMethod(CalllogListView, "onTouchEvent", MotionEvent.class, new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					MotionEvent ev = (MotionEvent)param.args[0];
					ListView lv = (ListView)param.thisObject;
					// Asks the parent not to intercept any event of this gesture, so horizontal
					// swipes stay with the list.
					lv.getParent().requestDisallowInterceptTouchEvent(true);
					// Any event other than a down, while no row is tracked, goes straight to the
					// app's handler.
					if (ev.getAction() != MotionEvent.ACTION_DOWN && mTouchView == null)
						return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
					int action = ev.getActionMasked();
	                action = ev.getAction();
	                switch (action) {
	                case MotionEvent.ACTION_DOWN:
	                	// A down on the same row whose menu is open keeps the gesture as a
	                	// horizontal swipe of that row.
	                	int oldPos = mTouchPosition;
	                    mDownX = ev.getX();
	                    mDownY = ev.getY();
	                    mTouchState = TOUCH_STATE_NONE;

	                    mTouchPosition = lv.pointToPosition((int) ev.getX(), (int) ev.getY());

	                    if (mTouchPosition == oldPos && mTouchView != null
	                            && mTouchView.isOpen()) {
	                        mTouchState = TOUCH_STATE_X;
	                        mTouchView.onSwipe(ev);
	                        isMenuOpenWhenTouchStart = true;
	                        return true;
	                    }
	                    View view = lv.getChildAt(mTouchPosition - lv.getFirstVisiblePosition());

	                    // A down elsewhere while a menu is open closes that menu and sends the
	                    // list a cancel, so this touch does nothing else.
	                    if (mTouchView != null && mTouchView.isOpen()) {
	                        mTouchView.smoothCloseMenu();
	                        mTouchView = null;
	                        // try to cancel the touch event
	                        MotionEvent cancelEvent = MotionEvent.obtain(ev);
	                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
	                        lv.onTouchEvent(cancelEvent);
	                        isMenuOpenWhenTouchStart = true;
	                        return true;
	                    }
	                    // Only SwipeMenuLayout rows are tracked; a down on any other view leaves
	                    // mTouchView as it was.
	                    if (view instanceof SwipeMenuLayout) {
	                        mTouchView = (SwipeMenuLayout) view;
	                    }
	                    if (mTouchView != null) {
	                        mTouchView.onSwipe(ev);
	                        isMenuOpenWhenTouchStart = false;
	                    }
	                    break;
	                // The first 5 dp of movement decide the gesture, and vertical is tested first.
	                // With 15 px thresholds, dx 20 and dy 4 is a swipe, while dx 20 and dy 20 is a
	                // scroll.
	                case MotionEvent.ACTION_MOVE:
	                    float dy = Math.abs((ev.getY() - mDownY));
	                    float dx = Math.abs((ev.getX() - mDownX));
	                    if (mTouchState == TOUCH_STATE_X) {
	                        if (mTouchView != null) {
	                            mTouchView.onSwipe(ev);
	                        }
	                        // During a swipe, the pressed selector is cleared and the list's own
	                        // handling gets a cancel while the row follows the finger.
	                        lv.getSelector().setState(new int[] { 0 });
	                        ev.setAction(MotionEvent.ACTION_CANCEL);
	                        AbsListView_onTouchEvent.invoke(param.thisObject, param.args);
	                        return true;
	                    } else if (mTouchState == TOUCH_STATE_NONE) {
	                        if (Math.abs(dy) > MAX_Y) {
	                            mTouchState = TOUCH_STATE_Y;
	                        } else if (dx > MAX_X) {
	                            mTouchState = TOUCH_STATE_X;
	                        }
	                    }
	                    break;
	                // Lifting after a swipe lets the row settle open or closed; a row left closed
	                // is no longer tracked.
	                case MotionEvent.ACTION_UP:
	                    if (mTouchState == TOUCH_STATE_X) {
	                        if (mTouchView != null) {
	                            mTouchView.onSwipe(ev);
	                            if (!mTouchView.isOpen()) {
	                                mTouchPosition = -1;
	                                mTouchView = null;
	                            }
	                        }
	                        ev.setAction(MotionEvent.ACTION_CANCEL);
	                        AbsListView_onTouchEvent.invoke(param.thisObject, param.args);
	                        return true;
	                    }
	                    break;
	                }
	                // Every other event goes to the app's original handler.
	                return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
				}
			});

			Class<?> CallLogAdapter = XposedHelpers.findClass("com.android.contacts.calllog.CallLogAdapter", lpparam.classLoader);

			// Opening a left menu dials: the click gate opens, the SIM icon shakes, and 250 ms
			// later a click for this row goes through the list's listener.
			SwipeMenuView.OnMenuOpenListener onMenuOpenListener = new SwipeMenuView.OnMenuOpenListener() {
				@Override
				public void onMenuOpen(SwipeMenuView view) {
					CallBySwipe_allow_click = true;
					ImageView iv = view.getIconsImageViews().get(0);
					Animation shake = AnimationUtils.loadAnimation(view.getContext(), id_anim_shake);
					shake.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}

						@Override
						public void onAnimationRepeat(Animation animation) {}

						@Override
						public void onAnimationEnd(Animation animation) {
							// After the shake, waits 200 ms on the UI thread, then closes the menu
							// of the row still tracked in mTouchView, if a touch has not already.
							SystemClock.sleep(200);
							if (mTouchView != null) mTouchView.smoothCloseMenu();
						}
					});
					iv.startAnimation(shake);
					view.postDelayed(new Runnable () {
				        @Override
				        public void run () {
				        	// The click carries the row's SwipeMenuLayout, which is the menu
				        	// view's parent, and the call list listener unwraps it.
				        	view.getListView().performItemClick((View)view.getParent(), view.getPosition(), view.getPosition());
				        }
				    }, 250);
				}
			};

			// Replaces getView so that each call-log row comes back wrapped in a SwipeMenuLayout
			// with its side menus.
			XposedHelpers.findAndHookMethod(CallLogAdapter, "getView", int.class, View.class, ViewGroup.class, new XC_MethodReplacement() {
				@Override
				protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
					int position = (Integer)param.args[0];
	                View convertView = (View)param.args[1];
	                ViewGroup parent = (ViewGroup)param.args[2];
					Context context = (Context)XposedHelpers.getObjectField(param.thisObject, "mContext");
					SwipeMenuLayout layout;
					// For a new row, the app builds its view and it is then wrapped; a row that is
					// not a CallLogListItemView is returned unwrapped.
					if (convertView == null) {
						View view = (View) XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
						if (view.getClass() != CallLogListItemView)
							return view;
						Context mContext = view.getContext();
						// Right menu: a 2 px divider item followed by the SIM switch view and the
						// detail container, both moved out of the row.
						SwipeMenu menu = new SwipeMenu(mContext);
						SwipeMenuItem item = new SwipeMenuItem(mContext);
						item.setBackground(new ColorDrawable(0x20202020));
						item.setWidth(2);
						menu.addMenuItem(item);

						// Right menu holds the card switch and detail views
						SwipeMenuView rightMenuView = new SwipeMenuView(menu,
			                    (ListView) parent);

			            // Each view is removed from its parent before it is added to the menu.
			            LinearLayout mSwitchCardView = (LinearLayout) XposedHelpers.getObjectField(view, "mSwitchCardView");
			            ((ViewGroup) mSwitchCardView.getParent()).removeView(mSwitchCardView);
			            ViewGroup mDetailContainer = (ViewGroup) XposedHelpers.getObjectField(view, "mDetailContainer");
			            ((ViewGroup) mDetailContainer.getParent()).removeView(mDetailContainer);

			            rightMenuView.addView(mSwitchCardView);
			            rightMenuView.addView(mDetailContainer);

			            mSwitchCardView.setPadding(listPreferredItemPaddingRight, mSwitchCardView.getPaddingTop(),
			            		mSwitchCardView.getPaddingRight(), mSwitchCardView.getPaddingBottom());

			            if (CallBySwipe) {
				            ImageView mCard1View = (ImageView) XposedHelpers.getObjectField(mSwitchCardView, "mCard1View");
							ImageView mCard2View = (ImageView) XposedHelpers.getObjectField(mSwitchCardView, "mCard2View");

				            // Left menu shows the SIM card used for the call
				            SwipeMenu menu1 = new SwipeMenu(mContext);
							SwipeMenuItem item1 = new SwipeMenuItem(mContext);
							item1.setBackground(new ColorDrawable(Color.TRANSPARENT));
				            // A 200 px transparent item shows a SIM icon: the chosen card in modes
				            // 1 and 2, otherwise the card reported by getCardInUse, where 1 picks
				            // card 2 and any other value picks card 1.
				            item1.setWidth(200);
				            if (CallLogTapDialSim == 1) {
				            	item1.setIcon(mCard1View.getDrawable());
				            } else if (CallLogTapDialSim == 2) {
				            	item1.setIcon(mCard2View.getDrawable());
				            } else {
				            	int CardInUse = (Integer) XposedHelpers.callMethod(mSwitchCardView, "getCardInUse");
				            	if (CardInUse == 1)
				            		item1.setIcon(mCard2View.getDrawable());
				            	else
				            		item1.setIcon(mCard1View.getDrawable());
				            }
							menu1.addMenuItem(item1);

							SwipeMenuItem item2 = new SwipeMenuItem(mContext);
							item2.setBackground(new ColorDrawable(0x20202020));
							item2.setWidth(2);
							menu1.addMenuItem(item2);

			                SwipeMenuView leftMenuView = new SwipeMenuView(menu1,
			                        (ListView) parent);
			                // Only the left menu gets the open listener, so only swiping that side
			                // dials.
			                leftMenuView.setOnMenuOpenListener(onMenuOpenListener);
			                layout = new SwipeMenuLayout(view, leftMenuView,
			                    	rightMenuView);
			            } else {
			                layout = new SwipeMenuLayout(view, null,
				                    	rightMenuView);
			            }

			            // Right padding on the wrapper and the stored position let the menus and
			            // their clicks know which row they belong to.
			            layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), listPreferredItemPaddingRight, layout.getPaddingBottom());
			            layout.setPosition(position);
					} else {
	                    // For a recycled view, one built by this replacement is reused and the app
	                    // rebinds its inner content view; any other view goes to the original
	                    // method.
	                    if (!(convertView instanceof SwipeMenuLayout))
	                    	return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
	                    layout = (SwipeMenuLayout) convertView;
	                    layout.setPosition(position);
	                    View view = (View) XposedBridge.invokeOriginalMethod(param.method, param.thisObject, new Object[] { param.args[0], layout.getContentView(), param.args[2] });
	                }
		            return layout;
				}
			});
		}

		// Rotation support for the main contacts screen, its call-log preference dialog and its
		// action bar.
		if (contacts_allow_change_orientation) {
			Class<?> PeopleActivity = XposedHelpers.findClass("com.android.contacts.mainlist.PeopleActivity", lpparam.classLoader);
			Class<?> CallLogPreference = XposedHelpers.findClass("com.android.contacts.calllog.CallLogPreference", lpparam.classLoader);
			Class<?> ActionBarAdapter = XposedHelpers.findClass("com.android.contacts.mainlist.ActionBarAdapter", lpparam.classLoader);

			XposedHelpers.findAndHookMethod(PeopleActivity, "onCreate", Bundle.class, new XC_MethodHook() {
				@Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					// Stored before the app's onCreate runs, so that later hooks can read this
					// activity's configuration and views.
					mPeopleActivity = (Activity)param.thisObject;
					mPeopleActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			});

			// On each rotation, the list's top padding is 90 px in landscape and the theme's
			// actionBarSize otherwise.
			XposedHelpers.findAndHookMethod(PeopleActivity, "onConfigurationChanged", Configuration.class, new XC_MethodHook() {
				@Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					Configuration configuration = (Configuration)param.args[0];

					FrameLayout list_container = (FrameLayout)mPeopleActivity.findViewById(id_list_container);
					if (list_container != null) {
						if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
							list_container.setPadding(0, 90, 0, 0);
						}
						else {
							TypedArray styledAttributes = mPeopleActivity.getTheme().obtainStyledAttributes(
		                            new int[] { android.R.attr.actionBarSize });
		                    int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
		                    styledAttributes.recycle();

							list_container.setPadding(0, mActionBarSize, 0, 0);
						}
					}

					// Before the action bar adapter exists, the original method runs here with its
					// errors ignored, and is then skipped so that it does not run a second time.
					Object mActionBarAdapter = XposedHelpers.getObjectField(param.thisObject, "mActionBarAdapter");

					if (mActionBarAdapter == null) {

						try {
							XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
						}
						catch (Throwable t) {}
						param.setResult(0);
					}
		        }
			});

			// In landscape, CallLogPreference.show is skipped.
			XposedHelpers.findAndHookMethod(CallLogPreference, "show", String.class, new XC_MethodHook() {
				@Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					XposedBridge.log("********************* XNubiaUI: -> ModContacts->CallLogPreference->show() *******************");
					if (mPeopleActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						param.setResult(0);
					}
		        }
			});

			// After the action bar is set up, landscape gives its parent a 90 px content height
			// and sets isLandscapeOrientation.
			XposedHelpers.findAndHookMethod(ActionBarAdapter, "setupActionBar", new XC_MethodHook() {
				@Override
                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					if (mPeopleActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						isLandscapeOrientation = true;
						View mActionbarView = (View)XposedHelpers.getObjectField(param.thisObject, "mActionbarView");
						ViewGroup ActionbarView = (ViewGroup)mActionbarView.getParent();
						XposedBridge.log("ActionbarView = " + String.valueOf(ActionbarView.getClass()));
						XposedBridge.log("super = " + String.valueOf(ActionbarView.getClass().getSuperclass()));
						// setContentHeight is looked up on the parent's direct superclass only, so
						// it must be declared in that class.
						Method method = ActionbarView.getClass().getSuperclass().getDeclaredMethod("setContentHeight", int.class);
				        method.invoke(ActionbarView, 90);
					} else {
						isLandscapeOrientation = false;
					}
				}
			});
		}

		if (!contacts_allow_change_orientation) {
		}


		Class<?> ContactsActivity = XposedHelpers.findClass("com.android.contacts.common.ContactsActivity", lpparam.classLoader);
		Class<?> QuickContactActivity = XposedHelpers.findClass("com.android.contacts.quickcontact.QuickContactActivity", lpparam.classLoader);
		// Both activities are allowed to rotate on every create, whatever the orientation
		// preference says.
		XposedHelpers.findAndHookMethod(ContactsActivity, "onCreate", Bundle.class, new XC_MethodHook() {
			@Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
				((Activity)param.thisObject).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		});

		XposedHelpers.findAndHookMethod(QuickContactActivity, "onCreate", Bundle.class, new XC_MethodHook() {
			@Override
            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
				((Activity)param.thisObject).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		});

		// Adds has_phone_number=1 to the contact query, so an empty selection becomes
		// "has_phone_number=1" and "x=1" becomes "x=1 and has_phone_number=1".
		if (prefs.getBoolean("pref_cat_contacts_dont_show_contacts_without_phone_number", false)) {
			Class<?> DefaultContactListAdapter = XposedHelpers.findClass("com.android.contacts.common.DefaultContactListAdapter", lpparam.classLoader);
			XposedHelpers.findAndHookMethod(DefaultContactListAdapter, "setupQueryArgsSelection", "com.android.contacts.common.QueryArgs", long.class, "com.android.contacts.filter.ContactListFilter", new XC_MethodHook() {
				@Override
	            protected void afterHookedMethod(MethodHookParam param) throws Throwable {

					String mSelection = (String)XposedHelpers.getObjectField(param.args[0], "mSelection");
					if (TextUtils.isEmpty(mSelection))
						mSelection = "has_phone_number=1";
					else
						mSelection += " and has_phone_number=1";
					XposedHelpers.setObjectField(param.args[0], "mSelection", mSelection);

				}
			});
		}
	}

	// Scales the image to fill the view, anchored at the top-left corner
	private static void setImageViewTopCrop(ImageView iv) {
		// The scale is the larger of the two fit ratios, so the image covers the view, and with
		// both percents 0 the crop starts at the top-left. For a 1080 by 800 view and a 600 by 600
		// image, 480000 is less than 648000, so the scale is 1.8 and the source rect is 600 by
		// 444.4; about 155.6 px at the bottom are cut off.
		Matrix matrix = iv.getImageMatrix();
        float mWidthPercent = 0;
        float mHeightPercent = 0;

        int viewWidth = iv.getWidth() - iv.getPaddingLeft() - iv.getPaddingRight();
        int viewHeight = iv.getHeight() - iv.getPaddingTop() - iv.getPaddingBottom();
        int drawableWidth = 0;
        int drawableHeight = 0;
        if (null != iv.getDrawable()) {
            drawableWidth = iv.getDrawable().getIntrinsicWidth();
            drawableHeight = iv.getDrawable().getIntrinsicHeight();
        }
        float scale;
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scale = (float) viewHeight / (float) drawableHeight;
        } else {
            scale = (float) viewWidth / (float) drawableWidth;
        }
        float viewToDrawableWidth = viewWidth / scale;
        float viewToDrawableHeight = viewHeight / scale;

        float xOffset = mWidthPercent * (drawableWidth - viewToDrawableWidth);
        float yOffset = mHeightPercent * (drawableHeight - viewToDrawableHeight);
        final RectF drawableRect = new RectF(xOffset, yOffset, xOffset + viewToDrawableWidth, yOffset + viewToDrawableHeight);
        final RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Maps the chosen part of the image onto the whole view; the MATRIX scale type makes the
        // view draw with this matrix.
        matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.FILL);
        iv.setImageMatrix(matrix);
        iv.setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * Sets the height of vg and of every ViewGroup below it, depth first. A group whose class
	 * simple name is ActionBarView gets the height through its superclass's setContentHeight, with
	 * any failure ignored. Only layout params change, so the new heights show at the next layout
	 * pass.
	 */
	static void SetLayoutHeightWithChilds(ViewGroup vg, int height) {
		if (!vg.getClass().getSimpleName().equals("ActionBarView")) {
			ViewGroup.LayoutParams lp = vg.getLayoutParams();
			if (lp != null)
				lp.height = height;
		}
		else {
			try {
				Method method = vg.getClass().getSuperclass().getDeclaredMethod("setContentHeight", int.class);
				method.invoke(vg, height);
			}
			catch (Exception e) {
			}
		}
        for(int i = 0; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                if(v instanceof ViewGroup)
                        SetLayoutHeightWithChilds((ViewGroup) v, height);
       }
	}

	/**
	 * Reads the name from the global setting Operator_<slot>, for example Operator_0 for the first
	 * SIM; when that is empty or missing, TelephonyUtils.getCardName supplies it.
	 */
	private static String getCardName(final Context context, int nSlotId) {
		String cardName = Settings.Global.getString (context.getContentResolver(),
                "Operator_" + nSlotId);
		if (TextUtils.isEmpty(cardName))
			cardName = (String)XposedHelpers.callStaticMethod(TelephonyUtils, "getCardName", context, nSlotId);
		return cardName;
	}

	/**
	 * Shows a popup built from the app's dial pad bottom bar, with the two SIM buttons labelled by
	 * card name. Tapping one stores the slot in SelectedSIM, replays the held click through
	 * origListener and closes the popup.
	 */
	private static void showSIMSelectPopup(final AdapterView.OnItemClickListener origListener, final AdapterView<?> parent, final View view, final int position, final long id) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		Context context = view.getContext();
        // Inflating la_dialpad_bottom_bar reuses the app's two-SIM dial buttons; the more and
        // keyboard buttons are hidden.
        int layout_id = context.getResources().getIdentifier("la_dialpad_bottom_bar", "layout", pkg);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup popupContent = (ViewGroup)inflater.inflate(layout_id, null, false);

        ImageButton ib = (ImageButton) popupContent.findViewById(id_dialpad_more);
		if (ib != null)
			ib.setVisibility(View.GONE);

		ib = (ImageButton) popupContent.findViewById(id_keyboard_button);
		if (ib != null)
			ib.setVisibility(View.GONE);

		TextView tv = (TextView)popupContent.findViewById(id_dial_card_one_text);
		if (tv != null) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(getCardName(context, 0));
		}

		tv = (TextView)popupContent.findViewById(id_dial_card_two_text);
		if (tv != null) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(getCardName(context, 1));
		}

		popupContent.setBackgroundColor(Color.TRANSPARENT);
		popupContent.setPadding(30, 30, 30, 30);

        // The popup is focusable and outside-touchable, so a tap outside closes it without dialing
        // and SelectedSIM stays -1.
        final PopupWindow pw = new PopupWindow(popupContent);
        pw.setWidth(LayoutParams.WRAP_CONTENT);
        pw.setHeight(LayoutParams.WRAP_CONTENT);
        pw.setTouchable(true);
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);

        // Background: the module's shadow under a rounded rectangle with 18 px radii on each
        // corner, filled with the dialog color.
        ShapeDrawable background = new ShapeDrawable();
        background.setShape(new RoundRectShape(new float[] {18, 18, 18, 18, 18, 18, 18, 18}, null, null));
        background.getPaint().setColor(nubia_dialog_background_color);

        Drawable[] drawarray = {context.getDrawable(id_shadow_frame), background};
        LayerDrawable layerdrawable = new LayerDrawable(drawarray);

        pw.setBackgroundDrawable(layerdrawable);

        // A title with a generated id is pinned to the top, and the dial container is placed below
        // it through that id.
        tv = new TextView(popupContent.getContext());
        tv.setTextColor(nubia_primary_text_default_material_light);
		tv.setText(SIMSelectStr);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.bottomMargin = 30;
		final int tv_id = View.generateViewId();
		tv.setId(tv_id);
		popupContent.addView(tv, rlp);

		rlp = (RelativeLayout.LayoutParams)popupContent.findViewById(id_dial_container).getLayoutParams();

		rlp.addRule(RelativeLayout.BELOW, tv_id);

		popupContent.findViewById(id_dial_card1_action_view).setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				SelectedSIM = 0;
				origListener.onItemClick(parent, view, position, id);
				pw.dismiss();
            }
        });

		popupContent.findViewById(id_dial_card2_action_view).setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				SelectedSIM = 1;
				origListener.onItemClick(parent, view, position, id);
				pw.dismiss();
            }
        });
        // Shown centered horizontally, with its top at the screen y of the tapped row.
        pw.showAtLocation(view, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, location[1]);
	}
}
