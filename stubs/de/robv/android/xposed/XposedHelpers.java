// Stand-in for the Xposed framework's reflection helpers: a small working replacement written for this project.
package de.robv.android.xposed;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class XposedHelpers {
	private static final Map<Object, Map<String, Object>> additionalFields = new WeakHashMap<>();

	/** A null class loader looks on the boot class path (here: this class's loader). "a.B.C" also finds the nested a.B$C. */
	public static Class<?> findClass(String className, ClassLoader classLoader) {
		try {
			return Class.forName(className, false, classLoader != null ? classLoader : XposedHelpers.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			int i = className.lastIndexOf('.');
			if (i > 0) try {
				return findClass(className.substring(0, i) + '$' + className.substring(i + 1), classLoader);
			} catch (ClassNotFoundError ignored) {
			}
			throw new ClassNotFoundError(className, e);
		}
	}

	/** Parameter types as Class or class name, the callback last. */
	public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
		Object[] p = parameterTypesAndCallback;
		// Unlike Xposed, this returns no Unhook and does not check for a callback: Xposed throws
		// IllegalArgumentException when the last argument is not an XC_MethodHook, while this cast
		// throws ClassCastException.
		XposedBridge.hookMethod(findMethodExact(clazz, methodName, types(clazz.getClassLoader(), p, p.length - 1)), (XC_MethodHook) p[p.length - 1]);
	}

	public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName, Object... parameterTypesAndCallback) {
		findAndHookMethod(findClass(className, classLoader), methodName, parameterTypesAndCallback);
	}

	public static void findAndHookConstructor(Class<?> clazz, Object... parameterTypesAndCallback) {
		Object[] p = parameterTypesAndCallback;
		XposedBridge.hookMethod(findConstructorExact(clazz, types(clazz.getClassLoader(), p, p.length - 1)), (XC_MethodHook) p[p.length - 1]);
	}

	public static Method findMethodExact(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		try {
			Method m = clazz.getDeclaredMethod(methodName, parameterTypes);
			m.setAccessible(true);
			return m;
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(parameterTypes));
		}
	}

	public static Constructor<?> findConstructorExact(Class<?> clazz, Class<?>... parameterTypes) {
		try {
			Constructor<?> c = clazz.getDeclaredConstructor(parameterTypes);
			c.setAccessible(true);
			return c;
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError(clazz.getName() + "#<init>" + Arrays.toString(parameterTypes));
		}
	}

	public static Constructor<?> findConstructorExact(String className, ClassLoader classLoader, Object... parameterTypes) {
		return findConstructorExact(findClass(className, classLoader), types(classLoader, parameterTypes, parameterTypes.length));
	}

	public static Object callMethod(Object obj, String methodName, Object... args) {
		return invoke(findMethod(obj.getClass(), methodName, args), obj, args);
	}

	public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
		return invoke(findMethod(clazz, methodName, args), null, args);
	}

	public static Object newInstance(Class<?> clazz, Object... args) {
		// This takes the first declared constructor whose parameters accept the arguments; Xposed
		// instead looks for the best match among them.
		for (Constructor<?> c : clazz.getDeclaredConstructors()) {
			if (!fits(c.getParameterTypes(), args)) continue;
			c.setAccessible(true);
			try {
				return c.newInstance(args);
			} catch (ReflectiveOperationException e) {
				throw XposedHelpers.<RuntimeException>sneaky(e instanceof InvocationTargetException ? e.getCause() : e);
			}
		}
		throw new NoSuchMethodError(clazz.getName() + "#<init>");
	}

	public static Object getObjectField(Object obj, String fieldName) {
		return field(obj.getClass(), obj, fieldName, false, null);
	}

	public static void setObjectField(Object obj, String fieldName, Object value) {
		field(obj.getClass(), obj, fieldName, true, value);
	}

	public static int getIntField(Object obj, String fieldName) {
		// Only an int field passes this cast; Xposed reads through Field.getInt, which also widens
		// byte, short and char fields.
		return (Integer) getObjectField(obj, fieldName);
	}

	public static void setIntField(Object obj, String fieldName, int value) {
		setObjectField(obj, fieldName, value);
	}

	public static boolean getBooleanField(Object obj, String fieldName) {
		return (Boolean) getObjectField(obj, fieldName);
	}

	public static void setBooleanField(Object obj, String fieldName, boolean value) {
		setObjectField(obj, fieldName, value);
	}

	public static float getFloatField(Object obj, String fieldName) {
		return (Float) getObjectField(obj, fieldName);
	}

	public static long getLongField(Object obj, String fieldName) {
		return (Long) getObjectField(obj, fieldName);
	}

	public static Object getStaticObjectField(Class<?> clazz, String fieldName) {
		return field(clazz, null, fieldName, false, null);
	}

	public static void setStaticObjectField(Class<?> clazz, String fieldName, Object value) {
		field(clazz, null, fieldName, true, value);
	}

	public static synchronized Object getAdditionalInstanceField(Object obj, String key) {
		Map<String, Object> fields = additionalFields.get(obj);
		return fields == null ? null : fields.get(key);
	}

	public static synchronized Object setAdditionalInstanceField(Object obj, String key, Object value) {
		return additionalFields.computeIfAbsent(obj, k -> new HashMap<>()).put(key, value);
	}

	private static Class<?>[] types(ClassLoader classLoader, Object[] p, int n) {
		Class<?>[] types = new Class<?>[n];
		for (int i = 0; i < n; i++) types[i] = p[i] instanceof String ? findClass((String) p[i], classLoader) : (Class<?>) p[i];
		return types;
	}

	/** A field of the class or of a superclass; set first when asked, then read. */
	private static Object field(Class<?> clazz, Object obj, String fieldName, boolean set, Object value) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(fieldName);
				f.setAccessible(true);
				if (set) f.set(obj, value);
				return f.get(obj);
			} catch (NoSuchFieldException ignored) {
			} catch (IllegalAccessException e) {
				throw new IllegalAccessError(e.getMessage());
			}
		}
		throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
	}

	/** The first method of that name in the class hierarchy whose parameters take the arguments. */
	private static Method findMethod(Class<?> clazz, String methodName, Object[] args) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(methodName) && fits(m.getParameterTypes(), args)) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
	}

	private static boolean fits(Class<?>[] params, Object[] args) {
		if (params.length != args.length) return false;
		for (int i = 0; i < params.length; i++) {
			if (args[i] == null ? params[i].isPrimitive() : !MethodType.methodType(params[i]).wrap().returnType().isInstance(args[i])) return false;
		}
		return true;
	}

	/** What the called method throws reaches the caller unchanged. */
	private static Object invoke(Method m, Object obj, Object[] args) {
		try {
			return m.invoke(obj, args);
		} catch (InvocationTargetException e) {
			// Xposed wraps this cause in XposedHelpers.InvocationTargetError rather than
			// rethrowing it as it is.
			throw XposedHelpers.<RuntimeException>sneaky(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneaky(Throwable t) throws T {
		throw (T) t;
	}

	public static final class ClassNotFoundError extends Error {
		public ClassNotFoundError(String className, Throwable cause) {
			super(className, cause);
		}
	}
}
