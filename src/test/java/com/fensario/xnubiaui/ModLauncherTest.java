/*
 * Checks the launcher's custom grid setting through the hooked
 * DeviceProfile.updateFromConfiguration. Rows, columns and hotseat count must take the stored
 * values, and both icon sizes must come out scaled.
 */
package com.fensario.xnubiaui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;

import com.android.launcher3.DeviceProfile;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModLauncherTest {
	@After
	public void reset() {
		XposedBridge.unhookAll();
	}

	@Test
	public void customGridSetsGridAndScalesStockIconSizesOnEveryUpdate() throws Throwable {
		// Grid counts are stored as strings and the icon size as an int, because start picks
		// putString or putInt from each value's type.
		XNubiaUI module = XNubiaUITest.start("pref_cat_launcher_workspace_custom_grid_enable", true, "pref_cat_launcher_workspace_custom_grid_rows", "6",
				"pref_cat_launcher_workspace_custom_grid_columns", "5", "pref_cat_launcher_workspace_custom_grid_hotseat_icons", "3",
				"pref_cat_launcher_workspace_custom_grid_icon_size", 80);
		XNubiaUITest.load(module, "cn.nubia.launcher");
		Method update = DeviceProfile.class.getMethod("updateFromConfiguration", Context.class, Resources.class, int.class, int.class, int.class, int.class);
		DeviceProfile dp = new DeviceProfile();
		// Two passes on the same profile prove the scaling starts from stock sizes each time and
		// does not compound; a second 80 percent of an already scaled 40 would give 32.
		for (int i = 0; i < 2; i++) {
			XposedBridge.invokeHooked(update, dp, null, null, 1080, 1920, 1080, 1920);
			assertEquals(6f, dp.numRows, 0);
			assertEquals(5f, dp.numColumns, 0);
			assertEquals(3f, dp.numHotseatIcons, 0);
			assertEquals(40f, dp.iconSize, 0.001);
			assertEquals(48f, dp.hotseatIconSize, 0.001);
		}
	}
}
