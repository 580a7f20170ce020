/*
 * Drives the engine activity from the outside: start arguments and environment, touches and keys,
 * focus with the wake lock and keyboard, reading the expansion zip through the content URL, and
 * country codes. Engine calls are seen only as log lines written from the game thread. Tests
 * therefore await a line, or drain the game thread before comparing positions in the log.
 */
package com.gardeza.engine;

import static com.g5e.Host.awaitLog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.g5e.Host;
import com.g5e.spiritwalkers.android.GameActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class KissEngineActivityTest {
	/** Waits until the game thread has run everything queued before. */
	static void drain(KissEngineActivity game) throws InterruptedException {
		// The nanoTime suffix keeps each mark unique, so a line left by an earlier drain cannot
		// end this wait early.
		String mark = "drained " + System.nanoTime();
		game.runOnGameThread(() -> Log.i("test", mark));
		awaitLog(mark);
	}

	private static String start(Intent intent) {
		// Clearing first makes findLog see only this launch's nativeInit line.
		ShadowLog.clear();
		Robolectric.buildActivity(GameActivity.class, intent).setup();
		return Host.findLog("nativeInit(");
	}

	@Test
	public void theEngineStartsWithTheExpansionFileOrElseTheApk() throws Exception {
		GameActivity game = Host.game().get();
		String obb = new File(Host.obbDir(), Host.OBB).getPath();
		String config = new String(Files.readAllBytes(new File("src/main/assets/config.cfg").toPath()));
		// With the expansion file in the OBB folder, its path is passed as the third argument,
		// followed by the files folder and the config.cfg text in brackets.
		assertEquals("nativeInit(320, 470, " + obb + ", " + game.getFilesDir().getAbsolutePath() + ", [" + config + "], 38, en, "
				+ "com.g5e.spiritwalkers.android, 1, spiritwalkers)", Host.findLog("nativeInit("));
		// Only each prefix is matched, so most values are not fixed here; every variable must be
		// logged before kdInitNative, and the OBB path is prefixed with "/native".
		for (String env : new String[] { "KD_OBB_PATH=/native" + obb, "KD_APK_PATH=", "KD_APP_PATH=", "KD_DATA_PATH=", "KD_CACHE_PATH=",
				"KD_APP_ID=com.g5e.spiritwalkers.android", "KD_JAR_VERSION=" })
			assertTrue(env, Host.logIndex("kdPutenvNative(" + env) >= 0 && Host.logIndex("kdPutenvNative(" + env) < Host.logIndex("kdInitNative("));
		assertTrue(game.store instanceof GoogleplayBilling);

		// no data.mp3 in the APK: the error path leaves no zip
		assertTrue(start(new Intent(Host.app(), GameActivity.class)).startsWith("nativeInit(320, 470, , "));
		// Even a KD_OBB_PATH extra naming a copy in the files folder gives an empty path argument.
		File outside = new File(game.getFilesDir(), Host.OBB);
		Files.copy(new File(Host.obbDir(), Host.OBB).toPath(), outside.toPath());
		assertTrue(start(new Intent(Host.app(), GameActivity.class).putExtra("KD_OBB_PATH", outside.getPath())).startsWith("nativeInit(320, 470, , "));
	}

	@Test
	public void touchesAndKeysReachTheEngineButVolumeKeysStayWithTheSystem() throws Exception {
		GameActivity game = Host.game().get();
		// Two pointers, ids 0 and 1, at (10, 20) and (30, 40) in one move event; the expected line
		// carries both coordinate pairs in pointer order, then zeros.
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 10; at[0].y = 20; at[1].x = 30; at[1].y = 40;
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		awaitLog("nativeClickEx(2, 2, 10, 20, 30, 40, 0, 0, 0, 0)");

		// The key handlers return true for A (code 29) but false for volume up (24), which leaves
		// that key to the system.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Keys reach the engine through the game thread, so it is drained before the log order is
		// compared.
		drain(game);
		assertTrue(Host.logIndex("nativeKey(29, 1)") < Host.logIndex("nativeKey(29, 0)"));
		Host.assertNotLogged("nativeKey(24");
	}

	@Test
	public void focusResumesAndPausesTheEngineWithTheWakeLockAndKeyboard() throws Exception {
		GameActivity game = Host.game().get();
		InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Gaining focus resumes the engine and holds the wake lock; losing it pauses, and goSleep
		// releases the lock.
		game.onWindowFocusChanged(true);
		awaitLog("nativeResume()");
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		game.onWindowFocusChanged(false);
		awaitLog("nativePause()");
		game.goSleep();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The keyboard hides on pause and comes back when focus returns.
		game.showKeyboard(1);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		game.onPause();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		game.onWindowFocusChanged(true);
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void anotherReaderOpensAFileOfTheExpansionZip() throws Exception {
		GameActivity game = Host.game().get();
		// The entry is read by name under contentURL; one read into a 64-byte buffer is compared
		// against the entry's known text.
		try (InputStream in = game.getContentResolver().openInputStream(Uri.withAppendedPath(game.contentURL(), "data.pak"))) {
			byte[] data = new byte[64];
			assertEquals("KISS data pack stand-in\n", new String(data, 0, in.read(data), "UTF-8"));
		}
	}

	@Test
	public void countryCodeIsZhForAnyChineseAndPtPtOnlyInPortugal() throws Exception {
		GameActivity game = Host.game().get();
		// Traditional Chinese gives "zh" without a region, Brazilian Portuguese "pt", Portuguese
		// in Portugal "pt-PT", and France "fr".
		Locale[] locales = { Locale.TRADITIONAL_CHINESE, new Locale("pt", "BR"), new Locale("pt", "PT"), Locale.FRANCE };
		String[] codes = new String[locales.length];
		for (int i = 0; i < locales.length; i++) {
			Locale.setDefault(locales[i]);
			codes[i] = game.countryCode();
		}
		// The default locale is shared by the whole JVM, so it is restored to keep later tests
		// unaffected.
		Locale.setDefault(Locale.US);
		assertArrayEquals(new String[] { "zh", "pt", "pt-PT", "fr" }, codes);
	}
}
