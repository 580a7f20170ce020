package com.g5e;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.AbsoluteLayout;

import java.io.File;

/**
 * Base of the launcher: a handler on the main looper, one absolute layout shown as the content,
 * and the application's meta-data.
 */
public class KDBaseActivity extends Activity {
	/**
	 * Bound to the main looper, so its posts run on the UI thread whichever thread made the
	 * activity.
	 */
	protected Handler m_Handler = new Handler(Looper.getMainLooper());
	private AbsoluteLayout m_AbsoluteLayout;

	/** Made and shown as the content on first use. */
	public AbsoluteLayout getAbsoluteLayout() {
		// The first call must come from the UI thread, because it sets the content view. Later
		// calls reuse the same layout.
		if (m_AbsoluteLayout == null) {
			m_AbsoluteLayout = new AbsoluteLayout(this);
			setContentView(m_AbsoluteLayout);
		}
		return m_AbsoluteLayout;
	}

	public DisplayMetrics getDisplayMetrics() {
		return KDUtils.getDisplayMetrics(this);
	}

	/** Same location as KDNativeContext.kdGetExternalDataPath without a KD_LAUNCH_DATAPATH. */
	public File getExternalDataPath() {
		try {
			// getExternalFilesDir gives null when shared storage is not available. The exception
			// that follows picks the hand-built path below.
			return getExternalFilesDir(null).getAbsoluteFile();
		} catch (Throwable t) {
			return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/files/");
		}
	}

	public String getMetaDataString(String name) {
		return KDUtils.getMetaDataString(this, name);
	}

	/** 0 when the value is missing or the package can't be read. */
	public int getMetaDataInt(String name) {
		try {
			// An app with no meta-data leaves metaData null and throws, which is caught below. A
			// missing or non-int key gives Bundle's default of 0.
			return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getInt(name);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
