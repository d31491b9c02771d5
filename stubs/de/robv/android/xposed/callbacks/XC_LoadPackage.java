// Stand-in for the Xposed framework's package load callback: a small working replacement written for this project.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
	public static final class LoadPackageParam {
		public String packageName;
		public ClassLoader classLoader;
	}
}
