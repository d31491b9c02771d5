package com.fensario.xnubiaui;

import android.app.Application;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The module's start on the Xposed stand-in, the host's part only: mvn test -Dtest=ModuleStart [-Dprefs=XnubiaUI_preferences.xml].
 * Prints each hook placed ("hooked: class#member") and each target class absent here ("absent here: class").
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
	/** Every package XNubiaUI dispatches, and the system server. */
	static final String[] PACKAGES = { "com.android.contacts", "com.android.providers.contacts", "com.android.server.telecom",
			"com.android.systemui", "com.android.settings", "cn.nubia.launcher", "com.android.gallery3d", "com.android.mms",
			"com.android.incallui", "cn.nubia.deskclock.preset", "cn.nubia.fmradio.preset", "cn.nubia.control",
			"cn.nubia.music.preset", "cn.nubia.clock.widget.preset", "android" };

	@Test
	public void start() throws Exception {
		// What the Xposed log prints of a throwable: an absent class as "absent here: <class>", else one line with its place
		System.setOut(new PrintStream(System.out, true) {
			boolean trace;
			@Override
			public void println(String x) {
				println((Object) x);
			}
			@Override
			public void println(Object x) {
				if (x instanceof Throwable) {
					Throwable t = (Throwable) x;
					trace = true;
					super.println(t instanceof XposedHelpers.ClassNotFoundError ? "absent here: " + t.getMessage() : t + " at " + place(t));
				} else if (!trace || !String.valueOf(x).matches("(?s)(\t|Caused by:).*")) {
					trace = false;
					super.println(x);
				}
			}
			Object place(Throwable t) {
				for (StackTraceElement e : t.getStackTrace()) if (e.getClassName().startsWith(XNubiaUI.PACKAGE_NAME)) return e;
				return t.getStackTrace().length > 0 ? t.getStackTrace()[0] : "?";
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		String prefs = System.getProperty("prefs");
		if (prefs != null) {
			File to = new File(app.getApplicationInfo().dataDir, "shared_prefs/" + app.getPackageName() + "_preferences.xml");
			to.getParentFile().mkdirs();
			Files.copy(Paths.get(prefs), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String entry = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init"))).readLine().trim();
		Object module = Class.forName(entry).getDeclaredConstructor().newInstance();
		IXposedHookZygoteInit.StartupParam sp = new IXposedHookZygoteInit.StartupParam();
		sp.modulePath = app.getPackageResourcePath();
		try {
			((IXposedHookZygoteInit) module).initZygote(sp);
		} catch (Throwable t) {
			XposedBridge.log(t);
		}
		for (String pkg : PACKAGES) XNubiaUITest.load(module, pkg);
	}
}
