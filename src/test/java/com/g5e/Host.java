package com.g5e;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.g5e.spiritwalkers.android.GameActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What Android and the store do around the app, for the tests. */
public class Host {
	/**
	 * Named the way expansion files are: main, version 1, then the package name.
	 */
	public static final String OBB = "main.1.com.g5e.spiritwalkers.android.obb";

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Mounts shared storage and gives its OBB folder. */
	public static File obbDir() {
		// getObbDir needs shared storage, which this mounts first.
		ShadowEnvironment.addExternalDir("sdcard");
		return app().getObbDir();
	}

	/** Puts the stand-in expansion file into the OBB folder, as the store does at install. */
	public static File installObb() throws Exception {
		File obb = new File(obbDir(), OBB);
		// Replacing lets one test install the file more than once.
		Files.copy(new File("stubs", OBB).toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return obb;
	}

	/** GameActivity as the launcher starts it, with the expansion file in place. */
	public static ActivityController<GameActivity> game() throws Exception {
		// The launcher hands the game the expansion file's path in KD_OBB_PATH.
		Intent intent = new Intent(app(), GameActivity.class).putExtra("KD_OBB_PATH", installObb().getPath());
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	/** The first log line holding text, waiting up to 5 s for one (the game thread logs later). */
	public static String awaitLog(String text) throws InterruptedException {
		// 500 tries, 10 ms apart, make up the 5 s.
		for (int i = 0; i < 500; i++) {
			String line = findLog(text);
			if (line != null)
				return line;
			Thread.sleep(10);
		}
		throw new AssertionError("nothing logged with " + text);
	}

	public static String findLog(String text) {
		// Searches every tag; the first match in log order wins.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.contains(text))
				return item.msg;
		return null;
	}

	public static void assertNotLogged(String text) {
		assertFalse(text, findLog(text) != null);
	}

	/** Index of the last log line holding text, -1 for none. */
	public static int logIndex(String text) {
		// Later matches overwrite earlier ones, so this is the last. Callers compare two indexes
		// to check the order of calls.
		int i = 0, last = -1;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text))
				last = i;
			i++;
		}
		return last;
	}
}
