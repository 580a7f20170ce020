/*
 * Hosts the native game engine in an Android activity. Class initialisation loads the native
 * libraries. onCreate picks a billing store from activity meta-data, locates the game data archive
 * (a separate .obb file or the APK itself) and the data offset inside it, builds the views, and
 * finally calls nativeInit. After that, touch, key, pause/resume, video-end and billing events
 * reach the engine as Runnables queued through runOnGameThread on the GL surface view. Lifecycle
 * callbacks also start and stop the FMOD audio device, notify the store, and manage a screen wake
 * lock and the soft keyboard.
 */
package com.gardeza.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.g5e.KDNativeContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.fmod.FMODAudioDevice;

public class KissEngineActivity extends Activity {

	/* load libs */
	static {
		// Loaded once, when the class is initialised and before any native method can run; the
		// shared C++ runtime comes ahead of the libraries that may link against it.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("xpromo");
		System.loadLibrary("fmodex");
		System.loadLibrary("freetype2");
		System.loadLibrary("ndk1");
	}

	/* wake lock */
	PowerManager.WakeLock wakelock = null;

	/* main rendering surface */
	public KissEngineSurfaceView openglView;

	/* cutscene video view */
	public VideoView videoView;

	/* subtitles view */
	public TextView subtitlesView;

	/* skip video button view */
	public ImageView skipbuttonView;

	/* are we playing movie-clip? */
	public KissEngineMovie movie;

	/**
	 * Screen size in pixels, taken from the default display's metrics in onCreate.
	 */
	public int width, height;

	/* audio device */
	private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();

	/* should show keyboard flag */
	private int shouldShowKeyboard = 0;

	/* path to application zip file */
	private String zipfile;

	/* facebook */
	private KissEngineFacebook facebook;

	/* this is for modules to now if facebook is logged in - cant query facebook sdk synchronously? */
	public int isFacebookLogged = 0;

	/* aspect */
	public float aspect = -1.0f;

	/* g5 xpromo */
	private boolean useXpromo = false;
	/**
	 * Created and started in onCreate only when useXpromo is true; otherwise it stays null, which
	 * onDestroy checks.
	 */
	private KDNativeContext g5Context;

	/**
	 * Assigned in onCreate and non-null afterwards, because the no-op AndroidBilling is the
	 * fallback when neither store flag is set.
	 */
	public AndroidBilling store;

	/**
	 * Android creates activities through a no-argument constructor, so this one is reached through
	 * a subclass constructor that passes the flag.
	 */
	public KissEngineActivity(boolean inUseXpromo) {
		useXpromo = inUseXpromo;
	}

	/**
	 * Reads the whole stream line by line, appending "\n" after every line, including the last
	 * even if the source had none, and then closes the reader.
	 */
	public static String readFileAsString(InputStream is) throws java.io.IOException{
		BufferedReader reader = new BufferedReader( new InputStreamReader(is));
		String results = "";
		String line = null;
		while( (line = reader.readLine()) != null)
			results += line + "\n";
		reader.close();
		return results;
	}

	/**
	 * Returns the lowercase language code, except that any code starting with "zh" becomes "zh",
	 * and "pt" becomes "pt-PT" only when the default country is PT; for example, pt with country
	 * BR stays "pt".
	 */
	public String countryCode() {
		String code = Locale.getDefault().getLanguage().toLowerCase();
		if (code.length() >= 2 && code.substring(0, 2).equals("zh")) {
			// all chinese
			code = "zh";
		} else if (code.equals("pt")) {
			Kiss.Log("pt check: [%s]", Locale.getDefault().getCountry());
			if (Locale.getDefault().getCountry().equals("PT")) {
				// portuguese portugal
				Kiss.Log("pt-pt!");
				code = "pt-PT";
			}
		}
		return code;
	}
	
	public Uri contentURL() {
		return Uri.parse("content://" + getPackageName() + ".GameZipFileContentProvider");
	}

	/**
	 * Both paths are canonicalised so that ".." segments or symlinks cannot make a path look
	 * inside the folder, and the trailing separator keeps a sibling such as <pkg>-other from
	 * matching the prefix; any IOException counts as outside.
	 */
	private boolean isInObbFolder(String path) {
		try {
			String file = new File(path).getCanonicalPath();
			// Checks the app's own obb directory and the conventional /sdcard location; getObbDir
			// can return null, and the loop skips that entry.
			File[] bases = { getObbDir(), new File(String.format("/sdcard/Android/obb/%s", getPackageName())) };
			for (File base : bases) {
				if (base != null && file.startsWith(base.getCanonicalPath() + File.separator)) {
					return true;
				}
			}
		} catch (IOException e) {
		}
		return false;
	}

