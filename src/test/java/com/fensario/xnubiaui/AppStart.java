/*
 * Builds MainActivity through its full lifecycle under Robolectric, prints its preference tree as
 * an indented outline, then draws the window into a bitmap and saves it as a PNG. The test asserts
 * nothing, so it passes unless starting, drawing or writing throws.
 */
package com.fensario.xnubiaui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the settings app as Android does, prints its root screen's titles and summaries (nested screens indented)
 * and writes a picture of the screen to <buildDir>/app-start.png. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// preference screen and its list are built.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		print(a.getPreferenceScreen(), "");
		View decor = a.getWindow().getDecorView();
		// 1080 × 1920 pixels matches the configured 360 × 640 dp screen at xxhdpi, which scales by
		// 3.
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
		Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// The output folder comes from the buildDir system property, or "target" when it is not
		// set.
		File png = new File(System.getProperty("buildDir", "target"), "app-start.png");
		// The folder is created first, so a run in a clean checkout can still write the file.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + png.getAbsolutePath());
	}

	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			CharSequence summary = p.getSummary();
			// Line breaks in a summary become " / ", so each preference prints on one line; a
			// preference without a summary prints only its title.
			System.out.println(indent + p.getTitle() + (summary == null ? "" : " - " + summary.toString().replace("\n", " / ")));
			// Nested groups recurse with four more spaces of indent at each level.
			if (p instanceof PreferenceGroup) print((PreferenceGroup) p, indent + "    ");
		}
	}
}
