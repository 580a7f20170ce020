/*
 * Robolectric tests of KDLauncherActivity. With the expansion file in place it deletes marked
 * legacy assets and starts GameActivity after its delay; with a wrong-sized file it binds the
 * download service, and the service's states and progress drive the dialogs, the bar and the
 * label. The tests also cover the back-key dialog during a download and parsing of manifest lines
 * into asset descriptors.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.downloader.DownloadProgressInfo;
import com.android.vending.expansion.downloader.IDownloaderClient;
import com.g5e.spiritwalkers.android.GameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KDLauncherActivityTest {
	/**
	 * Moves the main looper's clock forward by ms and runs every task due by then, so delayed
	 * posts fire without real waiting.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Creates missing parent folders first, so nested names such as "sub/old.pak" work.
	 */
	private static File touch(File folder, String name) throws Exception {
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	/** A launcher whose expansion file has the wrong size, bound to a running download service. */
	private static KDLauncherActivity downloading() throws Exception {
		// One byte is written where the full expansion file belongs, so the size check fails and a
		// download is needed.
		try (FileOutputStream out = new FileOutputStream(new File(Host.obbDir(), Host.OBB))) {
			out.write(1);
		}
		KDDownloadService service = Robolectric.buildService(KDDownloadService.class).create().get();
		// Makes bindService hand back the real service's binder, so the launcher's client connects
		// to a running KDDownloadService.
		shadowOf(Host.app()).setComponentNameAndServiceForBindService(new ComponentName(Host.app(), KDDownloadService.class), service.onBind(null));
		KDLauncherActivity launcher = Robolectric.buildActivity(KDLauncherActivity.class).setup().get();
		idle(0);
		return launcher;
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void filesInPlaceStartTheGameAfterTheDelayOnceLegacyAssetsAreGone() throws Exception {
		File obb = Host.installObb();
		File data = Host.app().getExternalFilesDir(null);
		// Only the file under "sub" with a ".origin" marker is expected to be deleted, along with
		// its marker. The unmarked fresh.pak and the marked file under "Downloads" must stay.
		File legacy = touch(data, "sub/old.pak"), legacyMarker = touch(data, "sub/old.pak.origin");
		File fresh = touch(data, "fresh.pak"), download = touch(data, "Downloads/got.pak");
		touch(data, "Downloads/got.pak.origin");

		KDLauncherActivity launcher = Robolectric.buildActivity(KDLauncherActivity.class).setup().get();
		assertFalse(legacy.exists() || legacyMarker.exists());
		assertTrue(fresh.exists() && download.exists());
		// Checking at 450 ms and again at 500 ms proves the game starts neither early nor late.
		idle(450); // of KD_LAUNCH_DELAY's 500 ms
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		idle(50);
		Intent game = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(obb.getAbsolutePath(), game.getStringExtra("KD_OBB_PATH"));
		// The data path travels as a Serializable File, not as a string.
		assertEquals(data, game.getSerializableExtra("KD_LAUNCH_DATAPATH"));
		assertTrue(launcher.isFinishing());
		// No download service is started when the files are already in place.
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void aWrongSizedFileIsDownloadedAndTheServiceStatesDriveTheUi() throws Exception {
		KDLauncherActivity launcher = downloading();
		// The download service is started as well as bound.
		assertEquals(KDDownloadService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		// The bar is the layout's first child and the status label its second.
		ProgressBar bar = (ProgressBar) launcher.getAbsoluteLayout().getChildAt(0);
		TextView text = (TextView) launcher.getAbsoluteLayout().getChildAt(1);
		assertEquals(launcher.getString(R.string.state_failed_unlicensed), text.getText().toString());

		launcher.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		AlertDialog cell = latestDialog();
		assertTrue(cell.isShowing());
		assertEquals(launcher.getString(R.string.text_paused_cellular), shadowOf(cell).getMessage().toString());
		// Accepting the cellular dialog must log setDownloadFlags(1) before
		// requestContinueDownload(), so the flag is set before the download resumes.
		cell.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		int flags = Host.logIndex("setDownloadFlags(1)");
		assertTrue(flags >= 0 && flags < Host.logIndex("requestContinueDownload()"));
		assertFalse(cell.isShowing());

		launcher.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_SDCARD_FULL);
		AlertDialog fatal = latestDialog();
		assertTrue(fatal.isShowing());
		assertEquals(launcher.getString(R.string.state_failed_sdcard_full), shadowOf(fatal).getMessage().toString());
		// A fatal state offers only a neutral button, and it closes the launcher.
		fatal.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(0);
		assertTrue(launcher.isFinishing());

		// 3000000000 bytes is larger than an int holds, so the bar works in 256-byte units:
		// 3000000000 / 256 = 11718750 and 1500000000 / 256 = 5859375.
		launcher.onDownloadProgress(new DownloadProgressInfo(3000000000L, 1500000000L));
		assertEquals(11718750, bar.getMax());
		assertEquals(5859375, bar.getProgress());

		// Completion leads to the game through the same 500 ms delay.
		launcher.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		idle(500);
		assertEquals(GameActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backDuringTheDownloadAsksWhetherToStop() throws Exception {
		KDLauncherActivity launcher = downloading();
		launcher.onBackPressed();
		// Negative keeps downloading and stays; positive then closes without pausing the download.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(launcher.isFinishing());
		launcher.onBackPressed();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(launcher.isFinishing());
		Host.assertNotLogged("requestPauseDownload()");

		launcher = downloading();
		launcher.onBackPressed();
		// Neutral closes and also pauses the download. awaitLog is used because the pause request
		// is logged later, off the test thread.
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(0);
		assertTrue(launcher.isFinishing());
		Host.awaitLog("requestPauseDownload()");
	}

	@Test
	public void manifestLinesGiveSizeAndFileAndADuplicateCountsOnce() throws Exception {
		Set<Object> assets = new HashSet<Object>();
		// Each line is "<size> <path>". The leading slash is dropped, and the repeated main.obb
		// line yields one descriptor.
		KDLauncherActivity.readAssetDescriptors((Set) assets, new StringReader("1234 /main.obb\n1234 /main.obb\n99 /dir/patch.obb\n"));
		Set<String> described = new HashSet<String>();
		for (Object asset : assets)
			described.add(asset.toString());
		assertEquals(new HashSet<String>(java.util.Arrays.asList("AssetDescriptor [file=main.obb, size=1234]",
				"AssetDescriptor [file=dir/patch.obb, size=99]")), described);
	}
}
