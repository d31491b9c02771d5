/*
 * Supplies the helpers the other tests share and tests the module's entry points. start commits
 * settings to the default shared preferences and then runs initZygote on a new XNubiaUI, so
 * settings must be passed to start, not written later. load plays the host's resource and package
 * callbacks for one package, using the test class loader, and logs what they throw instead of
 * failing. Tests then run hooked methods through XposedBridge.invokeHooked on stub classes. Hooks,
 * the USB bool replacement and the default locale outlive a test, so reset clears all three.
 */
package com.fensario.xnubiaui;

import static de.robv.android.xposed.XposedHelpers.findClass;
import static de.robv.android.xposed.XposedHelpers.findMethodExact;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XResources;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import cn.nubia.edgegesture.AbstractEdgeGestureDetector;
import cn.nubia.edgegesture.EdgeMotionEventPointer;
import de.robv.android.xposed.IXposedHookInitPackageResources;
import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;
import nubia.os.edge.EdgeFeatureConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The module's jobs through XNubiaUI as the Xposed host calls it. */
@RunWith(RobolectricTestRunner.class)
public class XNubiaUITest {
	/**
	 * Name of the system bool that the USB popup setting replaces; reset clears its replacement
	 * too.
	 */
	static final String USB = "always_popup_usb_computer_connection_option";
	private final Locale locale = Locale.getDefault();

	/** A contacts activity: its toString holds "PeopleActivity". */
	public static class PeopleActivity extends Activity {
	}

	/** Writes the settings (key, value pairs) as the settings app does, then starts the module as the host does. */
	static XNubiaUI start(Object... settings) throws Throwable {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// Arguments come in key, value pairs: Boolean goes to putBoolean, Integer to putInt,
		// anything else is cast to String. For example ("rows", "6") is stored as a string and
		// ("icon_size", 80) as an int.
		for (int i = 0; i < settings.length; i += 2) {
			Object v = settings[i + 1];
			if (v instanceof Boolean) e.putBoolean((String) settings[i], (Boolean) v);
			else if (v instanceof Integer) e.putInt((String) settings[i], (Integer) v);
			else e.putString((String) settings[i], (String) v);
		}
		// commit writes synchronously, so initZygote reads the new values.
		assertTrue(e.commit());
		XNubiaUI module = new XNubiaUI();
		IXposedHookZygoteInit.StartupParam sp = new IXposedHookZygoteInit.StartupParam();
		// The module is given this app's package path as its own module path.
		sp.modulePath = app.getPackageResourcePath();
		module.initZygote(sp);
		return module;
	}

	/** The host's two calls for a package; what they throw is logged. */
	static void load(Object module, String pkg) {
		XC_InitPackageResources.InitPackageResourcesParam rp = new XC_InitPackageResources.InitPackageResourcesParam();
		rp.packageName = pkg;
		// "android" wraps the system resources and every other package wraps this app's resources,
		// each labelled with the package name.
		rp.res = new XResources(pkg.equals("android") ? Resources.getSystem() : RuntimeEnvironment.getApplication().getResources(), pkg);
		XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
		lp.packageName = pkg;
		// The test class loader lets the module find the stub classes on the test classpath.
		lp.classLoader = XNubiaUITest.class.getClassLoader();
		// Separate try blocks let handleLoadPackage run even when the resource step throws; each
		// throwable is logged.
		try {
			((IXposedHookInitPackageResources) module).handleInitPackageResources(rp);
		} catch (Throwable t) {
			XposedBridge.log(t);
		}
		try {
			((IXposedHookLoadPackage) module).handleLoadPackage(lp);
		} catch (Throwable t) {
			XposedBridge.log(t);
		}
	}

	@After
	public void reset() {
		XposedBridge.unhookAll();
		XResources.setSystemWideReplacement("android", "bool", USB, null);
		Locale.setDefault(locale);
	}

	/**
	 * Builds an ActionBarContextView on the given context and calls setContentHeight(40) through
	 * the hooks. Returns the stored field, so the caller sees what the hook made of 40.
	 */
	static int contentHeight(Context context, Method setContentHeight) throws Throwable {
		View bar = (View) XposedHelpers.newInstance(findClass("com.android.internal.widget.ActionBarContextView", null), context);
		XposedBridge.invokeHooked(setContentHeight, bar, 40);
		return XposedHelpers.getIntField(bar, "mContentHeight");
	}

