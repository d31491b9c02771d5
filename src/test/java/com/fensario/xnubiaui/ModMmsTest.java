/*
 * Checks that, with the messaging orientation setting on, the hook on Activity.onCreate resets an
 * activity's requested orientation to unspecified.
 */
package com.fensario.xnubiaui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import de.robv.android.xposed.XposedBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModMmsTest {
	@After
	public void reset() {
		XposedBridge.unhookAll();
	}

	@Test
	public void orientationSettingLiftsAnActivitysFixedOrientationOnCreate() throws Throwable {
		XNubiaUITest.load(XNubiaUITest.start("pref_cat_mms_allow_change_orientation", true), "com.android.mms");
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// A fixed portrait request is set first, so the assertion shows the hook clearing a real
		// value.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The cast makes null the single Bundle argument rather than a null varargs array.
		XposedBridge.invokeHooked(Activity.class.getDeclaredMethod("onCreate", Bundle.class), activity, (Object) null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}
}
