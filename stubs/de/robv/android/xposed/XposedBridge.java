// Stand-in for the Xposed framework's bridge (log, hook registry, original calls): a small working replacement
// written for this project. The host calls a hooked member through invokeHooked.
package de.robv.android.xposed;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class XposedBridge {
	private static final Map<Member, List<XC_MethodHook>> hooks = new LinkedHashMap<>();

	public static void log(String text) {
		System.out.println(text);
	}

	public static void log(Throwable t) {
		t.printStackTrace(System.out);
	}

	static synchronized void hookMethod(Member member, XC_MethodHook callback) {
		List<XC_MethodHook> list = hooks.computeIfAbsent(member, k -> new ArrayList<>());
		int i = 0;
		while (i < list.size() && list.get(i).priority >= callback.priority) i++;
		list.add(i, callback);
		log("hooked: " + member.getDeclaringClass().getName() + "#" + (member instanceof Constructor ? "<init>" : member.getName()));
	}

	public static void hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
		for (Constructor<?> c : hookClass.getDeclaredConstructors()) hookMethod(c, callback);
	}

	/** Calls the member without its hooks. */
	public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args) throws ReflectiveOperationException {
		((AccessibleObject) method).setAccessible(true);
		return method instanceof Method ? ((Method) method).invoke(thisObject, args) : ((Constructor<?>) method).newInstance(args);
	}

	/**
	 * For the host: calls the member through its hooks (before parts by priority, the original unless a
	 * result was set, after parts in reverse). A constructor returns the new object, which its after parts
	 * see as thisObject (its before parts see null). Hook failures are logged, as Xposed does.
	 */
	public static Object invokeHooked(Member method, Object thisObject, Object... args) throws Throwable {
		List<XC_MethodHook> list;
		synchronized (XposedBridge.class) {
			list = new ArrayList<>(hooks.getOrDefault(method, Collections.<XC_MethodHook>emptyList()));
		}
		XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
		param.method = method;
		param.thisObject = thisObject;
		param.args = args;
		int i = 0;
		while (i < list.size() && !param.returnEarly) {
			try { list.get(i++).beforeHookedMethod(param); } catch (Throwable t) { log(t); }
		}
		if (!param.returnEarly) {
			try {
				Object result = invokeOriginalMethod(method, param.thisObject, param.args);
				if (method instanceof Constructor) param.thisObject = result; else param.result = result;
			} catch (InvocationTargetException e) {
				param.throwable = e.getCause();
			}
		}
		while (i > 0) {
			try { list.get(--i).afterHookedMethod(param); } catch (Throwable t) { log(t); }
		}
		if (param.throwable != null) throw param.throwable;
		return method instanceof Constructor ? param.thisObject : param.result;
	}

	/** For the host: the members that carry hooks. */
	public static synchronized Set<Member> hookedMembers() {
		return new LinkedHashSet<>(hooks.keySet());
	}

	/** For the host: removes every hook (between tests). */
	public static synchronized void unhookAll() {
		hooks.clear();
	}
}
