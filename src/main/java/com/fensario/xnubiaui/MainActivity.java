/*
 * Hosts the module's settings as a preference tree inflated from R.xml.preferences and stored in a
 * world-readable SharedPreferences file. onCreate fills list preferences that are built at run
 * time: operator logos are found by scanning R.drawable, and battery style previews are drawn into
 * bitmaps. It also drops locale-specific entries, hooks the three status bar slider dialogs to a
 * live StatusBarDemo preview, and appends a current-value line to summaries. Between onStart and
 * onStop, onSharedPreferenceChanged keeps dependent checkboxes consistent, refreshes that summary
 * line, and either broadcasts ACTION_PREF_HWKEY_CHANGED for hardware key settings or shows a
 * restart toast. The options menu exports or imports the preferences XML through FileChooser. The
 * static mPrefs and CurValStr are set in onCreate and read by the change handler, the slider
 * listeners and StatusBarDemo, so onCreate has to run before any of them.
 */
package com.fensario.xnubiaui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.ninthavenue.patterns.android.dialogs.FileChooser;

import com.fensario.preference.IconListPreference;
import com.fensario.preference.SliderPreference;
import com.fensario.xnubiaui.ui.BatteryDrawer;
import com.fensario.xnubiaui.ui.BatteryImageView;
import com.fensario.xnubiaui.ui.CMCircleBattery;
import com.fensario.xnubiaui.ui.NewBattery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.Locale;
import java.util.Map;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

