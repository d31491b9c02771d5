// Stand-in for the Xposed framework's resources init callback: a small working replacement written for this project.
package de.robv.android.xposed.callbacks;

import android.content.res.XResources;

public abstract class XC_InitPackageResources {
	public static final class InitPackageResourcesParam {
		public String packageName;
		public XResources res;
	}
}