	@Test
	public void startPlacesOrientationHookAndUsbReplacementOnlyWithTheirSettings() throws Throwable {
		// Looked up before any start so it can be checked against the hooked members.
		Method setContentHeight = findMethodExact(findClass("com.android.internal.widget.AbsActionBarView", null), "setContentHeight", int.class);
		XResources res = new XResources(RuntimeEnvironment.getApplication().getResources(), "android");
		// With no settings, start places neither the orientation hook nor the USB replacement.
		start();
		assertFalse(XposedBridge.hookedMembers().contains(setContentHeight));
		assertNull(res.getReplacement("android", "bool", USB));

		start("pref_cat_contacts_allow_change_orientation", true, "pref_cat_settings_disable_always_popup_usb_computer_connection_option", true);
		// Once the USB setting is on, the system bool is replaced with false.
		assertEquals(false, res.getReplacement("android", "bool", USB));
		// In portrait the contacts activity keeps the requested 40.
		assertEquals(40, contentHeight(Robolectric.buildActivity(PeopleActivity.class).create().get(), setContentHeight));
		// Switches to landscape for every activity built after this line.
		RuntimeEnvironment.setQualifiers("+land");
		// In landscape the hook raises 40 to 90, but only for the contacts activity.
		assertEquals(90, contentHeight(Robolectric.buildActivity(PeopleActivity.class).create().get(), setContentHeight));
		// A plain activity in landscape keeps 40.
		assertEquals(40, contentHeight(Robolectric.buildActivity(Activity.class).create().get(), setContentHeight));
	}

	@Test
	public void eachPackageReachesItsMod() throws Throwable {
		// The same locale and setting as the contacts-provider test.
		Locale.setDefault(new Locale("ru"));
		XNubiaUI module = start("pref_cat_contacts_fix_rus_t9", true);
		// Each row pairs a package with the sorted, comma-joined names of the mod classes its log
		// lines show; an empty name means no mod logged for that package.
		String[][] mods = { { "com.android.contacts", "ModContacts" }, { "com.android.providers.contacts", "ModContactsProvider" },
				{ "com.android.server.telecom", "ModTelecom" }, { "com.android.systemui", "ModSystemUI" },
				{ "com.android.settings", "ModSettings" }, { "cn.nubia.launcher", "ModLauncher" }, { "com.android.gallery3d", "ModGallery" },
				{ "com.android.mms", "ModMms" }, { "com.android.incallui", "ModInCallUI" }, { "cn.nubia.deskclock.preset", "ModDeskClock" },
				{ "cn.nubia.fmradio.preset", "ModFMRadio" }, { "cn.nubia.control", "ModIRControl" },
				{ "cn.nubia.clock.widget.preset", "ModNubiaClockWidget" }, { "cn.nubia.music.preset", "" }, { "android", "" } };
		// The real stream is kept so the finally block restores it even when an assertion fails.
		PrintStream out = System.out;
		try {
			for (String[] m : mods) {
				ByteArrayOutputStream log = new ByteArrayOutputStream();
				System.setOut(new PrintStream(log, true));
				load(module, m[0]);
				Set<String> reached = new TreeSet<>();
				// Takes the word between "XNubiaUI: " and "->" on each log line, so "XNubiaUI:
				// ModMms->..." adds ModMms; the TreeSet drops repeats and sorts the names.
				for (Matcher x = Pattern.compile("XNubiaUI: (\\w+)->").matcher(log.toString()); x.find(); ) reached.add(x.group(1));
				// The package name is the failure message, so a mismatch names the package it came
				// from.
				assertEquals(m[0], m[1], String.join(",", reached));
			}
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void gestureSettingStartsEdgeHooks() throws Throwable {
		start("pref_cat_settings_gesture_enable", true);
		// The static method takes a null receiver; with the gesture setting it returns true.
		assertEquals(true, XposedBridge.invokeHooked(EdgeFeatureConfig.class.getMethod("isEdgeFeatureEnable"), null));
		Method onEdgeRawEvent = AbstractEdgeGestureDetector.class.getMethod("onEdgeRawEvent", MotionEvent.class);
		AbstractEdgeGestureDetector detector = new AbstractEdgeGestureDetector();
		// An x of 540 does not reach the stub's own method, so last stays null.
		XposedBridge.invokeHooked(onEdgeRawEvent, detector, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 900, 0));
		assertNull(detector.last);
		MotionEvent edge = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 900, 0);
		// An x of 20 passes through to the stub, which records the event.
		XposedBridge.invokeHooked(onEdgeRawEvent, detector, edge);
		assertSame(edge, detector.last);
		// Runs the stub constructor through its hooks with x 1040 and y 900; the hook is expected
		// to set side to 2.
		Object right = XposedBridge.invokeHooked(EdgeMotionEventPointer.class.getConstructors()[0], null, 0, 1040f, 900f, 0L);
		assertEquals(2, ((EdgeMotionEventPointer) right).side);
	}
}
