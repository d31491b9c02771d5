/*
 * Drives FlashlightService under Robolectric by sending messages to the Messenger built from its
 * onBind binder, then checking the torch on the Camera held in the service's static camera
 * manager. Each send idles the main looper so the message is handled before the assertions, and
 * idleFor moves the fake clock to fire the delayed blink steps. Every test sends MSG_TURN_OFF
 * afterwards, because the camera manager is static and would otherwise carry a lit or open Camera
 * into the next test.
 */
package com.fensario.xnubiaui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class FlashlightServiceTest {
	private static final String ACTION = "com.fensario.xnubiaui.utils.FlashlightService";
	private Messenger messenger;
	private ServiceController<FlashlightService> service;

	@Before
	public void bind() {
		service = Robolectric.buildService(FlashlightService.class).create();
		// The binder comes straight from onBind, so the test talks to the service without going
		// through bindService.
		messenger = new Messenger(service.get().onBind(new Intent(ACTION)));
	}

	@After
	public void reset() throws Exception {
		send(FlashlightService.MSG_TURN_OFF);
	}

	private void send(int what) throws Exception {
		messenger.send(Message.obtain(null, what, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Camera camera() {
		// Both names are read by reflection, so renaming either field in FlashlightService breaks
		// these tests at run time rather than at compile time.
		Object manager = ReflectionHelpers.getStaticField(FlashlightService.class, "mCameraManager");
		return ReflectionHelpers.getField(manager, "mCamera");
	}

	private static boolean lit(Camera c) {
		// A torch counts as lit only when the flash mode is torch and the preview runs; a flash
		// mode alone is not enough.
		return Camera.Parameters.FLASH_MODE_TORCH.equals(c.getParameters().getFlashMode()) && shadowOf(c).isPreviewing();
	}

	@Test
	public void actionResolvesToExportedService() {
		ServiceInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveService(new Intent(ACTION).setPackage("com.fensario.xnubiaui"), 0).serviceInfo;
		assertEquals(FlashlightService.class.getName(), info.name);
		assertTrue(info.exported);
	}

	@Test
	public void blinkIs300On200Off() throws Exception {
		send(FlashlightService.MSG_BLINK);
		Camera c = camera();
		assertTrue(lit(c));
		// Times count from the blink message: still lit at 299 ms, dark at 300, still dark at 499
		// and lit again at 500, giving 300 ms on and 200 ms off.
		idleFor(299);
		assertTrue(lit(c));
		idleFor(1);
		assertFalse(lit(c));
		idleFor(199);
		assertFalse(lit(c));
		idleFor(1);
		assertTrue(lit(c));
	}

	@Test
	public void blinkAgainKeepsTheRunningCycle() throws Exception {
		send(FlashlightService.MSG_BLINK);
		Camera c = camera();
		idleFor(100);
		send(FlashlightService.MSG_BLINK);
		assertSame(c, camera());
		// The second blink came at 100 ms, so at 300 ms the light must be off; a restarted cycle
		// would keep it lit until 400 ms.
		idleFor(200);
		assertFalse(lit(c));
	}

	@Test
	public void turnOnAfterBlinkHoldsTorchOn() throws Exception {
		send(FlashlightService.MSG_BLINK);
		Camera blinking = camera();
		send(FlashlightService.MSG_TURN_ON);
		assertTrue(shadowOf(blinking).isReleased()); // a phone opens one Camera at a time
		// A full second without any change shows that the blink timer no longer toggles the new
		// Camera.
		idleFor(1000);
		assertTrue(lit(camera()));
	}

	@Test
	public void turnOffSwitchesOffAndReleases() throws Exception {
		send(FlashlightService.MSG_BLINK);
		Camera c = camera();
		send(FlashlightService.MSG_TURN_OFF);
		assertFalse(lit(c));
		assertTrue(shadowOf(c).isReleased());
		idleFor(1000);
		assertFalse(lit(c));
	}

	@Test
	public void destroyWhileBlinkingStopsAndReleases() throws Exception {
		send(FlashlightService.MSG_BLINK);
		Camera c = camera();
		// This goes through the service's onDestroy rather than a message, so that path must stop
		// the pending blink steps by itself.
		service.destroy();
		assertTrue(shadowOf(c).isReleased());
		idleFor(1000);
		assertFalse(lit(c));
	}
}
