// Stand-in for the Xposed framework's resource forwarder (what XModuleResources.fwd returns): a small working
// replacement written for this project. A replacement that is answered by resource id in other resources.
package android.content.res;

public final class XResForwarder {
	final Resources res;
	final int id;

	XResForwarder(Resources res, int id) {
		this.res = res;
		this.id = id;
	}
}
