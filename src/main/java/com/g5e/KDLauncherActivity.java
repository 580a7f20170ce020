/*
 * Decides whether the expansion files listed in the bundled "fsExtra.manifest" asset are already
 * on storage at their expected sizes, and either starts the configured target activity or first
 * runs the expansion downloader with a progress overlay. onCreate removes legacy asset pairs,
 * fills m_Assets through expansionFilesDelivered, and either builds the download UI or calls
 * proceedAndLaunch straight away. While downloading, the service reports through the
 * IDownloaderClient callbacks, which drive the overlay and dialogs; those callbacks need
 * initializeDownloadUI to have run first. m_Assets is filled once at start and read again by
 * proceedAndLaunch to pass the file path on.
 */
package com.g5e;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.downloader.DownloadProgressInfo;
import com.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.android.vending.expansion.downloader.Helpers;
import com.android.vending.expansion.downloader.IDownloaderClient;
import com.android.vending.expansion.downloader.IDownloaderService;
import com.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;

public class KDLauncherActivity extends KDBaseActivity implements IDownloaderClient {
	/**
	 * Last downloader state shown; it starts at 0, so the first differing state always refreshes
	 * the text.
	 */
	private int m_State;
	private IStub m_DownloaderClientStub;
	private TextView m_ProgressText;
	private ProgressBar m_ProgressBar;
	private AlertDialog m_CellMessage;
	private AlertDialog m_FatalMessage;
	private IDownloaderService m_RemoteService;
	/**
	 * Being a HashSet, manifest lines with the same size and path collapse into one descriptor
	 * through AssetDescriptor.equals and hashCode.
	 */
	private Collection<AssetDescriptor> m_Assets = new HashSet<AssetDescriptor>();
	private static final String LOG_TAG = "g5launcher";

	private void setState(int newState) {
		if (m_State != newState) {
			m_State = newState;
			m_ProgressText.setText(Helpers
					.getDownloaderStringResourceIDFromState(newState));
		}
	}

	/**
	 * Any failure while reading or parsing the manifest is only printed, leaving whatever
	 * descriptors were added before it; if none were added, the loop is skipped and the files
	 * count as delivered.
	 */
	boolean expansionFilesDelivered() {
		try {
			InputStreamReader manifest = new InputStreamReader(this.getAssets()
					.open("fsExtra.manifest"));
			try {
				readAssetDescriptors(m_Assets, manifest);
			} finally {
				manifest.close();
			}
		} catch (Exception e) {
			System.err.println(e);
		}
		for (AssetDescriptor asset : m_Assets) {
			if (!Helpers.doesFileExist(this, asset.file.toString(), asset.size,
					false))
				return false;
		}
		return true;
	}

