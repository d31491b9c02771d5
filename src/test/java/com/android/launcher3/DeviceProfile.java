package com.android.launcher3;

import android.content.Context;
import android.content.res.Resources;

/** Fake of the launcher's device profile: the grid and icon sizes that ModLauncher's hook sets. */
public class DeviceProfile {
	public float numRows = 4, numColumns = 4, numHotseatIcons = 4, iconSize = 50, hotseatIconSize = 60;

	public void updateFromConfiguration(Context context, Resources res, int wPx, int hPx, int awPx, int ahPx) {
	}
}
