package com.gardeza.engine;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A movie clip played out of the game's expansion zip in the activity's video view, with the
 * subtitles of "<clip>.sub" from the same zip when it is there: one line per subtitle,
 * "<from ms> <to ms> <text>".
 */
public class KissEngineMovie implements MediaPlayer.OnCompletionListener, Runnable {

	/* how often the subtitle follows the playing position, in ms */
	static final int SUBTITLE_PERIOD = 100;

	KissEngineActivity activity;
	ArrayList<SubtitleLine> subtitles = new ArrayList<SubtitleLine>();
	Handler handler = new Handler(Looper.getMainLooper());

	public KissEngineMovie(KissEngineActivity activity, final String clip) {
		this.activity = activity;
		// Read on the constructing thread before playback is posted. A missing file only logs.
		readSubtitles(clip + ".sub");
		// Set before play so the activity can route keys and pauses here from now on.
		activity.movie = this;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				play(clip);
			}
		});
	}

	void readSubtitles(String name) {
		try {
			InputStream is = activity.getContentResolver().openInputStream(Uri.withAppendedPath(activity.contentURL(), name));
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// The limit of 3 keeps spaces inside the text, and lines with fewer than three
				// fields are skipped. For example, "1000 2500 Hi there" gives 1000, 2500 and "Hi
				// there".
				String[] fields = line.trim().split(" ", 3);
				if (fields.length == 3) {
					subtitles.add(new SubtitleLine(Long.parseLong(fields[0]), Long.parseLong(fields[1]), fields[2]));
				}
			}
			reader.close();
		} catch (IOException e) {
			Kiss.Log("No subtitles: %s", name);
		}
	}

	void play(String clip) {
		activity.StartMovieClip();
		activity.videoView.setOnCompletionListener(this);
		activity.videoView.setVideoURI(Uri.withAppendedPath(activity.contentURL(), clip));
		activity.videoView.start();
		// The first subtitle check runs at once, then every SUBTITLE_PERIOD until end.
		handler.post(this);
	}

	/* shows the subtitle whose span holds the playing position */
	public void run() {
		long position = activity.videoView.getCurrentPosition();
		String text = "";
		for (SubtitleLine line : subtitles) {
			// Spans are half-open and the first match in file order wins. "1000 2500 Hi" shows
			// from 1000 ms up to 2500 ms, but not at 2500 ms.
			if (position >= line.from && position < line.to) {
				text = line.text;
				break;
			}
		}
		// Set only on a change, so the view isn't updated ten times a second for nothing.
		if (!text.contentEquals(activity.subtitlesView.getText())) {
			activity.subtitlesView.setText(text);
		}
		handler.postDelayed(this, SUBTITLE_PERIOD);
	}

	void end() {
		// Stops the subtitle loop. Without it, run would keep reposting itself after the clip.
		handler.removeCallbacks(this);
		activity.subtitlesView.setText("");
		activity.movie = null;
		activity.RestoreOpenGL();
	}

	public void onCompletion(MediaPlayer mp) {
		end();
	}

	public void stop() {
		activity.videoView.stopPlayback();
		end();
	}

	/* the back key skips the clip; other keys go on to the engine */
	public boolean onKey(int keyCode, KeyEvent event, int pressed) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		// Both events of the back key are consumed; only the one with pressed 0 stops the clip.
		if (pressed == 0) {
			stop();
		}
		return true;
	}

	public void onPause() {
		activity.videoView.pause();
	}

	public void onResume() {
		activity.videoView.start();
	}
}
