/*
 * Draws a solid CMCircleBattery at 50 percent into a bitmap and samples one arc pixel. The pixel
 * must be white when not charging, change colour while charging, and return to white when charging
 * stops.
 */
package com.fensario.xnubiaui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing write real pixels, which the test reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CMCircleBatteryTest {
	/** The level arc's colour at 3 o'clock, which a 50% arc covers whether or not it spins. */
	private static int arc(CMCircleBattery battery) {
		// A fresh bitmap per call keeps earlier draws out of the sample.
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		battery.draw(new Canvas(b));
		return b.getPixel(94, 50);
	}

	@Test
	public void chargingGreenEndsWhenChargingStops() {
		CMCircleBattery battery = new CMCircleBattery(new ImageView(RuntimeEnvironment.getApplication()), CMCircleBattery.Style.SOLID);
		battery.setLevel(50);
		assertEquals(Color.WHITE, arc(battery));
		battery.setIsCharging(true);
		// Only checks that charging changes the colour, not which colour it becomes.
		assertNotEquals(Color.WHITE, arc(battery));
		battery.setIsCharging(false);
		assertEquals(Color.WHITE, arc(battery));
	}
}
