/*
 * Base class for the app tests under Robolectric. Before each test it makes sure the stub server
 * is running, and after each test it puts back the host name and short name that tests overwrite.
 * waitFor drives the main looper while it polls a condition. launchSplash and launchHome use it to
 * run the app through its real start.
 */
package com.velvotro.android.phoenix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.core.activities.PMHomeActivity;
import com.velvotro.android.phoenix.core.activities.PMSplashActivity;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the stub server and runs the app from its splash screen, as a user launches it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	/**
	 * Copied at class load so that restoreSettings can reset the static fields that each test may
	 * change.
	 */
	private static final String HOSTNAME = PMConfigConstants.HOSTNAME;
	private static final String SHORT_NAME = PMAppConfig.APP_SHORT_NAME;

	@Before
	public void startStubServer() throws Exception {
		stubserver.StubServer.ensureRunning();
	}

	@After
	public void restoreSettings() {
		PMConfigConstants.HOSTNAME = HOSTNAME;
		PMAppConfig.APP_SHORT_NAME = SHORT_NAME;
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 500 tries with a 20 ms sleep each; returns false on timeout rather than throwing.
		for (int i = 0; i < 500; i++) {
			// Runs queued main-thread work, such as AsyncTask callbacks, before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** Starts the splash and waits until its downloads are done and it has finished or given up. */
	public static ActivityController<PMSplashActivity> launchSplash() throws Exception {
		final ActivityController<PMSplashActivity> splash = Robolectric.buildActivity(PMSplashActivity.class).setup();
		// The result is ignored, so a splash still running after the wait is returned as it is.
		waitFor(() -> splash.get().isFinishing());
		return splash;
	}

	/** Launches the app and opens the home screen that the splash starts. */
	public static ActivityController<PMHomeActivity> launchHome() throws Exception {
		ActivityController<PMSplashActivity> splash = launchSplash();
		Intent home = shadowOf(splash.get()).getNextStartedActivity();
		// The splash is destroyed before the home activity is built from its intent.
		splash.destroy();
		if (home == null || !home.getComponent().getClassName().equals(PMHomeActivity.class.getName()))
			throw new AssertionError("The splash did not open the home screen: " + home);
		return Robolectric.buildActivity(PMHomeActivity.class, home).setup();
	}
}
