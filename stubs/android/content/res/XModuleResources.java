// Stand-in for the Xposed framework's module resources: a small working replacement written for this project.
// It loads the module's resource package from modulePath.
package android.content.res;

import android.app.ActivityThread;
import android.app.Application;

public final class XModuleResources extends Resources {
	private XModuleResources(AssetManager assets, Resources like) {
		super(assets, like.getDisplayMetrics(), like.getConfiguration());
	}

	/** Without a loadable modulePath, the running app's resources serve when it is the module's own app. */
	public static XModuleResources createInstance(String modulePath, XResources origRes) {
		AssetManager assets = new AssetManager();
		if (modulePath == null || assets.addAssetPath(modulePath) == 0) {
			Application app = ActivityThread.currentApplication();
			if (app == null || !"com.fensario.xnubiaui".equals(app.getPackageName())) throw new IllegalArgumentException("module resources not loadable: " + modulePath);
			assets = app.getAssets();
		}
		return new XModuleResources(assets, origRes != null ? origRes : Resources.getSystem());
	}

	public XResForwarder fwd(int id) {
		return new XResForwarder(this, id);
	}
}