	/**
	 * Worked placement for a 1080x1920 screen at 480 dpi: the bar is 540 wide,
	 * (1080/80=13)*480/240 = 26 high, at x 270, y 1536+60 = 1596; the text is 720x200 at x 180, y
	 * 1536-150 = 1386, so it ends 10 pixels above the bar.
	 */
	private void initializeDownloadUI() {
		m_DownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
				KDDownloadService.class);
		AbsoluteLayout abs = getAbsoluteLayout();
		abs.setBackgroundColor(0xa0000000);
		DisplayMetrics displayMetrics = getDisplayMetrics();
		m_ProgressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		m_ProgressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
				displayMetrics.widthPixels / 2, (displayMetrics.widthPixels / 80)
						* displayMetrics.densityDpi / 240,
				displayMetrics.widthPixels / 4, (4 * displayMetrics.heightPixels / 5)
						+ (30 * displayMetrics.densityDpi / 240)));
		// Only a placeholder range; onDownloadProgress replaces it with the scaled byte total.
		m_ProgressBar.setMax(1000);
		abs.addView(m_ProgressBar);
		m_ProgressText = new TextView(this);
		m_ProgressText.setLayoutParams(new AbsoluteLayout.LayoutParams(
				2 * displayMetrics.widthPixels / 3, 100 * displayMetrics.densityDpi / 240,
				displayMetrics.widthPixels / 6, (4 * displayMetrics.heightPixels / 5)
						- (75 * displayMetrics.densityDpi / 240)));
		m_ProgressText.setTextColor(0xffffffff);
		m_ProgressText.setShadowLayer(2, 0, 0, 0xff000000);
		m_ProgressText.setGravity(android.view.Gravity.BOTTOM
				| android.view.Gravity.CENTER_HORIZONTAL);
		abs.addView(m_ProgressText);
		// Cancelling this dialog with back finishes the activity, since touches outside cannot
		// cancel it.
		m_CellMessage = new AlertDialog.Builder(this).create();
		m_CellMessage.setCanceledOnTouchOutside(false);
		m_CellMessage.setMessage(getString(R.string.text_paused_cellular));
		m_CellMessage.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				KDLauncherActivity.this.finish();
			}
		});
		m_CellMessage.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.text_button_resume_cellular),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// resume downloading even over mobile network
						m_RemoteService
								.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
						// Relies on onServiceConnected having already set m_RemoteService; the
						// dialog is only shown from service state callbacks.
						m_RemoteService.requestContinueDownload();
						// and hide the dialog
						dialog.dismiss();
					}
				});
		m_CellMessage.setButton(DialogInterface.BUTTON_NEUTRAL,
				getString(R.string.text_button_wifi_settings),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// WiFi Settings
						startActivity(new Intent(
								android.provider.Settings.ACTION_WIFI_SETTINGS));
					}
				});
		m_FatalMessage = new AlertDialog.Builder(this).create();
		m_FatalMessage.setCanceledOnTouchOutside(false);
		m_FatalMessage.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				KDLauncherActivity.this.finish();
			}
		});
		m_FatalMessage.setButton(DialogInterface.BUTTON_NEUTRAL,
				getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Finish
						KDLauncherActivity.this.finish();
					}
				});
	}

	/**
	 * Legacy assets are removed before the delivery check; when a download is started the method
	 * returns without launching, and in every other case, including a failed package lookup, the
	 * target activity is launched at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			deleteLegacyAssets(getExternalDataPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!expansionFilesDelivered()) {
			try {
				Intent launchIntent = this.getIntent();
				// The notification intent copies the launch action and categories, so tapping the
				// download notification reopens this activity the way the launcher did.
				Intent intentToLaunchThisActivityFromNotification = new Intent(
						this, this.getClass());
				intentToLaunchThisActivityFromNotification
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification
						.setAction(launchIntent.getAction());
				if (launchIntent.getCategories() != null) {
					for (String category : launchIntent.getCategories()) {
						intentToLaunchThisActivityFromNotification
								.addCategory(category);
					}
				}

				// Build PendingIntent used to open this activity from
				// Notification
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
						intentToLaunchThisActivityFromNotification,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// Request to start the download
				int startResult = DownloaderClientMarshaller
						.startDownloadServiceIfRequired(this, pendingIntent,
								KDDownloadService.class);

				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					initializeDownloadUI();
					return;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
				e.printStackTrace();
			}
		}
		proceedAndLaunch();
	}

	@Override
	protected void onResume() {
		// The stub exists only when a download was started, so without one no connection is made.
		if (m_DownloaderClientStub != null) {
			m_DownloaderClientStub.connect(this);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		if (m_DownloaderClientStub != null) {
			m_DownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	/**
	 * Registering this client's messenger lets the service send state and progress back here; the
	 * download is then asked to continue.
	 */
	@Override
	public void onServiceConnected(Messenger m) {
		m_RemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		m_RemoteService.onClientUpdated(m_DownloaderClientStub.getMessenger());
		m_RemoteService.requestContinueDownload();
	}

	/**
	 * Maps each state to overlay visibility, the two dialogs and the bar mode; STATE_COMPLETED
	 * launches and returns before any view is touched.
	 */
	@Override
	public void onDownloadStateChanged(int newState) {
		setState(newState);
		String newStateText;
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean showFatal = false;
		boolean indeterminate;
		// Same resource setState uses, looked up again for the log and for the fatal dialog
		// message.
		newStateText = getString(Helpers.getDownloaderStringResourceIDFromState(newState));
		Log.i(LOG_TAG, newStateText);
		switch (newState) {
			case IDownloaderClient.STATE_IDLE:
				indeterminate = true;
				break;
			case IDownloaderClient.STATE_CONNECTING:
			case IDownloaderClient.STATE_FETCHING_URL:
				indeterminate = true;
				break;
			case IDownloaderClient.STATE_DOWNLOADING:
				indeterminate = false;
				break;
			// Waiting for cellular permission hides the overlay and shows the cellular dialog
			// instead.
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				showCellMessage = true;
				showDashboard = false;
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
			case IDownloaderClient.STATE_PAUSED_ROAMING:
				indeterminate = false;
				break;
			// Network setup, storage and URL failures hide the overlay and show the fatal dialog,
			// whose only button finishes.
			case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
				showFatal = true;
				showDashboard = false;
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_COMPLETED:
				proceedAndLaunch();
				return;
			default:
				indeterminate = true;
		}
		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		if (getAbsoluteLayout().getVisibility() != newDashboardVisibility) {
			getAbsoluteLayout().setVisibility(newDashboardVisibility);
		}
		// Show or dismiss runs only when the wanted visibility differs; any exception from it is
		// printed and ignored.
		if (m_CellMessage.isShowing() != showCellMessage) {
			try {
				if (showCellMessage) {
					m_CellMessage.show();
				} else {
					m_CellMessage.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (m_FatalMessage.isShowing() != showFatal) {
			try {
				if (showFatal) {
					// The message is set just before showing, so it names the state that caused
					// it.
					m_FatalMessage.setMessage(newStateText);
					m_FatalMessage.show();
				} else {
					m_FatalMessage.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		m_ProgressBar.setIndeterminate(indeterminate);
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// we scale the numbers down to bring them within the int bounds
		// Both numbers are shifted right by 8 (divided by 256) so byte counts up to about 512 GiB
		// still fit in an int, e.g. 3,000,000,000 bytes becomes 11,718,750.
		m_ProgressBar.setMax((int) (progress.mOverallTotal >> 8));
		m_ProgressBar.setProgress((int) (progress.mOverallProgress >> 8));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Offers three choices: yes finishes, no finishes and also pauses the download if a service is
	 * connected, cancel only closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(getString(R.string.text_close));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.text_button_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes button clicked, dismiss the dialog and exit.
						dialog.dismiss();
						KDLauncherActivity.this.finish();
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				getString(R.string.text_button_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// No button clicked, dismiss the dialog, exit and pause
						// the download
						dialog.dismiss();
						KDLauncherActivity.this.finish();
						if (m_RemoteService != null)
							m_RemoteService.requestPauseDownload();
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.text_button_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel button clicked, dismiss the dialog and continue.
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}

	/**
	 * The target class name comes from meta-data KD_LAUNCH_EXE; files stay where the downloader
	 * saved them.
	 */
	private void proceedAndLaunch() {
		final Intent i = new Intent();
		i.setClassName(this, getMetaDataString("KD_LAUNCH_EXE"));
		i.putExtra("KD_LAUNCH_DATAPATH", getExternalDataPath());
		// Every put replaces the same KD_OBB_PATH key, so with several assets only the last one in
		// set order is passed.
		for (AssetDescriptor asset : m_Assets)
			i.putExtra("KD_OBB_PATH", new File(new File(
					Helpers.getSaveFilePath(this)),
					asset.file.toString()).getAbsolutePath());

		// The start is delayed by KD_LAUNCH_DELAY milliseconds; finishing with
		// overridePendingTransition(0, 0) suppresses the switch animation.
		m_Handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(i);
				KDLauncherActivity.this.finish();
				overridePendingTransition(0, 0);
			}
		}, getMetaDataInt("KD_LAUNCH_DELAY"));
	}

	/**
	 * Parses a manifest and adds an asset descriptor for each of its lines.
	 * 
	 * @param result
	 *          The collection receiving the descriptors.
	 * @param reader
	 *          An {@link Reader} to parse the manifest from.
	 * 
	 * @throws IOException
	 *          if the manifest cannot be read
	 */
	static void readAssetDescriptors(Collection<AssetDescriptor> result,
			Reader reader) throws IOException {
		// Each trimmed line is a size, one separator character, then a path after the first '/':
		// "1024 /main.obb" gives index 5, size "1024" and path "main.obb".
		BufferedReader manifestReader = new BufferedReader(reader);

		String line;
		int index;
		while ((line = manifestReader.readLine()) != null) {
			line = line.trim();
			index = line.indexOf('/');
			// The path is everything after the first '/', so later slashes stay part of it.
			String filepath = line.substring(index + 1);
			AssetDescriptor res = new AssetDescriptor();
			// The character just before '/' is skipped; a line without '/', an empty one included,
			// or a non-numeric size throws and stops parsing.
			res.size = Long.parseLong(line.substring(0, index - 1));
			res.file = new File(filepath);
			Log.i(LOG_TAG, res.toString());
			result.add(res);
		}
	}

	/**
	 * Recurses through folder via the filter's side effect; for each readable regular file whose
	 * name lacks ".origin" and whose sibling "<name>.origin" exists, both files are deleted.
	 */
	static void deleteLegacyAssets(File folder) throws IOException {
		File[] files = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (!pathname.canRead())
					return false;

				// Entries directly inside a folder named "Downloads" are skipped, so its
				// subfolders are not entered either.
				if (pathname.getParentFile().getName().equals("Downloads"))
					return false;

				// Subfolders are cleaned recursively right here and then excluded from the
				// returned array.
				if (pathname.isDirectory()) {
					try {
						deleteLegacyAssets(pathname);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return false;
				}

				if (pathname.getPath().endsWith(".origin"))
					return false;

				return true;
			}
		});

		// listFiles returns null when folder is not a readable directory, in which case nothing is
		// deleted.
		if (files != null) {
			for (File f : files) {
				File o = new File(f.getPath() + ".origin");
				if (o.exists()) {
					f.delete();
					o.delete();
				}
			}
		}
	}

	/**
	 * Equality and hash cover both the file and the size, so one path with two sizes stays as two
	 * entries.
	 */
	private static class AssetDescriptor {
		public File file;
		public long size;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Folds the 64-bit size into an int by XORing its high and low halves.
			result = prime * result + (int) (size ^ (size >>> 32));
			result = prime * result + ((file == null) ? 0 : file.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AssetDescriptor other = (AssetDescriptor) obj;
			if (size != other.size)
				return false;
			if (file == null) {
				if (other.file != null)
					return false;
			} else if (!file.equals(other.file))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "AssetDescriptor [file=" + file + ", size="
					+ size + "]";
		}
	}
}
