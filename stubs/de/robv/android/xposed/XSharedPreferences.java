// Stand-in for the Xposed framework's read-only view of another app's preferences: a small working replacement
// written for this project. It reads <data dir of the app>/shared_prefs/<package>_preferences.xml once.
package de.robv.android.xposed;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import com.android.internal.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class XSharedPreferences {
	private final File file;
	private Map<String, ?> map = new HashMap<>();

	public XSharedPreferences(String packageName) {
		// The running app's own data dir when it is that package (under Robolectric), else the phone's.
		Application app = ActivityThread.currentApplication();
		File dataDir = app != null && packageName.equals(app.getPackageName()) ? new File(app.getApplicationInfo().dataDir)
				: new File(Environment.getDataDirectory(), "data/" + packageName);
		file = new File(dataDir, "shared_prefs/" + packageName + "_preferences.xml");
		try (InputStream in = new FileInputStream(file)) {
			map = XmlUtils.readMapXml(in);
		} catch (Exception ignored) {
			// No file yet: every getter gives its default.
		}
	}

	public boolean makeWorldReadable() {
		return file.exists() && file.setReadable(true, false);
	}

	public SharedPreferences.Editor edit() {
		throw new UnsupportedOperationException("read-only: " + file);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return get(key, defValue);
	}

	public String getString(String key, String defValue) {
		return get(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return get(key, defValue);
	}

	@SuppressWarnings("unchecked")
	private <T> T get(String key, T defValue) {
		Object v = map.get(key);
		return v != null ? (T) v : defValue;
	}
}