	public String getZipStorage() {
		// looks for file in sdcard and return path if found, else return null
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().get("KD_OBB_PATH") != null) {
			// An explicit KD_OBB_PATH intent extra wins only if it is non-empty and lies inside
			// one of the obb folders; otherwise the default file name is tried.
			String obb = getIntent().getExtras().get("KD_OBB_PATH").toString();
			if (obb != null && !obb.isEmpty() && isInObbFolder(obb)) {
				// KD_OBB_PATH found in extras, not empty and inside the obb folder
				return obb;
			}
		}
		String pkg = getPackageName();
		int version = -1;
		try {
			// If the package lookup fails, version stays -1 and the name below becomes
			// main.-1.<pkg>.obb, which is then checked like any other.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; 
		} catch (PackageManager.NameNotFoundException e) {

		}
		// Expansion-file naming: for example, package com.x.y at versionCode 12 gives
		// /sdcard/Android/obb/com.x.y/main.12.com.x.y.obb.
		String filename = String.format("/sdcard/Android/obb/%s/main.%d.%s.obb", pkg, version, pkg);
		boolean exists = new File(filename).exists();
		Kiss.Log("Amazon [%s] [%d] -> %s -> %d", pkg, version, filename, exists ? 1 : 0);
		// null tells onCreate that no separate archive exists, so it falls back to the APK.
		return exists ? filename : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Kiss.Log(".\n\n<#onCreate>\n\n.");

		// The Facebook login state is read once here, before the engine is initialised.
		facebook = new KissEngineFacebook(this);
		isFacebookLogged = facebook.isLogged() ? 1 : 0;

		if (useXpromo) {
			g5Context = new KDNativeContext(this);
			g5Context.start();
		}

		// The meta-data flags are compared with the string "Qtrue"; Google Play wins when both
		// store flags are set, and the no-op base store is used when neither is.
		if (readMeta("googleplay").equals("Qtrue")) {
			Kiss.Log("Adding Google Play Store");
			store = new GoogleplayBilling(this);
		} else if (readMeta("amazon").equals("Qtrue")) {
			Kiss.Log("Adding Amazon Store");
			store = new AmazonBilling(this);
		} else {
			Kiss.Log("Adding NULL store");
			store = new AndroidBilling(this);
		}

		// zip file
		boolean zipseparate = true;
		// zipseparate records whether the data comes from an expansion file (true) or from the APK
		// itself (false), and it decides below how the data offset is found.
		zipfile = getZipStorage();
		if (zipfile == null) {
			// zipfile not found, then get the default one
			zipfile = getApplicationInfo().sourceDir;
			zipseparate = false;
		}
		Kiss.Log("## ZIPFILE: " + zipfile);

		// metrics
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		Kiss.Log("<onCreate> Metrics: %d x %d, xdpi %f ydpi %f, density %f densDPI %d",
			metrics.widthPixels,
			metrics.heightPixels,
			metrics.xdpi,
			metrics.ydpi,
			metrics.density,
			metrics.densityDpi);

		width = metrics.widthPixels;
		height = metrics.heightPixels;

		// content
		setContentView(R.layout.main);

		openglView = (KissEngineSurfaceView)findViewById(R.id.game);

		videoView = (VideoView)findViewById(R.id.video);

		subtitlesView = (TextView)findViewById(R.id.subtitles);

		skipbuttonView = (ImageView)findViewById(R.id.skipbutton);

