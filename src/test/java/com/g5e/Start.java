package com.g5e;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program with Robolectric as the Android host: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Sends Android log output to stdout so the engine's logs show under mvn.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// the device's shared storage, where the OBB folder is
		ShadowEnvironment.addExternalDir("sdcard");
		// the store puts the expansion file into the app's OBB folder at install
		for (File obb : new File("stubs").listFiles((dir, name) -> name.endsWith(".obb")))
			Files.copy(obb.toPath(), new File(app.getObbDir(), obb.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

		// The activity class comes from the manifest's launch intent, not from a fixed name.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		// Idles one millisecond past KD_LAUNCH_DELAY, so a task posted with that delay has run.
		int delay = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("KD_LAUNCH_DELAY");
		ShadowLooper.idleMainLooper(delay + 1, TimeUnit.MILLISECONDS);

		// Robolectric only records the intent the launch activity started, so the next activity is
		// built here by hand.
		Intent next = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
	}
}
