// Stand-in for the Xposed framework's method replacement callback: a small working replacement written for this project.
package de.robv.android.xposed;

public abstract class XC_MethodReplacement extends XC_MethodHook {
	@Override
	protected final void beforeHookedMethod(MethodHookParam param) throws Throwable {
		try {
			param.setResult(replaceHookedMethod(param));
		} catch (Throwable t) {
			param.setResult(null);
			param.throwable = t;
		}
	}

	protected abstract Object replaceHookedMethod(MethodHookParam param) throws Throwable;
}
