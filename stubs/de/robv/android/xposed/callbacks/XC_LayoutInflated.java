// Stand-in for the Xposed framework's layout inflation callback: a small working replacement written for this project.
package de.robv.android.xposed.callbacks;

import android.content.res.XResources;
import android.view.View;

public abstract class XC_LayoutInflated {
	public abstract void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable;

	public static final class LayoutInflatedParam {
		public View view;
		public XResources res;
	}
}