/**
 * Acts as its own listener for shared preference changes, preference changes and long clicks. The
 * long-click listener is attached only to the list views of nested PreferenceScreens, in
 * onPreferenceTreeClick, and it resets four color preferences.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends PreferenceActivity implements 
SharedPreferences.OnSharedPreferenceChangeListener,Preference.OnPreferenceChangeListener,AdapterView.OnItemLongClickListener{
	
    /**
     * Each constant is the key a setting is stored under. The key text also steers
     * onSharedPreferenceChanged, which routes keys by the substrings "pref_cat_keys_menu",
     * "pref_cat_keys_home" and "pref_cat_keys_back". It sends a boolean or a string extra
     * depending on whether the key contains "enable" or "disable", so editing a key string can
     * change how its change is handled, besides leaving values stored under the old key behind.
     */
    public static final String PREF_KEY_CONTACTS = "pref_cat_contacts";
    
    /**
     * Matched by equality in onSharedPreferenceChanged because it contains none of the menu, home
     * or back prefixes; since it contains "disable", its broadcast carries a boolean.
     */
    public static final String PREF_KEY_DISABLE_HW_KEYS = "pref_cat_keys_disable_hw_keys";
    
    public static final String PREF_KEY_INCALL_HIDE_UI = "pref_cat_incallui_hide_incallui";
    public static final String PREF_KEY_INCALL_BLINK_FLASHLIGHT = "pref_cat_incallui_blink_flashlight_when_ringign";
    public static final String PREF_KEY_INCALL_HEADSUP_CALL_ANSWER = "pref_cat_incallui_headsup_call_answer";
    public static final String PREF_KEY_REJECT_CALL_WITH_MESSAGE = "pref_cat_incallui_reject_call_with_message";
    public static final String PREF_KEY_INCALL_FOTO_SIZE = "pref_cat_incall_foto_size";
    
    /**
     * Action keys like this one contain neither "enable" nor "disable", so their broadcast carries
     * the stored string, defaulting to "0".
     */
    public static final String PREF_KEY_MENU_SINGLETAP_ACTION = "pref_cat_keys_menu_singletap_action";
    public  static final String PREF_KEY_MENU_DOUBLETAP_ACTION = "pref_cat_keys_menu_doubletap_action";
    public static final String PREF_KEY_MENU_LONGPRESS_ACTION = "pref_cat_keys_menu_longpress_action";
    /**
     * Contains "enable", so its broadcast value is read with getBoolean.
     */
    public static final String PREF_KEY_MENU_DOUBLETAP_ENABLE = "pref_cat_keys_menu_doubletap_enable";
    
    public static final String PREF_KEY_HOME_DOUBLETAP_ACTION = "pref_cat_keys_home_doubletap_action";
    public static final String PREF_KEY_HOME_LONGPRESS_ACTION = "pref_cat_keys_home_longpress_action";
    public static final String PREF_KEY_HOME_DOUBLETAP_ENABLE = "pref_cat_keys_home_doubletap_enable";
    public static final String PREF_KEY_HOME_DOUBLETAP_LOCKSCREEN = "pref_cat_keys_home_doubletap_lockscreen_enable";
    /**
     * Although it contains "pref_cat_keys_home", this key is excluded from the broadcast and
     * produces the restart toast instead; it is also kept mutually exclusive with
     * PREF_KEY_EXTERNAL_PLAYERS_CONTROL.
     */
    public static final String PREF_KEY_HOME_DOUBLETAP_ON_LOCKSCREEN_LOCKSCREEN = "pref_cat_keys_home_doubletap_on_lockscreen_lockscreen_enable";
    
    public static final String PREF_KEY_BACK_SINGLETAP_ACTION = "pref_cat_keys_back_singletap_action";
    public static final String PREF_KEY_BACK_DOUBLETAP_ACTION = "pref_cat_keys_back_doubletap_action";
    public static final String PREF_KEY_BACK_LONGPRESS_ACTION = "pref_cat_keys_back_longpress_action";
    public static final String PREF_KEY_BACK_DOUBLETAP_ENABLE = "pref_cat_keys_back_doubletap_enable";
    
    /**
     * Contains none of the menu, home or back prefixes, so a change to it shows the restart toast
     * rather than broadcasting.
     */
    public static final String PREF_KEY_DOUBLETAP_TIMEOUT = "pref_cat_keys_doubletap_timeout";
    
    public static final String PREF_KEY_SWITCH_TRACK_BY_VOL_KEYS = "pref_cat_keys_switch_track_by_vol_keys";
    
    public static final String PREF_KEY_LAUNCHER_WALLPAPER_SCROLL = "pref_cat_launcher_wallpaper_scroll";
    public static final String PREF_KEY_LAUNCHER_CIRCULAR_WORKSPACE_ENABLE = "pref_cat_launcher_circular_workscpace_enable";
    public static final String PREF_KEY_LAUNCHER_AUTOROTATE = "pref_cat_launcher_autorotate";
    public static final String PREF_KEY_LAUNCHER_LEFT_SCREEN_DISABLE = "pref_cat_launcher_disable_left_screen";
    public static final String PREF_KEY_LAUNCHER_WIDGETS_RESIZE_ENABLE = "pref_cat_launcher_widgets_resize_enable";
    public static final String PREF_KEY_LAUNCHER_HIDE_HOTSEAT_ICONS_TEXT = "pref_cat_launcher_hide_hotseat_icons_text";
    public static final String PREF_KEY_WORKSPACE_CUSTOM_GRID_ENABLE = "pref_cat_launcher_workspace_custom_grid_enable";
    public static final String PREF_KEY_WORKSPACE_CUSTOM_GRID_ROWS = "pref_cat_launcher_workspace_custom_grid_rows";
    public static final String PREF_KEY_WORKSPACE_CUSTOM_GRID_COLUMNS = "pref_cat_launcher_workspace_custom_grid_columns";
    public static final String PREF_KEY_WORKSPACE_CUSTOM_GRID_HOTSEAT_ICONS = "pref_cat_launcher_workspace_custom_grid_hotseat_icons";
    public static final String PREF_KEY_WORKSPACE_CUSTOM_GRID_ICON_SIZE = "pref_cat_launcher_workspace_custom_grid_icon_size";
    public static final String ACTION_MEMORY_CLEAN = "xnubiaui.intent.action.MEMORY_CLEAN";
    
    public static final String PREF_KEY_QUICK_SETTINGS_COLUMNS = "pref_cat_systemui_quick_settings_columns";
    public static final String PREF_KEY_EXT_REBOOT_ENABLE = "pref_cat_systemui_ext_reboot_enable";
    public static final String PREF_KEY_HIDE_CLOCK_AM_PM = "pref_cat_systemui_hide_clock_am_pm";
    public static final String PREF_KEY_SHOW_CLOCK_SECONDS = "pref_cat_systemui_show_clock_seconds";
    public static final String PREF_KEY_LOCATION_TILE_EXTEND = "pref_cat_systemui_location_tile_extend";
    public static final String PREF_KEY_FIX_ALARM = "pref_cat_systemui_fix_alarm";
    public static final String PREF_KEY_EXTERNAL_PLAYERS_CONTROL = "pref_cat_systemui_extermal_players_control";
    /**
     * Stored as a numeric string; onCreate offers the values "0" to "8", and "0", the default,
     * disables the battery icon size slider.
     */
    public static final String PREF_KEY_BATTERY_STYLE = "pref_cat_systemui_battery_style";
    public static final String PREF_KEY_MOBILE_DATA_SIM_ALLOWED = "pref_cat_systemui_mobile_data_sim_allowed";
    public static final String PREF_KEY_SHOW_MOBILE_DATA_USAGE= "pref_cat_systemui_show_mobile_data_usage";
    public static final String PREF_KEY_STATUSBAR_SHOW_NETWORK_SPEED= "pref_cat_systemui_statusbar_show_network_speed";
    public static final String PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE = "pref_cat_systemui_statusbar_battery_size_override";
    /**
     * Read by the icon size slider preview: when true, which is the default there, the battery
     * keeps its own stored size while the icon size changes.
     */
    public static final String PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE_ENABLE = "pref_cat_systemui_statusbar_battery_size_override_enable";
    public static final String PREF_KEY_STATUSBAR_ICONS_SIZE = "pref_cat_systemui_statusbar_icons_size";
    public static final String PREF_KEY_STATUSBAR_ICONS_GAP = "pref_cat_systemui_statusbar_icons_gap";
    public static final String PREF_KEY_STATUSBAR_CLOCK_POSITION = "pref_cat_systemui_statusbar_clock_position";
    public static final String PREF_KEY_STATUSBAR_ALWAYS_HIDE_ALARM_ICON = "pref_cat_systemui_statusbar_always_hide_alarm_icon";
    public static final String PREF_KEY_SHOW_LUNAR_CALENDAR = "pref_cat_systemui_show_lunar_calendar";
    public static final String PREF_KEY_STATUSBAR_ICON_WHITE_COLOR = "pref_cat_systemui_statusbar_icon_white_color";
    public static final String PREF_KEY_STATUSBAR_ICON_BLACK_COLOR = "pref_cat_systemui_statusbar_icon_black_color";
    public static final String PREF_KEY_STATUSBAR_FIX_NOTIFICATIONS_ICONS = "pref_cat_systemui_statusbar_fix_notifications_icons";
    public static final String PREF_KEY_STATUSBAR_FIX_NOTIFICATIONS_ACTION_BUTTONS = "pref_cat_systemui_statusbar_fix_notifications_action_buttons";
    
    /**
     * Broadcast by onSharedPreferenceChanged with the extras "key", holding the changed key, and
     * "val", holding its new boolean or string value.
     */
    public static final String ACTION_PREF_HWKEY_CHANGED = "xnubiaui.intent.action.PREF_HWKEY_CHANGED";
    
    public static final String ACTION_SINGLE_HAND = "xnubiaui.intent.action.SINGLE_HAND";
    
    public static final String ACTION_SPLIT_SCREEN = "xnubiaui.intent.action.SPLIT_SCREEN";
    
    public static final String PREF_KEY_BACK_LONG_PRESS_TO_UNLOCK = "pref_cat_security_back_longpress_to_unlock";
    public static final String PREF_KEY_BACK_LONG_PRESS_TO_UNLOCK_DELAY = "pref_cat_security_back_longpress_to_unlock_delay";
    
    public static final String PREF_KEY_SECURITY_TIME_PIN = "pref_cat_security_time_pin";
    
    public static final String PREF_KEY_SHOW_NAVIGATION_BAR = "pref_cat_settings_show_naviagation_bar";
    public static final String PREF_KEY_DISABLE_NUBIA_ACCOUNT = "pref_cat_settings_disable_nubia_account";
    public static final String PREF_KEY_DISABLE_USB_CONNECTION_SOUND = "pref_cat_settings_disable_usb_connection_sound";
    public static final String PREF_KEY_DISABLE_ALWAYS_POPUP_USB_CONNECTION_DIALOG = "pref_cat_settings_disable_always_popup_usb_computer_connection_option";
    public static final String PREF_KEY_DISABLE_DATA_USAGE_RESTRICTED_NOTIFICATION = "pref_cat_settings_disable_data_usage_restricted_notification";
    public static final String PREF_KEY_ALLOW_DISABLE_LOCKSCREEN = "pref_cat_settings_allow_disable_lockscreen";
    public static final String PREF_KEY_ALLOW_RADIO_WITHOUT_ANT = "pref_cat_settings_allow_radio_without_ant";
    public static final String PREF_KEY_ALLOW_TURN_ON_OFF_SIM = "pref_cat_settings_allow_turn_on_off_sim";
    public static final String PREF_KEY_GESTURE_ENABLE = "pref_cat_settings_gesture_enable";
    public static final String PREF_KEY_BREATHINGLIGHT_ENABLE = "pref_cat_breathinglight_settings_enable";
    public static final String PREF_KEY_BREATHINGLIGHT_FADE_TIME = "pref_cat_breathinglight_fade_time";
    public static final String PREF_KEY_BREATHINGLIGHT_FULL_ON_TIME = "pref_cat_breathinglight_full_on_time";
    public static final String PREF_KEY_BREATHINGLIGHT_FULL_OFF_TIME = "pref_cat_breathinglight_full_off_time";
    public static final String PREF_KEY_BREATHINGLIGHT_NOTIFICATIONS_LEDS = "pref_cat_breathinglight_notifications_leds";
    
    public static final String PREF_KEY_CONTACTS_CLEAR_KEYPAD_AFTER_CALL = "pref_cat_contacts_clear_keypad_after_call";
    public static final String PREF_KEY_CONTACTS_CALLLOG_MULTILINE = "pref_cat_contacts_callog_multiline";
    public static final String PREF_KEY_CONTACTS_CALLLOG_TAP_DIAL_SIM= "pref_cat_contacts_callog_tap_dial_sim";
    public static final String PREF_KEY_CONTACTS_DIAL_KEY1_COLOR = "pref_cat_contacts_dial_key1_color";
    public static final String PREF_KEY_CONTACTS_DIAL_KEY1_OPERATOR_LOGO = "pref_cat_contacts_dial_key1_operator_logo";
    public static final String PREF_KEY_CONTACTS_DIAL_KEY2_COLOR = "pref_cat_contacts_dial_key2_color";
    public static final String PREF_KEY_CONTACTS_DIAL_KEY2_OPERATOR_LOGO = "pref_cat_contacts_dial_key2_operator_logo";
    public static final String PREF_KEY_CONTACTS_MAKE_SWIPE_LIST_ITEM = "pref_cat_contacts_make_swipe_list_item";
    public static final String PREF_KEY_CONTACTS_CALL_BY_SWIPE = "pref_cat_contacts_call_by_swipe";
    public static final String PREF_KEY_CONTACTS_HIDE_GEOCODE = "pref_cat_contacts_hide_geocode";
    public static final String PREF_KEY_CONTACTS_HIDE_YELLOWPAGE = "pref_cat_contacts_hide_yellowpage";
    public static final String PREF_KEY_CONTACTS_SHOW_CALL_TYPE = "pref_cat_contacts_show_call_type";
    public static final String PREF_KEY_DONT_SHOW_CONTACTS_WITHOUT_PHONE_NUMBER = "pref_cat_contacts_dont_show_contacts_without_phone_number";
    public static final String PREF_KEY_CONTACTS_ALLOW_CHANGE_ORIENTATION = "pref_cat_contacts_allow_change_orientation";
    public static final String PREF_KEY_CONTACTS_SHOW_OPERATOR_LOGO_IN_DIAL_KEY = "pref_cat_contacts_show_operator_logo_in_dial_key";
    public static final String PREF_KEY_CONTACTS_FIX_RUS_T9 = "pref_cat_contacts_fix_rus_t9";
    public static final String PREF_KEY_CONTACTS_FIX_DIALER_LAYOUT = "pref_cat_contacts_fix_dialer_layout";
    public static final String PREF_KEY_CONTACTS_DIALPAD_SECONDARY_TEXT_COLOR = "pref_cat_contacts_dialpad_secondary_text_color";
    public static final String PREF_KEY_CONTACTS_RUSSIAN_QUICK_NAVIGATION_BAR = "pref_cat_contacts_russian_quick_navigation_bar";
    
    public static final String PREF_KEY_MMS_ALLOW_CHANGE_ORIENTATION = "pref_cat_mms_allow_change_orientation";
    
    public static final String PREF_KEY_QUICKCONTACT_FOTO_SIZE = "pref_cat_quickcontact_foto_size";
    public static final String PREF_KEY_QUICKCONTACT_FULL_FOTO_TOP_CROP = "pref_cat_quickcontact_full_foto_top_crop";
    public static final String PREF_KEY_QUICKCONTACT_MULTILINE_ITEMS = "pref_cat_quickcontact_multiline_items";
    
    public static final String PREF_KEY_DESKCLOCK_BIG_ALARM_DESCRIPTION_TEXT_SIZE = "pref_cat_deskclock_big_alarm_description_text_size";
    public static final String PREF_KEY_DESKCLOCK_NO_ALARM_DESCRIPTION_LIMIT = "pref_cat_deskclock_no_alarm_description_limit";
    public static final String PREF_KEY_DESKCLOCK_ALARM_DESCRIPTION_MULTILINE = "pref_cat_deskclock_alarm_description_multiline";
    
    /**
     * ARGB colors with alpha 0xC6. White is the preview's icon tint and black its background, and
     * each is also the value a long press writes back for the matching status bar color key.
     */
    private final int status_bar_icon_white = 0xC6FFFFFF;
    private final int status_bar_icon_black = 0xC64A4A4A;
    private final int status_bar_icon_other = 0xC6E4E4E4;
    
	/**
	 * Static so the anonymous slider listeners and StatusBarDemo can read it. It is assigned in
	 * onCreate from the preference screen and registered for change callbacks only between onStart
	 * and onStop.
	 */
	private static SharedPreferences mPrefs;
	/**
	 * Label text that SetPrefCurVal appends to summaries and later searches for to cut the old
	 * value off; it must be set before the first SetPreferencesCurVal call.
	 */
	private static String CurValStr;
	/**
	 * Both flags come from the default locale's language code in onCreate and decide which
	 * locale-only preferences stay in the tree.
	 */
	private static boolean IsRuLocale;
	private static boolean IsChineseLocale;
	/**
	 * Cached preferences that onSharedPreferenceChanged enables, disables or unchecks when a
	 * related key changes.
	 */
	private CheckBoxPreference mCircularWorkspace;
	private CheckBoxPreference mHomeDoubletapOnLockScreen;
	private CheckBoxPreference mExternalPlayersControl;
	private CheckBoxPreference mFullFotoTopCrop;
	private SliderPreference mStatusBarIconsSize;
    private SliderPreference mBatteryIconSize;
    private SliderPreference mStatusBarIconsGap;
	/**
	 * Reflective handle on PreferenceScreen's private list view. If the lookup fails it stays
	 * null, the read in onPreferenceTreeClick throws and is swallowed, and no long-press reset is
	 * attached.
	 */
	private Field field_mListView;
	
    /**
     * Only assigned in onCreate; StatusBarDemo uses them for the tint of every preview icon and
     * for the dialog background.
     */
    private int mStatusBarIconColor;
    private int mStatusBarBackgroundColor;
    /**
     * Drives the preview in the icon size slider dialog. Each dialog creation builds a fresh
     * StatusBarDemo and seeds it with the stored sizes, defaulting to 12 for icons, 12 for the
     * battery and 6 for the gap. Slider moves here change only what the preview shows.
     */
    SliderPreference.SliderDialogListener mStatusbarIconsSizeListener = new SliderPreference.SliderDialogListener() {
        StatusBarDemo sbd;
        boolean isBatteryIconSizeOverride;
        int statusbar_icons_size,statusbar_battery_icon_size,statusbar_icons_gap;
        @Override
        public void onCreateSliderDialogView(LinearLayout container) {
    	    sbd = new StatusBarDemo(container);
	        isBatteryIconSizeOverride = mPrefs.getBoolean(PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE_ENABLE,true);
    	    statusbar_icons_size  = mPrefs.getInt(MainActivity.PREF_KEY_STATUSBAR_ICONS_SIZE,12);
	        statusbar_battery_icon_size  = mPrefs.getInt(MainActivity.PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE,12);
	        statusbar_icons_gap  = mPrefs.getInt(MainActivity.PREF_KEY_STATUSBAR_ICONS_GAP,6);
	        sbd.setIconsSize(statusbar_icons_size);
	        if (isBatteryIconSizeOverride) sbd.setBatterySize(statusbar_battery_icon_size);
	        sbd.setIconsGap(statusbar_icons_gap);
    	}
        
		// setIconsSize also rescales the battery by the icon scale, so when the override is on,
		// the stored battery size is applied again right after; without that step the battery
		// would follow the icon slider.
		@Override
		public void onProgressChanged(int val) {
			sbd.setIconsSize(val);
	        if (isBatteryIconSizeOverride) sbd.setBatterySize(statusbar_battery_icon_size);
		}

    };
    /**
     * Preview for the battery size slider. Unlike the icon listener, it applies the stored battery
     * size regardless of the override flag, and a slider move resizes only the battery.
     */
    SliderPreference.SliderDialogListener mBatteryIconSizeListener = new SliderPreference.SliderDialogListener() {
        StatusBarDemo sbd;
        int statusbar_icons_size,statusbar_battery_icon_size,statusbar_icons_gap;
        @Override
        public void onCreateSliderDialogView(LinearLayout container) {
    	    sbd = new StatusBarDemo(container);
    	    statusbar_icons_size  = mPrefs.getInt(MainActivity.PREF_KEY_STATUSBAR_ICONS_SIZE,12);
	        statusbar_battery_icon_size  = mPrefs.getInt(MainActivity.PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE,12);
	        statusbar_icons_gap  = mPrefs.getInt(MainActivity.PREF_KEY_STATUSBAR_ICONS_GAP,6);
	        sbd.setIconsSize(statusbar_icons_size);
	        sbd.setBatterySize(statusbar_battery_icon_size);
	        sbd.setIconsGap(statusbar_icons_gap);
    	}
        
		@Override
		public void onProgressChanged(int val) {
	        sbd.setBatterySize(val);
		}

    };
    /**
     * Preview for the icon gap slider; a move sets only the right margin of each icon.
     */
    SliderPreference.SliderDialogListener mStatusbarIconsGapListener = new SliderPreference.SliderDialogListener() {
        StatusBarDemo sbd;
        int statusbar_icons_size,statusbar_battery_icon_size,statusbar_icons_gap;
        @Override
        public void onCreateSliderDialogView(LinearLayout container) {
    	    sbd = new StatusBarDemo(container);
    	    statusbar_icons_size  = mPrefs.getInt(MainActivity.PREF_KEY_STATUSBAR_ICONS_SIZE,12);
	        statusbar_battery_icon_size  = mPrefs.getInt(MainActivity.PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE,12);
	        statusbar_icons_gap  = mPrefs.getInt(MainActivity.PREF_KEY_STATUSBAR_ICONS_GAP,6);
	        sbd.setIconsSize(statusbar_icons_size);
	        sbd.setBatterySize(statusbar_battery_icon_size);
	        sbd.setIconsGap(statusbar_icons_gap);
    	}
        
		@Override
		public void onProgressChanged(int val) {
	        sbd.setIconsGap(val);
		}

    };
    
	/**
	 * The order of steps matters: the storage mode is set before the preference XML is inflated,
	 * mPrefs is read only after inflation, and CurValStr is set before summaries are filled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		mStatusBarIconColor = status_bar_icon_white;
		mStatusBarBackgroundColor = status_bar_icon_black;

		final ActionBar ab = getActionBar();
		// Title is the app name, " - ", the version label, a space and the version string.
		ab.setTitle(getString(R.string.app_name) + " - " + getString(R.string.version_str) + " " + getString(R.string.version));
		
		// If the private field is missing, the stack trace is printed and field_mListView stays
		// null.
		try {
			field_mListView = PreferenceScreen.class.getDeclaredField("mListView");
			field_mListView.setAccessible(true);
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		}
		
		setContentView(R.layout.activity_main);
		
		// Example: a Russian default locale gives "ru", which keeps the four Russian-only contacts
		// entries and leaves IsChineseLocale false.
		String lang = Locale.getDefault().getLanguage();
		
		if(lang.equals("ru")){IsRuLocale=true;}
		else {IsRuLocale=false;}
		
		if(lang.equals("zh")){IsChineseLocale=true;}
		else {IsChineseLocale=false;}
		
		// MODE_WORLD_READABLE lets other processes read this preferences file. It is set before
		// addPreferencesFromResource so that the SharedPreferences the manager opens use this
		// mode.
		getPreferenceManager().setSharedPreferencesMode(MODE_WORLD_READABLE);
		
		addPreferencesFromResource(R.xml.preferences);
		
		// mPrefs is the same default preferences object every preference in the tree writes to.
		mPrefs = getPreferenceScreen().getSharedPreferences();

		PreferenceScreen mSystemUIPreferences = (PreferenceScreen) findPreference(
				"pref_cat_systemui");
		
		PreferenceScreen mContactsPreferences = (PreferenceScreen) findPreference(
				"pref_cat_contacts");
		
		ColorPickerPreference preference = (ColorPickerPreference) findPreference(PREF_KEY_CONTACTS_DIAL_KEY1_COLOR);

		// Operator logo choices come from generated resource fields whose names start with
		// "operator_logo_". The temporary arrays are sized to all drawable fields as an upper
		// bound, and Offset counts the matches.
		Field[] fields = R.drawable.class.getDeclaredFields();
		
		int Offset = 0;
		
		CharSequence[] Drawables = new CharSequence[fields.length]; 
		
		int[] DrawablesIds = new int[fields.length];
		
		for (Field field : fields) {

			int drawableId;
			String drawableName;

			try {
				// The fields are static, so the object passed to getInt is ignored; a field that
				// can't be read as an int is skipped.
				drawableId = field.getInt(R.drawable.class);
				drawableName = field.getName();

			} catch (Exception e) {
				continue;
			}

			if (drawableName.startsWith("operator_logo_")) {
				Drawables[Offset] = drawableName;
				DrawablesIds[Offset] = drawableId;
				Offset ++;
			}

		}
		
		// Slot 0 is the "auto" entry with value "0" and no icon. Each logo follows with empty
		// text, its drawable name as the value and its id as the icon. Example: three matching
		// drawables give four entries, with the values "0" and the three names.
		CharSequence[] Entries = new CharSequence[Offset + 1];
		CharSequence[] EntryValues = new CharSequence[Offset + 1];
		int[] EntryIcons = new int[Offset + 1];
		
		Entries[0] = getResources().getString(R.string.operator_logo_auto);
		EntryValues[0] = "0";
		EntryIcons[0] = 0;
		for (int i = 0; i < Offset; i++) {
			  
			Entries[i + 1] = "";
			EntryValues[i + 1] = Drawables[i];
			EntryIcons[i + 1] = DrawablesIds[i];

		}
		
		// Both SIM dial key logo preferences share the same three arrays.
		IconListPreference Operator1Logo = (IconListPreference) findPreference(PREF_KEY_CONTACTS_DIAL_KEY1_OPERATOR_LOGO);
		Operator1Logo.setEntries(Entries);
		Operator1Logo.setEntryValues(EntryValues);
		Operator1Logo.setEntryIcons(EntryIcons);
		Operator1Logo.setDefaultValue("0");
		
		IconListPreference Operator2Logo = (IconListPreference) findPreference(PREF_KEY_CONTACTS_DIAL_KEY2_OPERATOR_LOGO);
		Operator2Logo.setEntries(Entries);
		Operator2Logo.setEntryValues(EntryValues);
		Operator2Logo.setEntryIcons(EntryIcons);
		Operator2Logo.setDefaultValue("0");
		
		// A stored value that is no longer among the entry values, such as the name of a drawable
		// that no longer exists, is reset to "0".
		if(Operator1Logo.findIndexOfValue(Operator1Logo.getValue()) < 0)Operator1Logo.setValue("0");
		if(Operator2Logo.findIndexOfValue(Operator2Logo.getValue()) < 0)Operator2Logo.setValue("0");
		
	    IconListPreference batteryStyle = (IconListPreference) findPreference(PREF_KEY_BATTERY_STYLE);
	    // Nine entries; only the default has text, and the others are shown by their preview
	    // bitmap. The value order "0","1","2","3","4","7","8","5","6" must stay aligned with the
	    // bitmap order returned by getBatteryBitmaps, and the numbers must match the cases in
	    // StatusBarDemo's switch.
	    batteryStyle.setEntries(new CharSequence[] { getString(R.string.string_default), "", "" , "" , "" , "" , "" , "" , "" });
	    batteryStyle.setEntryValues(new CharSequence[] { "0", "1", "2", "3" , "4", "7", "8", "5", "6"});
	    batteryStyle.setEntryDrawables(getBatteryBitmaps());
	    batteryStyle.setDefaultValue("0");
	    
		// Outside a Russian locale, the four Russian-specific contacts preferences are removed
		// from their screen.
		if(!IsRuLocale) {
	        mContactsPreferences.removePreference(mContactsPreferences.findPreference(PREF_KEY_CONTACTS_FIX_RUS_T9));
	        mContactsPreferences.removePreference(mContactsPreferences.findPreference(PREF_KEY_CONTACTS_FIX_DIALER_LAYOUT));
	        mContactsPreferences.removePreference(mContactsPreferences.findPreference(PREF_KEY_CONTACTS_DIALPAD_SECONDARY_TEXT_COLOR));
	        mContactsPreferences.removePreference(mContactsPreferences.findPreference(PREF_KEY_CONTACTS_RUSSIAN_QUICK_NAVIGATION_BAR));
		}
		else {
			CheckBoxPreference mFixRusT9 = (CheckBoxPreference) findPreference(PREF_KEY_CONTACTS_FIX_RUS_T9);
			
			// The summary is expected to be a plain String containing a line break; everything
			// from the first break to the end is shown bold and red.
			String mSummaryStr = (String) mFixRusT9.getSummary();
			
			SpannableString spannableString = new SpannableString(mSummaryStr);
		    int pos = mSummaryStr.indexOf("\n");
		    spannableString.setSpan(new StyleSpan(Typeface.BOLD), pos, mSummaryStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    spannableString.setSpan(new ForegroundColorSpan(Color.RED), pos, mSummaryStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    mFixRusT9.setSummary(spannableString);
		}
		
		// The lunar calendar option is kept only for a Chinese locale.
		if (!IsChineseLocale) mSystemUIPreferences.removePreference(mSystemUIPreferences.findPreference(PREF_KEY_SHOW_LUNAR_CALENDAR));
		
	    CurValStr = getString(R.string.pref_current_value);

		mHomeDoubletapOnLockScreen = (CheckBoxPreference) findPreference(
				PREF_KEY_HOME_DOUBLETAP_ON_LOCKSCREEN_LOCKSCREEN);
		
		mExternalPlayersControl = (CheckBoxPreference) findPreference(
				PREF_KEY_EXTERNAL_PLAYERS_CONTROL);
		
		// Home double-tap on the lock screen and external players control are kept mutually
		// exclusive. This step applies the rule to the stored state at start, and
		// onSharedPreferenceChanged keeps it afterwards.
		if (mHomeDoubletapOnLockScreen.isChecked())	mExternalPlayersControl.setChecked(false);

		// Each slider gets its own listener, so its dialog preview reacts only to that slider.
		mStatusBarIconsSize = (SliderPreference) findPreference(PREF_KEY_STATUSBAR_ICONS_SIZE);
		mStatusBarIconsSize.setSliderDialogListener(mStatusbarIconsSizeListener);
		
		mBatteryIconSize = (SliderPreference) findPreference(PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE);
		mBatteryIconSize.setSliderDialogListener(mBatteryIconSizeListener);
		
		mStatusBarIconsGap = (SliderPreference) findPreference(PREF_KEY_STATUSBAR_ICONS_GAP);
		mStatusBarIconsGap.setSliderDialogListener(mStatusbarIconsGapListener);

		// Battery style "0" means the default battery, so the separate battery size override is
		// switched off and greyed out.
		if (Integer.valueOf(mPrefs.getString(PREF_KEY_BATTERY_STYLE,"0")).intValue() == 0) {
			mBatteryIconSize.setEnabled(false);
			mBatteryIconSize.setChecked(false);
		}
		
		// Fills the current-value line for the whole tree, starting at the root preference keyed
		// "preferences".
		SetPreferencesCurVal(findPreference("preferences"));
		
		mCircularWorkspace = (CheckBoxPreference) findPreference(
				PREF_KEY_LAUNCHER_CIRCULAR_WORKSPACE_ENABLE);

		mFullFotoTopCrop = (CheckBoxPreference) findPreference(
				PREF_KEY_QUICKCONTACT_FULL_FOTO_TOP_CROP);
		
		// Full-photo top crop only applies to quick contact photo size "3", so it is enabled only
		// for that value.
		int quickcontact_foto_size = Integer.valueOf(mPrefs.getString(PREF_KEY_QUICKCONTACT_FOTO_SIZE,"0")).intValue();
		
		if(quickcontact_foto_size == 3){
			mFullFotoTopCrop.setEnabled(true);
		}
		else {
			mFullFotoTopCrop.setEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the two menu items handled here and defers everything else to the
		// superclass.
		boolean processed = true;
		int id = item.getItemId();
		if (id == R.id.menu_action_export_preferences) {
			// Export picks a directory and writes the preferences file there; import picks an .xml
			// file and merges it into mPrefs.
			new FileChooser(MainActivity.this, FileChooser.ChooseType.DIR)
					.setFileListener(new FileChooser.FileSelectedListener() {
						public void fileSelected(File file) {
							saveSharedPreferences(file);
						}
					}).showDialog();
			
		}
		else if (id == R.id.menu_action_import_preferences) {
			new FileChooser(MainActivity.this, FileChooser.ChooseType.FILE).setExtension("xml").setFileListener(new FileChooser.FileSelectedListener() {
				public void fileSelected(File file) {
					ImportPreferences(file, mPrefs);
				}
			}).showDialog();
		}
		else processed = super.onOptionsItemSelected(item);
		return processed;
	}
	
	@Override
	public void onPause() {
		super.onPause();		
	}
	
	/**
	 * Because the listener is registered here and removed in onStop, changes made while the
	 * activity is stopped trigger no toast, broadcast or summary update.
	 */
	@Override
    public void onStart() {
        super.onStart();
        mPrefs.registerOnSharedPreferenceChangeListener(this);
    }
	
	@Override
    public void onStop() {
    	mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

	/**
	 * Reacts to each committed change in mPrefs in three stages: first it keeps dependent
	 * preferences in step, then it refreshes the summary of the changed preference, then it either
	 * broadcasts or shows a toast.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		
		// Turning the left screen disable off also unchecks circular workspace; turning it on
		// leaves circular workspace as it is.
		if (key.equals(PREF_KEY_LAUNCHER_LEFT_SCREEN_DISABLE)) {
			if (!prefs.getBoolean(PREF_KEY_LAUNCHER_LEFT_SCREEN_DISABLE,
					false)) {
				mCircularWorkspace.setChecked(false);
			}
		}
		else if (key.equals(PREF_KEY_QUICKCONTACT_FOTO_SIZE)) {
			if (Integer.valueOf(prefs.getString(
					PREF_KEY_QUICKCONTACT_FOTO_SIZE,"0")).intValue() == 3) {
				mFullFotoTopCrop.setEnabled(true);
			}
			else {
				mFullFotoTopCrop.setEnabled(false);
			}
		}
		else if (key.equals(PREF_KEY_HOME_DOUBLETAP_ON_LOCKSCREEN_LOCKSCREEN)) {
			// Unchecking the other checkbox commits another change and re-enters this method for
			// that key. That call finds its own box unchecked and stops, so the pair does not
			// loop.
			if (mHomeDoubletapOnLockScreen.isChecked()) {
				mExternalPlayersControl.setChecked(false);
			}
		}
		else if (key.equals(PREF_KEY_EXTERNAL_PLAYERS_CONTROL)) {
			if (mExternalPlayersControl.isChecked()) {
				mHomeDoubletapOnLockScreen.setChecked(false);
			}
		}
		else if (key.equals(PREF_KEY_BATTERY_STYLE)) {
			// Same rule as in onCreate: style "0" unchecks and disables the battery size override,
			// and any other style enables it without checking it.
			if (Integer.valueOf(mPrefs.getString(PREF_KEY_BATTERY_STYLE,"0")).intValue() == 0) {
				mBatteryIconSize.setChecked(false);
				mBatteryIconSize.setEnabled(false);
			}
			else {
				mBatteryIconSize.setEnabled(true);
			}
		}
		
		// Any failure while refreshing the summary, such as a preference whose summary is not a
		// plain String, is ignored so that the broadcast or toast still follows.
		try {
			SetPrefCurVal(findPreference(key));
		}
		catch (Exception e){
			
		}
		
		// Menu, home and back key settings (except home double-tap on lock screen) and the
		// hardware key disable switch are pushed live as a broadcast; every other change only
		// shows the restart toast. Example: "pref_cat_keys_back_doubletap_enable" sends a boolean
		// "val", while "pref_cat_keys_back_longpress_action" sends its string value.
		if (key.contains("pref_cat_keys_menu") || 
				(key.contains("pref_cat_keys_home") && !key.equals(PREF_KEY_HOME_DOUBLETAP_ON_LOCKSCREEN_LOCKSCREEN))||
				key.contains("pref_cat_keys_back") || key.equals(PREF_KEY_DISABLE_HW_KEYS)) {
			
			final Intent launchIntent = new Intent(ACTION_PREF_HWKEY_CHANGED);
			launchIntent.putExtra("key", key);		
			
			if (key.contains("enable") || key.contains("disable")) {
				launchIntent.putExtra("val", prefs.getBoolean(key, false));
			}else{
				launchIntent.putExtra("val", prefs.getString(key,"0"));
			}
			
			sendBroadcast(launchIntent);
		} 
		else {
			Toast.makeText(this,R.string.need_xposed_restart,Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Accepts every new value unchanged.
	 */
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		return true;
	}
	
	/**
	 * Opening a nested screen attaches this activity as the long-press listener of that screen's
	 * list view, read through the reflected field; any failure there is ignored. The "about" item
	 * starts AboutFragment, and every click is reported as handled.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen prefScreen,
			Preference pref) {

		if (pref instanceof PreferenceScreen) {

			try {
				ListView mListView = (ListView) field_mListView.get(pref);
				if (mListView != null) {
					mListView.setOnItemLongClickListener(this);
				}

			} catch (Throwable t) {
			}

		} else if (pref.getKey().equals("about")) {
			Intent intent = new Intent(this, AboutFragment.class);
			startActivity(intent);
		}

		return true;
	}
	
	/**
	 * Rebuilds a summary as its original text, a line break, CurValStr, a space and the current
	 * value; only list, edit text and slider preferences are changed. An earlier value line is cut
	 * off first by searching for "\n" plus CurValStr, so a repeat call replaces it instead of
	 * adding another. Example: summary "Size" with slider value 14 becomes "Size", a break, the
	 * label and " 14"; a later value of 16 replaces the 14.
	 */
	@SuppressWarnings("deprecation")
	private void SetPrefCurVal(Preference preference){
	    String val = "";
	    boolean needProcess = false;
		int index;
		
	    if (preference instanceof ListPreference) {
	        ListPreference list_preference = (ListPreference) preference;
	        // A list value that is not among the entry values leaves the summary untouched. For
	        // list entries with empty text, such as the non-default battery styles, the appended
	        // value is empty.
	        index = list_preference.findIndexOfValue(list_preference.getValue());
			if(index == -1) return;
	        val = (String) list_preference.getEntries()[index];
	        needProcess = true;
	    }
	    else {
	        if (preference instanceof EditTextPreference) {
	            EditTextPreference text_preference = (EditTextPreference) preference;
	            val = text_preference.getText();
	            needProcess = true;
	        }
	        else if (preference instanceof SliderPreference) {
	            SliderPreference slider_preference = (SliderPreference) preference;
	            val = String.valueOf(slider_preference.getValue());
	            needProcess = true;
	        }
	    }

	    if (needProcess)
	    {
	        String Summary = (String) preference.getSummary();

	        int s = Summary.indexOf("\n"+CurValStr);
	        // indexOf gives -1 when no earlier value line exists, and then the whole summary is
	        // kept.
	        if(s>0){
	            Summary = Summary.substring(0,s);
	        }

	        Summary = Summary+"\n"+ CurValStr +" "+val;

	        preference.setSummary(Summary);
	    }
	}

	/**
	 * Long-pressing one of the four color preferences restores its fixed default. onColorChanged
	 * updates the picker, and the commit stores the value, which also triggers
	 * onSharedPreferenceChanged. Other items are ignored, and the long press is always reported as
	 * consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {

		ListView listView = (ListView) parent;
		ListAdapter listAdapter = listView.getAdapter();
		Object item = listAdapter.getItem(position);
		
		if (item != null && item instanceof Preference) {
			Preference preference = (Preference) item;
			if (preference.getKey().equals(PREF_KEY_CONTACTS_DIAL_KEY1_COLOR)) {
				((ColorPickerPreference) preference).onColorChanged(0xFF45BF39);
				mPrefs.edit().putInt(PREF_KEY_CONTACTS_DIAL_KEY1_COLOR, 0xFF45BF39).commit();
			}
			else if (preference.getKey().equals(PREF_KEY_CONTACTS_DIAL_KEY2_COLOR)) {
				((ColorPickerPreference) preference).onColorChanged(0xFF00B8F5);
				mPrefs.edit().putInt(PREF_KEY_CONTACTS_DIAL_KEY2_COLOR, 0xFF00B8F5).commit();
			}
			else if (preference.getKey().equals(PREF_KEY_STATUSBAR_ICON_WHITE_COLOR)) {
				((ColorPickerPreference) preference).onColorChanged(status_bar_icon_white);
				// The status bar colors reset to the same constants the preview uses for icon tint
				// and background.
				mPrefs.edit().putInt(PREF_KEY_STATUSBAR_ICON_WHITE_COLOR, status_bar_icon_white).commit();
			}
			else if (preference.getKey().equals(PREF_KEY_STATUSBAR_ICON_BLACK_COLOR)) {
				((ColorPickerPreference) preference).onColorChanged(status_bar_icon_black);
				mPrefs.edit().putInt(PREF_KEY_STATUSBAR_ICON_BLACK_COLOR, status_bar_icon_black).commit();
			}
		}

		return true;
	}
	
	/**
	 * YIQ luma with weights per thousand of red 299, green 587 and blue 114, giving 0 to 255.
	 * Example: white (255,255,255) gives 255000/1000 = 255, and pure red gives 76245/1000 = 76
	 * after integer division.
	 */
	@SuppressWarnings("unused")
	private static int calculateYiqLuma(int color) {
		return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114)
				/ 1000;
	}
	
    /**
     * Copies the default preferences file, as last written to disk, to the chosen directory as
     * XnubiaUI_preferences.xml. The source path files/../shared_prefs resolves to the shared_prefs
     * folder beside files. A failed copy shows an "Error!" toast.
     */
    private void saveSharedPreferences(File path) {
        File prefsFile = new File(new File(getFilesDir(), "../shared_prefs"), getPackageName() + "_preferences.xml");
        File outFile = new File(path, "XnubiaUI_preferences.xml");
        try {
			copyFile(prefsFile, outFile);
		} catch (IOException e) {
			Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Creates missing parent folders and the destination file, then copies the whole source
     * through file channels. Opening the output stream truncates an existing destination, so its
     * old content is replaced. Both channels are closed even when the transfer throws.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException
    {
    	
      if (!destFile.getParentFile().exists())
    	destFile.getParentFile().mkdirs();

      if (!destFile.exists())
        destFile.createNewFile();

      FileChannel source = null;
      FileChannel destination = null;

      try {
        // If the source cannot be opened, the destination file has already been created by the
        // steps above and stays empty.
        source = new FileInputStream(sourceFile).getChannel();
        destination = new FileOutputStream(destFile).getChannel();
        destination.transferFrom(source, 0, source.size());

      } finally {
        if (source != null) {
          source.close();
        }
        if (destination != null) {
          destination.close();
        }
      }
    }
    
    /**
     * The file is copied into this app's shared_prefs folder as import.xml, so
     * getSharedPreferences("import") can parse it with the platform's own XML format. Android keeps
     * it cached by name: MODE_MULTI_PROCESS re-reads the file when its size or time differ, and
     * clearing it after reading makes the next import's copy differ. Only
     * Boolean, String and Integer values are taken over; other stored types are dropped. Values
     * equal to the current ones are skipped. All writes go into one commit, and the temporary copy
     * is deleted afterwards. Any failure ends the import without a message.
     */
    void ImportPreferences(File importFile, SharedPreferences prefs){
        try {
        	File prefsFile = new File(new File(getFilesDir(), "../shared_prefs"), "import.xml");
            if (importFile.exists()) {
            	MainActivity.copyFile(importFile, prefsFile);
            	
            	SharedPreferences importPrefs = this.getSharedPreferences("import", MODE_MULTI_PROCESS);
                
                Map<String, ?> allImportPrefs = importPrefs.getAll();
                importPrefs.edit().clear().commit();
                Map<String, ?> allPrefs = prefs.getAll();
                
                SharedPreferences.Editor editor = prefs.edit();
                
                
                // An imported key that is missing from the current prefs counts as different,
                // because get returns null, and is added. Example: an imported Integer 14 against
                // a stored Integer 14 is skipped, and against 12 it is written.
                for (Map.Entry<String, ?> entry : allImportPrefs.entrySet()) {
                	Object val = entry.getValue();
                	String key = entry.getKey();
                    try {
                    	if (!val.equals(allPrefs.get(key))) {
	                    	if (val instanceof Boolean)editor.putBoolean(key, (Boolean)val);
	                    	else if (val instanceof String)editor.putString(key, (String)val);
	                    	else if (val instanceof Integer)editor.putInt(key, (Integer)val);
                    	}
                    } catch (Exception ex) {

                    }
                }
                // The commit calls onSharedPreferenceChanged for the written keys, so one import
                // can send several broadcasts and toasts.
                editor.commit();
                prefsFile.delete();
            }
        } catch (Exception e) {
        	e.getMessage();
            
        }
    }
    
    /**
     * Renders a preview of each non-default battery style at level 50, not charging, in the same
     * color as status_bar_icon_black. The bar styles go onto 108×54 ARGB_8888 bitmaps, and the two
     * circle styles onto 108×108.
     */
    private Bitmap[] getBatteryBitmaps(){
    	  final int color = 0xC64A4A4A;
    	  final int level = 50;
    	  final int w = 108;
    	  final int h = 54;
    	  final BatteryDrawer battery1 = new NewBattery(null,NewBattery.Style.NORMAL);
    	  battery1.setColor(color);
    	  battery1.setIsCharging(false);
    	  battery1.setLevel(level);
    	  Bitmap bitmap1 = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
    	  Canvas canvas1 = new Canvas(bitmap1);
    	  battery1.draw(canvas1);
    	  final BatteryDrawer battery2 = new NewBattery(null,NewBattery.Style.BOLD);
    	  battery2.setColor(color);
    	  battery2.setIsCharging(false);
    	  battery2.setLevel(level);
    	  Bitmap bitmap2 = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
    	  Canvas canvas2 = new Canvas(bitmap2);
    	  battery2.draw(canvas2);
    	  final BatteryDrawer battery3 = new NewBattery(null,NewBattery.Style.FILL_NORMAL);
    	  battery3.setColor(color);
    	  battery3.setIsCharging(false);
    	  battery3.setLevel(level);
    	  Bitmap bitmap3 = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
    	  Canvas canvas3 = new Canvas(bitmap3);
    	  battery3.draw(canvas3);
    	  final BatteryDrawer battery4 = new NewBattery(null,NewBattery.Style.FILL_BOLD);
    	  battery4.setColor(color);
    	  battery4.setIsCharging(false);
    	  battery4.setLevel(level);
    	  Bitmap bitmap4 = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
    	  Canvas canvas4 = new Canvas(bitmap4);
    	  battery4.draw(canvas4);
    	  final BatteryDrawer battery5 = new CMCircleBattery(null,CMCircleBattery.Style.SOLID);
    	  battery5.setColor(color);
    	  battery5.setIsCharging(false);
    	  battery5.setLevel(level);
    	  Bitmap bitmap5 = Bitmap.createBitmap(w,w,Bitmap.Config.ARGB_8888);
    	  Canvas canvas5 = new Canvas(bitmap5);
    	  battery5.draw(canvas5);
    	  final BatteryDrawer battery6 = new CMCircleBattery(null,CMCircleBattery.Style.DASHED);
    	  battery6.setColor(color);
    	  battery6.setIsCharging(false);
    	  battery6.setLevel(level);
    	  Bitmap bitmap6 = Bitmap.createBitmap(w,w,Bitmap.Config.ARGB_8888);
    	  Canvas canvas6 = new Canvas(bitmap6);
    	  battery6.draw(canvas6);
    	  final BatteryDrawer battery7 = new NewBattery(null,NewBattery.Style.FILL_WHITE_NORMAL);
    	  battery7.setColor(color);
    	  battery7.setIsCharging(false);
    	  battery7.setLevel(level);
    	  Bitmap bitmap7 = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
    	  Canvas canvas7 = new Canvas(bitmap7);
    	  battery7.draw(canvas7);
    	  final BatteryDrawer battery8 = new NewBattery(null,NewBattery.Style.FILL_WHITE_BOLD);
    	  battery8.setColor(color);
    	  battery8.setIsCharging(false);
    	  battery8.setLevel(level);
    	  Bitmap bitmap8 = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
    	  Canvas canvas8 = new Canvas(bitmap8);
    	  battery8.draw(canvas8);
    	  
    	  // Slot 0 is null because the default entry is shown by its text; the order (by value 1,
    	  // 2, 3, 4, 7, 8, 5, 6) matches the entry values set in onCreate.
    	  return new Bitmap[] { null, bitmap1, bitmap2 , bitmap3 , bitmap4, bitmap7, bitmap8, bitmap5, bitmap6};
    }
    
    /**
     * Preview of a status bar row used inside the slider dialogs: an alarm icon, a Wi-Fi icon, two
     * signal icons, a battery and a clock, tinted with mStatusBarIconColor over
     * mStatusBarBackgroundColor. All sizes are relative to a base of 12, so 12 shows each icon at
     * its intrinsic size. The battery base is 24×12 dp, or 12×12 dp for the circle styles.
     */
    class StatusBarDemo {
    	
    	Resources res = getResources();
    	
    	View view;
    	ImageView alarmImageView;
    	ImageView wifiImageView;
    	ImageView signal1ImageView;
    	ImageView signal2ImageView;
    	BatteryImageView batteryImageView;
		TextView clockTextView;
		BatteryDrawer batteryDrawer;
		int batteryW,batteryH;
    	
	    public StatusBarDemo(LinearLayout container) {

    	    container.setBackgroundColor(mStatusBarBackgroundColor);

    	    // inflate with a non-null root attaches the layout to the container and returns the
    	    // container, so the lookups below search inside it.
    	    view = LayoutInflater.from(MainActivity.this).inflate(R.layout.statusbar_size_demo, container);
    	    
    	    alarmImageView  = (ImageView) view.findViewById(R.id.statusbar_size_demo_alarm);
    	    // MULTIPLY tints each icon's pixels by the configured icon color.
    	    alarmImageView.setColorFilter(mStatusBarIconColor, PorterDuff.Mode.MULTIPLY);
    	    wifiImageView  = (ImageView) view.findViewById(R.id.statusbar_size_demo_wifi);
    	    wifiImageView.setColorFilter(mStatusBarIconColor, PorterDuff.Mode.MULTIPLY);
    	    signal1ImageView  = (ImageView) view.findViewById(R.id.statusbar_size_demo_signal1);
    	    signal1ImageView.setColorFilter(mStatusBarIconColor, PorterDuff.Mode.MULTIPLY);
    	    signal2ImageView  = (ImageView) view.findViewById(R.id.statusbar_size_demo_signal2);
    	    signal2ImageView.setColorFilter(mStatusBarIconColor, PorterDuff.Mode.MULTIPLY);
    	    batteryImageView  = (BatteryImageView) view.findViewById(R.id.statusbar_size_demo_battery);
    	    clockTextView = (TextView) view.findViewById(R.id.statusbar_size_demo_clock);
    	    clockTextView.setTextColor(mStatusBarIconColor);

    	    // The battery drawer follows the stored style, mirroring the values offered in
    	    // onCreate; "0", "1" and any unknown value use the normal style.
    	    final int battery_style = Integer.valueOf(mPrefs.getString(PREF_KEY_BATTERY_STYLE,"0"));
    	    
    	    // Base battery size in pixels, which the size setters scale from.
    	    batteryW = Utils.dp2pix(res, 24);
    	    batteryH = Utils.dp2pix(res, 12);

    	    switch (battery_style) {
    		    case 2:
    			    batteryDrawer = new NewBattery(batteryImageView,NewBattery.Style.BOLD);
    			    break;
    		    case 3:
    			    batteryDrawer = new NewBattery(batteryImageView,NewBattery.Style.FILL_NORMAL);
    			    break;
    		    case 4:
    			    batteryDrawer = new NewBattery(batteryImageView,NewBattery.Style.FILL_BOLD);
    			    break;
    		    case 5:
    			    batteryDrawer = new CMCircleBattery(batteryImageView,CMCircleBattery.Style.SOLID);
    			    // Circle styles are square, so their base width drops to 12 dp.
    			    batteryW = Utils.dp2pix(res, 12);
    			    break;
    		    case 6:
    			    batteryDrawer = new CMCircleBattery(batteryImageView,CMCircleBattery.Style.DASHED);
    			    batteryW = Utils.dp2pix(res, 12);
    			    break;
   			    case 7:
    			    batteryDrawer = new NewBattery(batteryImageView,NewBattery.Style.FILL_WHITE_NORMAL);
    			    break;
   			    case 8:
    			    batteryDrawer = new NewBattery(batteryImageView,NewBattery.Style.FILL_WHITE_BOLD);
    			    break;
    		    default:
    			    batteryDrawer = new NewBattery(batteryImageView,NewBattery.Style.NORMAL);
    			    break;
    	     }

    	    batteryDrawer.setColor(mStatusBarIconColor);
   		    // A fixed half level for the preview.
   		    batteryDrawer.setLevel(50);
		    batteryImageView.setBatteryDrawer(batteryDrawer);

        	view.setVisibility(View.VISIBLE);

    	
	    }
	    
	    /**
	     * Scales each icon from its drawable's intrinsic size by size / 12. Example: size 18 gives
	     * 1.5, so a 32-pixel-high icon becomes 48 pixels high. The battery is scaled the same way
	     * from its base, and the clock text is set to size dp.
	     */
	    public void setIconsSize(int size){
		    Utils.dp2pix(res, size);

		    float Scale = size/12.0f;
		    
		    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) alarmImageView.getLayoutParams();
		    Drawable d = alarmImageView.getDrawable();
		    int dh = d.getIntrinsicHeight();
		    int dw = d.getIntrinsicWidth();
		    llp.height = (int) (dh*Scale);
		    llp.width = (int) (dw*Scale);
 
		    llp = (LinearLayout.LayoutParams) wifiImageView.getLayoutParams();
		    d = wifiImageView.getDrawable();
		    dh = d.getIntrinsicHeight();
		    dw = d.getIntrinsicWidth();
		    llp.height = (int) (dh*Scale);
		    llp.width = (int) (dw*Scale);
 
		    llp = (LinearLayout.LayoutParams) signal1ImageView.getLayoutParams();
		    d = signal1ImageView.getDrawable();
		    dh = d.getIntrinsicHeight();
		    dw = d.getIntrinsicWidth();
		    llp.height = (int) (dh*Scale);
		    llp.width = (int) (dw*Scale);
 
		    llp = (LinearLayout.LayoutParams) signal2ImageView.getLayoutParams();
		    d = signal2ImageView.getDrawable();
		    dh = d.getIntrinsicHeight();
		    dw = d.getIntrinsicWidth();
		    llp.height = (int) (dh*Scale);
		    llp.width = (int) (dw*Scale);

		    llp = (LinearLayout.LayoutParams) batteryImageView.getLayoutParams();
		    llp.height = (int) (batteryH*Scale);
		    llp.width = (int) (batteryW*Scale);

		    clockTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	    }
	    /**
	     * Scales only the battery from its base size with the same size / 12 rule (size 6 halves
	     * it, for example) and applies the params with setLayoutParams.
	     */
	    public void setBatterySize(int size){
		    Utils.dp2pix(res, size);

		    float Scale = size/12.0f;
		    
		    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) batteryImageView.getLayoutParams();
		    llp.height = (int) (batteryH*Scale);
		    llp.width = (int) (batteryW*Scale);

		    batteryImageView.setLayoutParams(llp);
	    }
	    /**
	     * Sets the converted gap as the right margin of the four icons and the battery; the clock
	     * keeps its margin.
	     */
	    public void setIconsGap(int size){
		    int gap = Utils.dp2pix(res, size);

		    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) alarmImageView.getLayoutParams();
		    llp.rightMargin = gap;
		    llp = (LinearLayout.LayoutParams) wifiImageView.getLayoutParams();
		    llp.rightMargin = gap;
		    llp = (LinearLayout.LayoutParams) signal1ImageView.getLayoutParams();
		    llp.rightMargin = gap;
		    llp = (LinearLayout.LayoutParams) signal2ImageView.getLayoutParams();
		    llp.rightMargin = gap;
		    llp = (LinearLayout.LayoutParams) batteryImageView.getLayoutParams();
		    llp.rightMargin = gap;
	    }
    }
	
	/**
	 * Walks the tree depth first: each child gets its summary line and groups are descended into,
	 * then the root itself is processed. Groups are not list, edit text or slider preferences, so
	 * the calls on them change nothing.
	 */
	private void SetPreferencesCurVal(Preference root) {
		if (root instanceof PreferenceGroup) {
			int preferenceCount = ((PreferenceGroup) root).getPreferenceCount();
			for (int i = 0; i < preferenceCount; i++) {
				Preference preference = ((PreferenceGroup) root).getPreference(i);
				SetPrefCurVal(preference);
				if (preference instanceof PreferenceGroup) {
					SetPreferencesCurVal(preference);
				}
			}
		}
		SetPrefCurVal(root);
	}
}