		// Stops the current movie; the button is made visible by StartMovieClip and hidden again
		// by RestoreOpenGL.
		skipbuttonView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				movie.stop();
			}
		});

		/* read config.cfg */
		String config = "";
		int zipoffset = 0;
		try {
			InputStream is = getAssets().open("config.cfg");
			config = readFileAsString(is);

			// When the data is inside the APK, the offset is where the asset data.mp3 starts
			// within the APK file, and openFd requires that asset to be stored uncompressed.
			if (!zipseparate) {
				AssetFileDescriptor afd = getAssets().openFd("data.mp3");
				// Offsets are narrowed to int, so they must be below 2^31 bytes.
				zipoffset = (int)afd.getStartOffset();
				Kiss.Log("got data.zip: %d", zipoffset);
				afd.close();
			} else {
				// zip separate, offset of data.pak inside the expansion file
				ZipResourceFile zipResource = new ZipResourceFile(zipfile);
				AssetFileDescriptor afd = zipResource.getAssetFileDescriptor("data.pak");
				zipoffset = (int)afd.getStartOffset();
				afd.close();
			}

		} catch (IOException e) {
			// On any IOException, including a missing config.cfg, the archive path is cleared, and
			// the engine is still initialised with an empty path plus whatever config and offset
			// were read before the failure.
			zipfile = "";
			Kiss.Log("Error: " + e.getMessage());
		}

		// fullversion
		boolean fullVersion = readMeta("fullversion").equals("Qtrue");

		// xpromoid
		String xpromoid = readMeta("xpromoid");

		// Comes last because it needs the metrics, archive path, offset and config gathered above.
		KissEngineRenderer.nativeInit(
			metrics.widthPixels, metrics.heightPixels,
			zipfile, getFilesDir().getAbsolutePath(),
			config, zipoffset, countryCode(), getPackageName(), fullVersion, xpromoid);
	}

	/**
	 * Called from resumeGame on every focus gain; the null check makes repeat calls do nothing
	 * while the lock is held.
	 */
	public void disableSleep() {
		// keep a single lock so goSleep can release it
		if (wakelock != null) {
			return;
		}
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
		wakelock.acquire();
	}

	/**
	 * Does nothing when no lock is held; clearing the field lets the next disableSleep acquire a
	 * fresh lock.
	 */
	public void goSleep() {
		Kiss.Log("Java Go Sleep");
		if (wakelock != null) {
			wakelock.release();
			wakelock = null;
		}
	}

	/**
	 * Reads a string from this activity's manifest meta-data; only NameNotFoundException is
	 * caught, and it turns into an empty result.
	 */
	public String readMeta(String key) {
		String result;

		try {
			ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			result = activityInfo.metaData.getString(key);
			Kiss.Log("Read meta [%s] -> [%s]", key, result);
		} catch (PackageManager.NameNotFoundException ex) {
			Kiss.Log("Error: " + ex.getMessage());
			result = "";
		}

		return result;
	}

	/* facebook callback? */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Kiss.Log(".\n\n<#onActivityResult(%d,%d,%s)>\n\n.",
			requestCode,
			resultCode,
			data);
		// Facebook login dialogs return through here, so after the default handling the result
		// goes to the Facebook wrapper.
		super.onActivityResult(requestCode, resultCode, data);
		facebook.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Kiss.Log(".\n\n<#onWindowFocusChanged(%d)>\n\n.",
			hasFocus ? 1 : 0);
		// Gaining window focus resumes the engine and losing it pauses it; onResume alone does not
		// resume the engine.
		if (hasFocus) {
			resumeGame();
		} else {
			pauseGame();
		}
	}

	@Override
	public void onTrimMemory (int level) {
		Kiss.Log(".\n\n<#onTrimMemory(%d)>\n\n.",
			level);
	}

	@Override
	public void onLowMemory() {
		Kiss.Log(".\n\n<#onLowMemory()>\n\n.");
	}

	protected void onDestroy() {
		Kiss.Log(".\n\n<#onDestroy>\n\n.");
		// store.onDestroy runs before super.onDestroy, while the activity is still valid.
		if (useXpromo && g5Context != null) {
			g5Context.stop();
		}
		store.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Kiss.Log(".\n\n<#onConfigurationChanged>\n\n.");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns false only for the volume keys, so the system handles them; every other key is
	 * consumed, going first to a playing movie and otherwise to the engine, with pressed set to 1
	 * for down and 0 for up.
	 */
	boolean onKey(final int keyCode, final KeyEvent event, final int pressed) {
		/* 0 - volume keys are left to the system */
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return false;
		default:
			break;
		}

		/* 1 - movie playing check */
		if (movie != null) {
			// When the movie handles the key, the engine never sees it.
			if (movie.onKey(keyCode, event, pressed)) {
				/* do nothing since the movie magic intercepted! */
				return true;
			}
		}

		/* 2 - send actual key event to the game! */
		runOnGameThread(new Runnable() {
			public final void run() {
				KissEngineRenderer.nativeKey(keyCode, pressed);
			}
		});

		return true;
	}

	/**
	 * Hands r to openglView.queueEvent, so it can only be used once onCreate has set openglView.
	 */
	public void runOnGameThread(Runnable r) {
		openglView.queueEvent(r);
	}

	/**
	 * Swaps back from the video to the game view and then tells the engine the video ended;
	 * StartMovieClip does the reverse swap.
	 */
	public void RestoreOpenGL() {
		openglView.setVisibility (View.VISIBLE);
		videoView.setVisibility  (View.INVISIBLE);
		skipbuttonView.setVisibility(View.INVISIBLE);
		runOnGameThread(new Runnable() {
			public final void run() {
				KissEngineRenderer.nativeVideoEnd();
			}
		});
	}


	/**
	 * A show value of 1 shows the keyboard and any other value hides it. saveState records the
	 * request in shouldShowKeyboard so that resumeGame can show it again. onPause hides with
	 * saveState false, so a keyboard that was open before a pause returns on resume.
	 */
	public void showKeyboardSub(int show, boolean saveState) {
		Kiss.Log("!! Android: ~~ showKeyboard(%d, %s)", show, saveState ? "yes" : "no");

		if (saveState) {
			shouldShowKeyboard = show;
		}

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = openglView;
		IBinder token = view.getWindowToken();

		// The GL view has to hold focus for the input method to attach to it.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		if (show == 1) {
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		} else {
			imm.hideSoftInputFromWindow(token, 0);			
		}
	}

	public void showKeyboard(int show) {
		showKeyboardSub(show, true);
	}

	public void facebookLogin() {
		facebook.login();
	}

	public void facebookLogout() {
		facebook.logout();
	}

	public void facebookPostAchievement(
		String ID,
		String link,
		String picture,
		String name,
		String description,
		String message,
		String actionLink) {
		facebook.post(ID, link, picture, name, description, message, actionLink);
	}

	/**
	 * Always consumes the event after the normal view dispatch has run. At most four pointers are
	 * sent, and slots for absent pointers are 0; for example, one finger at (10,20) sends pc=1,
	 * x0=10, y0=20 and zeros for the rest.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// please make sure these are all in local scope! any global reference
		// to them may be overriden in next call ...
		// vvvv

		int pc = ev.getPointerCount();
		// The values are copied into locals now because the MotionEvent may be reused once
		// dispatch returns, while the queued Runnable runs later on the game thread.
		int am = ev.getActionMasked();

		int x0 = (int)ev.getX(0);
		int y0 = (int)ev.getY(0);
		int x1 = pc > 1 ? (int)ev.getX(1) : 0;
		int y1 = pc > 1 ? (int)ev.getY(1) : 0;
		int x2 = pc > 2 ? (int)ev.getX(2) : 0;
		int y2 = pc > 2 ? (int)ev.getY(2) : 0;
		int x3 = pc > 3 ? (int)ev.getX(3) : 0;
		int y3 = pc > 3 ? (int)ev.getY(3) : 0;

		super.dispatchTouchEvent(ev);

		runOnGameThread(new Runnable() {
			public final void run() {

				// these will be copied down all the way to nativeClickEx
				KissEngineRenderer.nativeClickEx(am, pc, x0, y0, x1, y1, x2, y2, x3, y3);
			}});
		return true;
	}

	public void StartMovieClip() {
		openglView.setVisibility (View.INVISIBLE);
		videoView.setVisibility  (View.VISIBLE);
		skipbuttonView.setVisibility(View.VISIBLE);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return onKey(keyCode, event, 1);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return onKey(keyCode, event, 0);
	}

	protected void onRestart() {
		Kiss.Log(".\n\n<#onRestart>\n\n.");
		super.onRestart();
	}

	protected void onPause() {
		Kiss.Log(".\n\n<#onPause>\n\n.");

		// The engine is paused and the keyboard hidden before the GL view itself pauses; hiding
		// with saveState false keeps the saved keyboard state for resumeGame.
		pauseGame();

		showKeyboardSub(0, false);

		super.onPause();
		openglView.onPause();
	}

	/**
	 * Runs on focus gain: it holds the wake lock, resumes any movie, resumes the engine, and shows
	 * the keyboard again if it was last requested open.
	 */
	void resumeGame() {
		disableSleep();

		if (movie != null) {
			movie.onResume();
		}

		runOnGameThread(new Runnable() {
			public final void run() {
				KissEngineRenderer.nativeResume();
			}
		});

		/* if keyboard was shown before */
		if (shouldShowKeyboard == 1) {
			showKeyboardSub(1, false);
		}
	}

	/**
	 * Reached from both focus loss and onPause, so the engine can receive nativePause twice in a
	 * row.
	 */
	void pauseGame() {
		if (movie != null) {
			movie.onPause();
		}

		runOnGameThread(new Runnable() {
			public final void run() {
				KissEngineRenderer.nativePause();
			}
		});
	}

	/**
	 * Resumes only the Facebook wrapper and the GL view; the engine itself waits for
	 * onWindowFocusChanged(true).
	 */
	protected void onResume() {
		Kiss.Log(".\n\n<#onResume>\n\n.");
		super.onResume();

		facebook.onResume();
		openglView.onResume();
	}

	@Override
	public void onStart() {
		Kiss.Log(".\n\n<#onStart>\n\n.");
		super.onStart();
		// Audio runs between onStart and onStop, and the store is told each time the activity
		// starts; only the Amazon store acts on this, by registering its observer.
		mFMODAudioDevice.start();
		store.onStart();
	}

	@Override
	public void onStop() {
		Kiss.Log(".\n\n<#onStop>\n\n.");
		// Audio stops and the store is notified before super.onStop runs.
		mFMODAudioDevice.stop();
		store.onStop();
		super.onStop();
    }

}
