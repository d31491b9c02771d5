// Stand-in for the Xposed framework's zygote entry interface: a small working replacement written for this project.
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
	void initZygote(StartupParam startupParam) throws Throwable;

	final class StartupParam {
		/** Path of the module's APK (here: the built resource package). */
		public String modulePath;
	}
}
