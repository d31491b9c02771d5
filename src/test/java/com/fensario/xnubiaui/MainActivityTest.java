/*
 * Robolectric tests that start MainActivity and check what its preference screen shows, stores and
 * sends. Each test calls start(), which puts the activity in the field a; the helpers read that
 * field, so start() must run before them. The tests change preferences by setting them directly or
 * by tapping list rows and dialog buttons. They then read the default SharedPreferences, the
 * broadcasts and toasts Robolectric recorded, and files in external storage. After each tap the
 * main looper is idled, so the dialogs and the work the click posts are done before anything is
 * checked.
 */
package com.fensario.xnubiaui;

import static com.fensario.xnubiaui.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.QueuedWork;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings app's jobs A1..A8 (issue 4), each through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/**
	 * Keys that should appear only under a Russian locale: a1 expects them missing in the default
	 * locale and present under "ru".
	 */
	private static final List<String> RU_ONLY = Arrays.asList(PREF_KEY_CONTACTS_FIX_RUS_T9, PREF_KEY_CONTACTS_FIX_DIALER_LAYOUT,
			PREF_KEY_CONTACTS_DIALPAD_SECONDARY_TEXT_COLOR, PREF_KEY_CONTACTS_RUSSIAN_QUICK_NAVIGATION_BAR);
	private MainActivity a;

	private MainActivity start() {
		// Each call builds a new activity, so a test can change stored values between two starts
		// and check how startup reads them.
		return a = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static SharedPreferences prefs() {
		// The tests check values here after changing preferences on screen, so the screen is
		// expected to use this same store.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void idle() {
		// Runs everything queued on the main looper, such as a dialog a click asks to show.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches the adapter item by item and skips rows that are not preferences; a missing key
	 * fails the test, so a bare call also serves as a check that the row exists.
	 */
	private static int row(ListView list, String key) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				return i;
		throw new AssertionError("no row " + key);
	}

	/** Taps a preference's row in a shown list, as the user does. */
	private static Preference tap(ListView list, String key) {
		int i = row(list, key);
		// The click is given no row view and an id of 0, which is enough for the list to dispatch
		// it to the preference at that position.
		list.performItemClick(null, i, 0);
		idle();
		// The tapped preference is returned so the caller can cast it and reach its dialog or its
		// value.
		return (Preference) list.getAdapter().getItem(i);
	}

	/** Opens a nested screen from the root list and gives its list. */
	private ListView screen(String key) {
		// A nested PreferenceScreen shows in a dialog of its own, and its rows are the
		// android.R.id.list inside it.
		return (ListView) ((PreferenceScreen) tap(a.getListView(), key)).getDialog().findViewById(android.R.id.list);
	}

	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String summary(String key) {
		// Requires that the preference exists and has a summary; otherwise the call throws.
		return a.findPreference(key).getSummary().toString();
	}

	private String current(String value) {
		// The summary suffix the activity is expected to add: a new line, the "current value"
		// label, a space, then the value, for example "\n<label> 12".
		return "\n" + a.getString(R.string.pref_current_value) + " " + value;
	}

	@Test
	public void a1_rootScreenHasTheCategoriesEveryKeyAndCurrentValues() throws Exception {
		start();
		assertEquals("preferences", a.getPreferenceScreen().getKey());
		for (String k : new String[] { "pref_cat_systemui", "pref_cat_keys", "pref_cat_contacts", "pref_cat_security",
				"pref_cat_settings", "pref_cat_breathinglight", "pref_cat_deskclock", "about" })
			row(a.getListView(), k);
		// Every key the code names is a preference on screen, but those removed for this (English) locale, the
		// slider's checkbox key and one constant no code reads.
		StringBuilder code = new StringBuilder();
		// The path is relative to the working directory, so the test must run from the module
		// root.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			// The stream's iterator is cast to an Iterable so a plain for loop can read each file
			// and close the walk afterwards.
			for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator)
				code.append(new String(Files.readAllBytes(p), "UTF-8"));
		}
		// Matches every quoted literal that starts with pref_cat_, so a key named in several
		// places is checked and counted once per place.
		Matcher m = Pattern.compile("\"(pref_cat_\\w+)\"").matcher(code);
		int keys = 0;
		while (m.find()) {
			String key = m.group(1);
			if (key.equals(PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE_ENABLE) || key.equals(PREF_KEY_HOME_DOUBLETAP_LOCKSCREEN)) continue;
			// In the default locale a key should be missing only if it is Russian-only or the
			// lunar calendar key.
			boolean removed = RU_ONLY.contains(key) || key.equals(PREF_KEY_SHOW_LUNAR_CALENDAR);
			// The key is the failure message, so a failed check names the key that is wrong.
			assertEquals(key, removed, a.findPreference(key) == null);
			keys++;
		}
		// Requiring more than 100 matches keeps the loop from passing without checking anything,
		// for example when the source folder is not found.
		assertTrue(keys > 100);
		ListPreference columns = (ListPreference) a.findPreference(PREF_KEY_QUICK_SETTINGS_COLUMNS);
		assertEquals("3", columns.getValue());
		// The full summary is the static text followed by current() with the label of the chosen
		// entry, not its stored value "3".
		assertEquals(a.getString(R.string.pref_cat_systemui_quick_settings_columns_summary) + current(columns.getEntry().toString()), columns.getSummary());
		assertTrue(summary(PREF_KEY_BATTERY_STYLE).endsWith(current(a.getString(R.string.string_default))));
		assertTrue(summary(PREF_KEY_STATUSBAR_ICONS_SIZE).endsWith(current("12")));
	}

	@Test
	public void a1_russianAndChineseLocalesKeepTheirOwnOptions() {
		// The locale is set before start() so that the activity is built under it.
		Locale.setDefault(new Locale("ru"));
		start();
		for (String k : RU_ONLY) assertNotNull(k, a.findPreference(k));
		assertNull(a.findPreference(PREF_KEY_SHOW_LUNAR_CALENDAR));
		// The second line of the T9 summary (the reboot warning) is shown in red.
		Spanned t9 = (Spanned) a.findPreference(PREF_KEY_CONTACTS_FIX_RUS_T9).getSummary();
		// The first colour span in the summary must be opaque red, 0xFFFF0000.
		ForegroundColorSpan red = t9.getSpans(0, t9.length(), ForegroundColorSpan.class)[0];
		assertEquals(0xFFFF0000, red.getForegroundColor());
		// The span starts at the line break, so the first line keeps its normal colour.
		assertEquals(t9.toString().indexOf('\n'), t9.getSpanStart(red));
		// Under a Chinese locale the lunar calendar option is kept and the Russian-only options
		// are removed.
		Locale.setDefault(Locale.CHINA);
		start();
		assertNotNull(a.findPreference(PREF_KEY_SHOW_LUNAR_CALENDAR));
		assertNull(a.findPreference(PREF_KEY_CONTACTS_FIX_RUS_T9));
	}

	@Test
	public void a2_hwKeyChangesBroadcastOthersToastAndDependentsFollow() {
		start();
		// The list is read again after each change, and the newest broadcast is its last element.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		((ListPreference) a.findPreference(PREF_KEY_MENU_SINGLETAP_ACTION)).setValue("7");
		Intent i = sent.get(sent.size() - 1);
		assertEquals(ACTION_PREF_HWKEY_CHANGED, i.getAction());
		assertEquals(PREF_KEY_MENU_SINGLETAP_ACTION, i.getStringExtra("key"));
		// A list preference sends its value as the string "7"; the checkbox below sends a boolean.
		assertEquals("7", i.getStringExtra("val"));
		// The summary's value is replaced, not appended again.
		assertEquals(a.getString(R.string.pref_cat_keys_singletap_action_summary) + current("Recent apps"), summary(PREF_KEY_MENU_SINGLETAP_ACTION));
		((CheckBoxPreference) a.findPreference(PREF_KEY_DISABLE_HW_KEYS)).setChecked(true);
		i = sent.get(sent.size() - 1);
		assertEquals(PREF_KEY_DISABLE_HW_KEYS, i.getStringExtra("key"));
		assertTrue(i.getBooleanExtra("val", false));

		// The count is taken here, so the changes that follow can be shown to send no broadcast.
		int broadcasts = sent.size();
		CheckBoxPreference players = (CheckBoxPreference) a.findPreference(PREF_KEY_EXTERNAL_PLAYERS_CONTROL);
		CheckBoxPreference lockHome = (CheckBoxPreference) a.findPreference(PREF_KEY_HOME_DOUBLETAP_ON_LOCKSCREEN_LOCKSCREEN);
		players.setChecked(true);
		// Enabling external players control asks for an Xposed restart through a toast.
		assertEquals(a.getString(R.string.need_xposed_restart), ShadowToast.getTextOfLatestToast());
		lockHome.setChecked(true); // a pref_cat_keys_home key, yet not broadcast
		assertEquals(broadcasts, sent.size());
		// These two options exclude each other: turning the lock screen option on turned players
		// off, and turning players on again turns it off.
		assertFalse(players.isChecked());
		players.setChecked(true);
		assertFalse(lockHome.isChecked());

		CheckBoxPreference circular = (CheckBoxPreference) a.findPreference(PREF_KEY_LAUNCHER_CIRCULAR_WORKSPACE_ENABLE);
		((CheckBoxPreference) a.findPreference(PREF_KEY_LAUNCHER_LEFT_SCREEN_DISABLE)).setChecked(true);
		circular.setChecked(true);
		((CheckBoxPreference) a.findPreference(PREF_KEY_LAUNCHER_LEFT_SCREEN_DISABLE)).setChecked(false);
		// Circular scrolling needs the left screen to be disabled, so re-enabling the left screen
		// also clears it.
		assertFalse(circular.isChecked());

		ListPreference photo = (ListPreference) a.findPreference(PREF_KEY_QUICKCONTACT_FOTO_SIZE);
		photo.setValue("3");
		assertTrue(a.findPreference(PREF_KEY_QUICKCONTACT_FULL_FOTO_TOP_CROP).isEnabled());
		photo.setValue("2");
		// Top crop is enabled for photo size "3" and disabled for "2".
		assertFalse(a.findPreference(PREF_KEY_QUICKCONTACT_FULL_FOTO_TOP_CROP).isEnabled());

		ListPreference style = (ListPreference) a.findPreference(PREF_KEY_BATTERY_STYLE);
		style.setValue("2");
		assertTrue(a.findPreference(PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE).isEnabled());
		prefs().edit().putBoolean(PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE_ENABLE, true).commit();
		style.setValue("0");
		assertFalse(a.findPreference(PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE).isEnabled());
		// Style "0" disables the battery icon size and also stores false in its _enable flag; the
		// default of true in the read shows that false was written.
		assertFalse(prefs().getBoolean(PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE_ENABLE, true));
	}

	@Test
	public void startAppliesTheDependentRulesToStoredValues() {
		// Two options that exclude each other are both stored as on before the activity starts, so
		// the check below shows which one startup turns off.
		prefs().edit().putBoolean(PREF_KEY_HOME_DOUBLETAP_ON_LOCKSCREEN_LOCKSCREEN, true).putBoolean(PREF_KEY_EXTERNAL_PLAYERS_CONTROL, true)
				.putString(PREF_KEY_QUICKCONTACT_FOTO_SIZE, "3").putString(PREF_KEY_BATTERY_STYLE, "5").commit();
		start();
		assertFalse(prefs().getBoolean(PREF_KEY_EXTERNAL_PLAYERS_CONTROL, true));
		assertTrue(a.findPreference(PREF_KEY_QUICKCONTACT_FULL_FOTO_TOP_CROP).isEnabled());
		assertTrue(a.findPreference(PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE).isEnabled());
		prefs().edit().putString(PREF_KEY_BATTERY_STYLE, "0").putBoolean(PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE_ENABLE, true).commit();
		start();
		// After a restart with style "0", the size slider is disabled and its flag is reset at
		// startup, as it is during an edit.
		assertFalse(a.findPreference(PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE).isEnabled());
		assertFalse(prefs().getBoolean(PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE_ENABLE, true));
	}

	@Test
	public void a3_exportWritesTheSettingsIntoTheChosenFolder() throws Exception {
		start();
		((CheckBoxPreference) a.findPreference(PREF_KEY_LAUNCHER_AUTOROTATE)).setChecked(true);
		// Writes queued by apply() are flushed to disk here, because the export copies the
		// preference file as it is stored.
		QueuedWork.waitToFinish(); // as Android does when the activity pauses
		shadowOf(a).clickMenuItem(R.id.menu_action_export_preferences);
		ok(ShadowAlertDialog.getLatestAlertDialog()); // the folder shown: external storage
		String xml = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "XnubiaUI_preferences.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<boolean name=\"" + PREF_KEY_LAUNCHER_AUTOROTATE + "\" value=\"true\" />"));
		// The export also contains values that were never edited, such as the icon size of 12.
		assertTrue(xml, xml.contains("<int name=\"" + PREF_KEY_STATUSBAR_ICONS_SIZE + "\" value=\"12\" />"));
	}

	private void importFile(String name) {
		shadowOf(a).clickMenuItem(R.id.menu_action_import_preferences);
		// The import dialog's view is a list of the file names found in external storage.
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i));
		// A file that is not XML must not be offered.
		assertFalse(names.contains("notes.txt"));
		list.performItemClick(null, names.indexOf(name), 0);
		idle();
	}

	private static void write(String name, boolean b, String s, int i) throws Exception {
		// Writes a file in SharedPreferences XML format with one boolean, one string and one int
		// entry.
		Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
				+ "<boolean name=\"" + PREF_KEY_LAUNCHER_AUTOROTATE + "\" value=\"" + b + "\" />\n"
				+ "<string name=\"" + PREF_KEY_QUICK_SETTINGS_COLUMNS + "\">" + s + "</string>\n"
				+ "<int name=\"" + PREF_KEY_DOUBLETAP_TIMEOUT + "\" value=\"" + i + "\" />\n</map>\n").getBytes("UTF-8"));
	}

	@Test
	public void a4_importTakesTheValuesOfEachChosenFile() throws Exception {
		start();
		write("a.xml", false, "4", 500); // both files the same size
		write("b.xml", true, "5", 1000);
		// This file is here only so that importFile can check that it is left out of the list.
		new File(Environment.getExternalStorageDirectory(), "notes.txt").createNewFile();
		importFile("a.xml");
		assertFalse(prefs().getBoolean(PREF_KEY_LAUNCHER_AUTOROTATE, true));
		assertEquals("4", prefs().getString(PREF_KEY_QUICK_SETTINGS_COLUMNS, null));
		assertEquals(500, prefs().getInt(PREF_KEY_DOUBLETAP_TIMEOUT, 0));
		// b.xml differs from a.xml in every entry, so every value read below must come from the
		// second file chosen.
		importFile("b.xml");
		assertTrue(prefs().getBoolean(PREF_KEY_LAUNCHER_AUTOROTATE, false));
		assertEquals("5", prefs().getString(PREF_KEY_QUICK_SETTINGS_COLUMNS, null));
		assertEquals(1000, prefs().getInt(PREF_KEY_DOUBLETAP_TIMEOUT, 0));
	}

	private static View rowView(AlertDialog d, int i, int id) {
		// Builds the row with no view to recycle, so it shows only what the adapter sets for that
		// position.
		return d.getListView().getAdapter().getView(i, null, d.getListView()).findViewById(id);
	}

	@Test
	public void a5_iconListsShowBatteryPreviewsAndEveryOperatorLogo() throws Exception {
		// A logo value is stored before start, and later the logo list is expected to show "0" for
		// it.
		prefs().edit().putString(PREF_KEY_CONTACTS_DIAL_KEY1_OPERATOR_LOGO, "operator_logo_gone").commit();
		start();
		AlertDialog d = (AlertDialog) ((DialogPreference) tap(screen("pref_cat_systemui"), PREF_KEY_BATTERY_STYLE)).getDialog();
		// Nine rows: the default entry and eight styles.
		assertEquals(9, d.getListView().getAdapter().getCount());
		assertEquals(a.getString(R.string.string_default), ((TextView) rowView(d, 0, R.id.image_list_view_row_text_view)).getText().toString());
		// The default style has no preview, so its row hides the image view.
		assertEquals(View.GONE, rowView(d, 0, R.id.image_list_view_row_image_view).getVisibility());
		for (int i = 1; i < 9; i++) {
			Bitmap preview = ((BitmapDrawable) ((ImageView) rowView(d, i, R.id.image_list_view_row_image_view)).getDrawable()).getBitmap();
			int[] px = new int[preview.getWidth() * preview.getHeight()];
			preview.getPixels(px, 0, preview.getWidth(), 0, 0, preview.getWidth(), preview.getHeight());
			// A preview counts as drawn when at least one of its pixels is not zero.
			assertTrue("style row " + i + " is drawn", Arrays.stream(px).anyMatch(c -> c != 0));
		}
		d.dismiss();

		// The expected entry values: "0" for the automatic logo, then the name of every drawable
		// whose name starts with operator_logo_.
		List<String> logos = new ArrayList<String>(Arrays.asList("0"));
		for (Field f : R.drawable.class.getFields())
			if (f.getName().startsWith("operator_logo_")) logos.add(f.getName());
		ListView contacts = screen("pref_cat_contacts");
		tap(contacts, PREF_KEY_CONTACTS_SHOW_OPERATOR_LOGO_IN_DIAL_KEY);
		for (String key : new String[] { PREF_KEY_CONTACTS_DIAL_KEY1_OPERATOR_LOGO, PREF_KEY_CONTACTS_DIAL_KEY2_OPERATOR_LOGO }) {
			ListPreference logo = (ListPreference) tap(contacts, key);
			assertEquals(key, "0", logo.getValue()); // key1's saved logo is gone: back to auto
			d = (AlertDialog) logo.getDialog();
			// Both sides are compared as strings, because the entry values are a CharSequence
			// array and the expected values a list.
			assertEquals(logos.toString(), Arrays.asList(logo.getEntryValues()).toString());
			assertEquals(a.getString(R.string.operator_logo_auto), ((TextView) rowView(d, 0, R.id.image_list_view_row_text_view)).getText().toString());
			for (int i = 1; i < logos.size(); i++)
				assertEquals(View.VISIBLE, rowView(d, i, R.id.image_list_view_row_image_view).getVisibility());
			d.dismiss();
		}
	}

	@Test
	public void a6_slidersPreviewTheStatusBarAndSaveOnOk() {
		start();
		ListView sys = screen("pref_cat_systemui");
		((AlertDialog) ((DialogPreference) tap(sys, PREF_KEY_BATTERY_STYLE)).getDialog()).getListView().performItemClick(null, 1, 0);
		idle();
		// Each value should equal min + steps × interval of its slider.
		int[][] moves = { { 6, 18 }, { 8, 18 }, { 2, 3 } }; // slider steps from min, the value that gives
		String[] keys = { PREF_KEY_STATUSBAR_ICONS_SIZE, PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE, PREF_KEY_STATUSBAR_ICONS_GAP };
		for (int k = 0; k < 3; k++) {
			AlertDialog d = (AlertDialog) ((DialogPreference) tap(sys, keys[k])).getDialog();
			ImageView alarm = (ImageView) d.findViewById(R.id.statusbar_size_demo_alarm);
			LinearLayout.LayoutParams battery = (LinearLayout.LayoutParams) d.findViewById(R.id.statusbar_size_demo_battery).getLayoutParams();
			((SeekBar) d.findViewById(R.id.slider_preference_seekbar)).setProgress(moves[k][0]);
			int v = moves[k][1];
			// The alarm preview scales its intrinsic height by v/12, where 12 is the default size:
			// at 18 the height is 1.5 times larger. Multiplying before dividing keeps the integer
			// result exact.
			if (k == 0) assertEquals(alarm.getDrawable().getIntrinsicHeight() * v / 12, alarm.getLayoutParams().height);
			// The battery preview's width is 24 dp scaled by v/12 in the same way.
			if (k == 1) assertEquals(Utils.dp2pix(a.getResources(), 24) * v / 12, battery.width);
			// The gap value is used directly in dp as the battery preview's right margin.
			if (k == 2) assertEquals(Utils.dp2pix(a.getResources(), v), battery.rightMargin);
			ok(d);
			// The value is stored only after OK, and the summary shows the new number.
			assertEquals(v, prefs().getInt(keys[k], 0));
			assertTrue(summary(keys[k]).endsWith(current("" + v)));
		}
		// The row view is built from the adapter to reach its checkbox; a click on it writes the
		// _enable flag at once, with no dialog.
		View batteryRow = sys.getAdapter().getView(row(sys, PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE), null, sys);
		((CheckBox) batteryRow.findViewById(R.id.slider_preference_checkbox)).performClick();
		assertTrue(prefs().getBoolean(PREF_KEY_STATUSBAR_BATTERY_ICON_SIZE_ENABLE, false));
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// Depth-first search that returns the first view of the given type, or null when there is
		// none.
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void a7_colourPickerSavesAnIntAndLongPressRestoresTheDefault() {
		start();
		ListView sys = screen("pref_cat_systemui");
		tap(sys, PREF_KEY_STATUSBAR_ICON_WHITE_COLOR);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		find(shadowOf(d).getView(), EditText.class).setText("#FF112233");
		ok(d);
		// The colour text with an alpha byte is stored as an ARGB int, not as a string.
		assertEquals(0xFF112233, prefs().getInt(PREF_KEY_STATUSBAR_ICON_WHITE_COLOR, 0));
		// A long press on the row puts back the default colour, 0xC6FFFFFF.
		sys.getOnItemLongClickListener().onItemLongClick(sys, null, row(sys, PREF_KEY_STATUSBAR_ICON_WHITE_COLOR), 0);
		assertEquals(0xC6FFFFFF, prefs().getInt(PREF_KEY_STATUSBAR_ICON_WHITE_COLOR, 0));
	}

	@Test
	public void a8_aboutStartsAboutFragmentWithVersionAndLinks() {
		start();
		tap(a.getListView(), "about");
		// Robolectric records the started activity's intent instead of starting it, so the test
		// starts it from that intent.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AboutFragment.class.getName(), next.getComponent().getClassName());
		AboutFragment about = Robolectric.buildActivity(AboutFragment.class, next).setup().get();
		// The title is the about text and the version joined by one space.
		assertEquals(a.getString(R.string.about) + " " + a.getString(R.string.version), ((TextView) about.findViewById(R.id.about_tv)).getText().toString());
		for (int id : new int[] { R.id.about_developers, R.id.about_support, R.id.about_donate })
			assertTrue(((TextView) about.findViewById(id)).getMovementMethod() instanceof LinkMovementMethod);
		// The translator string is empty in the default locale, so both the label and the name are
		// hidden.
		assertEquals("", a.getString(R.string.translator));
		assertEquals(View.GONE, about.findViewById(R.id.about_translator_label).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.about_translator).getVisibility());
	}
}
