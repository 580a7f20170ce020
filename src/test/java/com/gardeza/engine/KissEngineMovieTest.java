/*
 * Plays clips through KissEngineMovie over an expansion zip that the test writes itself. It checks
 * how the video, skip button and GL views swap visibility and which subtitle shows at a seeked
 * position. It also checks that completion, the skip button or a back key release end the clip and
 * send nativeVideoEnd.
 */
package com.gardeza.engine;

import static com.g5e.Host.awaitLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.g5e.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KissEngineMovieTest {
	/** The game over an expansion zip holding the given entries, stored: name, content, name... */
	private static KissEngineActivity gameWith(String... entries) throws Exception {
		KissEngineActivity game = Host.game().get();
		// The zip replaces the expansion file after the game has started.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Host.obbDir(), Host.OBB)))) {
			// Arguments come in name, content pairs; an odd count ends with an index error.
			for (int i = 0; i < entries.length; i += 2) {
				byte[] data = entries[i + 1].getBytes("UTF-8");
				ZipEntry entry = new ZipEntry(entries[i]);
				CRC32 crc = new CRC32();
				crc.update(data);
				// STORED entries need their size and CRC set before putNextEntry, or
				// ZipOutputStream throws.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(data);
			}
		}
		return game;
	}

	/** The subtitle shown at a playing position. */
	private static String subtitleAt(KissEngineActivity game, int ms) {
		game.videoView.seekTo(ms);
		// Idling one SUBTITLE_PERIOD lets the periodic subtitle update run once at the new
		// position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KissEngineMovie.SUBTITLE_PERIOD));
		return game.subtitlesView.getText().toString();
	}

	private static void assertEnded(KissEngineActivity game) throws InterruptedException {
		assertNull(game.movie);
		assertEquals("", game.subtitlesView.getText().toString());
		assertEquals(View.VISIBLE, game.openglView.getVisibility());
		assertEquals(View.INVISIBLE, game.videoView.getVisibility());
		assertEquals(View.INVISIBLE, game.skipbuttonView.getVisibility());
		awaitLog("nativeVideoEnd()");
	}

	@Test
	public void aClipPlaysWithEachSubtitleInItsSpanAndGivesTheGameBack() throws Exception {
		// Each subtitle line is "start end text" in milliseconds.
		KissEngineActivity game = gameWith("intro.mp4", "clip", "intro.mp4.sub", "1000 2000 Where are we?\n3000 4000 Home.\n");
		KissEngineMovie movie = new KissEngineMovie(game, "intro.mp4");
		assertEquals(movie, game.movie);
		assertEquals(View.VISIBLE, game.videoView.getVisibility());
		assertEquals(View.VISIBLE, game.skipbuttonView.getVisibility());
		assertEquals(View.INVISIBLE, game.openglView.getVisibility());
		assertEquals(game.contentURL() + "/intro.mp4", shadowOf(game.videoView).getVideoURIString());
		assertTrue(game.videoView.isPlaying());
		// Subtitle text is passed through nativeTranslate.
		awaitLog("nativeTranslate(Where are we?)");

		// Traced: 500 is before the first span and 1500 lies in 1000–2000. 2500 falls in the gap,
		// 3000 shows "Home." because a span's start counts, and 4000 shows nothing because its end
		// does not.
		assertEquals("", subtitleAt(game, 500));
		assertEquals("Where are we?", subtitleAt(game, 1500));
		assertEquals("", subtitleAt(game, 2500));
		assertEquals("Home.", subtitleAt(game, 3000));
		assertEquals("", subtitleAt(game, 4000));
		// The player's completion is simulated by calling its listener directly.
		shadowOf(game.videoView).getOnCompletionListener().onCompletion(null);
		assertEnded(game);
	}

	@Test
	public void theSkipButtonOrTheBackKeyEndsTheClipWhileOtherKeysGoToTheEngine() throws Exception {
		KissEngineActivity game = gameWith("intro.mp4", "clip");
		new KissEngineMovie(game, "intro.mp4");
		game.skipbuttonView.performClick();
		assertEnded(game);

		new KissEngineMovie(game, "intro.mp4");
		// During a clip, other keys still reach the engine.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		awaitLog("nativeKey(29, 1)");
		// Back key down is consumed but keeps the clip running; the clip ends on key up.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(game.movie != null);
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEnded(game);
		// After draining, no back key (code 4) may have reached the engine.
		KissEngineActivityTest.drain(game);
		Host.assertNotLogged("nativeKey(4,");
	}

	@Test
	public void aClipWithoutSubtitlesShowsNone() throws Exception {
		KissEngineActivity game = gameWith("intro.mp4", "clip");
		new KissEngineMovie(game, "intro.mp4");
		// A missing .sub entry is logged, and playback goes on with no subtitle.
		awaitLog("No subtitles: intro.mp4.sub");
		assertEquals("", subtitleAt(game, 1500));
		assertTrue(game.videoView.isPlaying());
	}
}
