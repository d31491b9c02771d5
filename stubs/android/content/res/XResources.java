// Stand-in for the Xposed framework's replaceable resources: a small working replacement written for this project.
// The host wraps a package's Resources in it; replacements and layout hooks are kept here and answered by its getters.
package android.content.res;

import android.graphics.drawable.Drawable;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LayoutInflated;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XResources extends Resources {
	private static final Map<String, Object> systemWideReplacements = new HashMap<>();
	private final Map<Integer, Object> idReplacements = new HashMap<>();
	private final Map<String, Object> replacements = new HashMap<>();
	private final Map<String, List<XC_LayoutInflated>> layoutHooks = new HashMap<>();
	private final String packageName;

	/** For the host: the resources of packageName; base's own (not "android") resources stand in for that package's. */
	public XResources(Resources base, String packageName) {
		super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
		this.packageName = packageName;
	}

	/** A replacement is a plain value, an XResForwarder, a DrawableLoader, or null to remove it. */
	public static void setSystemWideReplacement(String pkg, String type, String name, Object replacement) {
		systemWideReplacements.put(pkg + ":" + type + "/" + name, replacement);
	}

	public void setReplacement(String pkg, String type, String name, Object replacement) {
		replacements.put(pkg + ":" + type + "/" + name, replacement);
	}

	public void setReplacement(int id, Object replacement) {
		idReplacements.put(id, replacement);
	}

	/** This one's replacement by name, else the system-wide one. */
	public Object getReplacement(String pkg, String type, String name) {
		Object r = replacements.get(pkg + ":" + type + "/" + name);
		return r != null ? r : systemWideReplacements.get(pkg + ":" + type + "/" + name);
	}

	/** The id stays the module's own; this one answers it from res. */
	public int addResource(Resources res, int id) {
		setReplacement(id, new XResForwarder(res, id));
		return id;
	}

	public void hookLayout(String pkg, String type, String name, XC_LayoutInflated callback) {
		layoutHooks.computeIfAbsent(pkg + ":" + type + "/" + name, k -> new ArrayList<>()).add(callback);
	}

	/** The replacement of id, a forwarder resolved through the given getter of its resources; null if none. */
	private Object replacement(int id, String getter) {
		Object r = idReplacements.get(id);
		if (r == null) {
			try {
				String pkg = getResourcePackageName(id);
				r = getReplacement("android".equals(pkg) ? pkg : packageName, getResourceTypeName(id), getResourceEntryName(id));
			} catch (NotFoundException ignored) {
			}
		}
		if (!(r instanceof XResForwarder)) return r;
		XResForwarder f = (XResForwarder) r;
		try {
			return Resources.class.getMethod(getter, int.class).invoke(f.res, f.id);
		} catch (InvocationTargetException e) {
			throw (RuntimeException) e.getCause();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getString(int id) throws NotFoundException {
		Object r = replacement(id, "getString");
		return r != null ? r.toString() : super.getString(id);
	}

	@Override
	public float getDimension(int id) throws NotFoundException {
		Object r = replacement(id, "getDimension");
		return r != null ? (Float) r : super.getDimension(id);
	}

	@Override
	public int getDimensionPixelSize(int id) throws NotFoundException {
		Object r = replacement(id, "getDimensionPixelSize");
		return r != null ? (Integer) r : super.getDimensionPixelSize(id);
	}

	@Override
	public int getColor(int id, Theme theme) throws NotFoundException {
		Object r = replacement(id, "getColor");
		return r != null ? (Integer) r : super.getColor(id, theme);
	}

	@Override
	public boolean getBoolean(int id) throws NotFoundException {
		Object r = replacement(id, "getBoolean");
		return r != null ? (Boolean) r : super.getBoolean(id);
	}

	@Override
	public int getInteger(int id) throws NotFoundException {
		Object r = replacement(id, "getInteger");
		return r != null ? (Integer) r : super.getInteger(id);
	}

	@Override
	public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
		Object r = replacement(id, "getDrawable");
		if (r instanceof DrawableLoader) {
			try {
				r = ((DrawableLoader) r).newDrawable(this, id);
			} catch (Throwable t) {
				XposedBridge.log(t);
				r = null;
			}
		}
		return r != null ? (Drawable) r : super.getDrawable(id, theme);
	}

	public static abstract class DrawableLoader {
		public abstract Drawable newDrawable(XResources res, int id) throws Throwable;
	}
}
