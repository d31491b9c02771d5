// Stand-in for the Xposed framework's method hook callback: a small working replacement written for this project.
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {
	final int priority;

	public XC_MethodHook() {
		this(50);
	}

	/** Hooks with a higher priority run their before part earlier and their after part later. */
	public XC_MethodHook(int priority) {
		this.priority = priority;
	}

	protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
	}

	protected void afterHookedMethod(MethodHookParam param) throws Throwable {
	}

	public static final class MethodHookParam {
		public Member method;
		public Object thisObject;
		public Object[] args;
		Object result;
		Throwable throwable;
		boolean returnEarly;

		public Object getResult() {
			return result;
		}

		/** Set in a before part, the original is skipped. */
		public void setResult(Object result) {
			this.result = result;
			throwable = null;
			returnEarly = true;
		}
	}
}
