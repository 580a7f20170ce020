/*
 * Bridges an Android activity and a native engine. The constructor builds a command line, start()
 * passes paths, the app id and display facts to the native side as environment entries and then
 * calls kdInitNative, and yield() hands that command line to kdMainNative. Native code calls back
 * into the package-private methods for assets, directories, URLs, message dialogs, the
 * keep-screen-on flag, and factories for windows, stores and notifications. A layout created on
 * first request attaches itself to the activity when its first child arrives and detaches when its
 * last child leaves.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KDNativeContext {
    /**
     * Checked in order by kdGetStoreClass; the first fragment found in the package name becomes
     * the sub-package suffix for store classes.
     */
    static final String[] KNOWN_STORE_SUFFIXES = new String[]{
            ".amzn",
            ".nook",
            ".smsn",
            ".chmb",
            ".tstr",
    };

    final Activity m_Activity;

    /**
     * Fixed at construction and passed unchanged on every yield(); the first entry is the package
     * name, optionally followed by "-2x".
     */
    final String[] m_CommandLine;
    /**
     * Created by the first kdGetMainLayout call and returned on every later call.
     */
    private AbsoluteLayout m_MainLayout;

    /**
     * Given to every window that kdCreateWindow makes.
     */
    protected static final int MAIN_VIEW_ID = 0;

    public KDNativeContext(Activity activity) {
        m_Activity = activity;
        List<String> cmdLine = new ArrayList<String>();
        cmdLine.add(m_Activity.getPackageName());

        final DisplayMetrics displayMetrics = KDUtils.getDisplayMetrics(m_Activity);
        // Compared against the reported width and height as they are, so 800x480 passes while a
        // portrait report of 480x800 fails because its width is below 720.
        if(displayMetrics.widthPixels >= 720 && displayMetrics.heightPixels >= 480) {
            cmdLine.add("-2x");

            // Drop the double-resolution assets if this device benchmarks slower than the reference device
            KDBenchmark benchmark = new KDBenchmark();
            final Integer thisResult = benchmark.get(KDBenchmark.SELF);
            final Integer appleResult = benchmark.get("iphone4");
            // If either benchmark result is missing, "-2x" is kept.
            if (thisResult != null && appleResult != null) {
                if (thisResult < appleResult) {
                    cmdLine.remove("-2x");
                }
            }
        }
        m_CommandLine = cmdLine.toArray(new String[cmdLine.size()]);
    }

    //
    // Lifecycle methods
    //

    public void start() {
        final Intent intent = m_Activity.getIntent();
        if(intent != null) {
            // Each OBB extra is exported with a "/native" prefix only if the file is readable; an
            // unreadable path throws Error, so start() ends before any later entry is set or
            // kdInitNative runs.
            if (intent.hasExtra("KD_OBB_PATH")) {
                String path = intent.getExtras().get("KD_OBB_PATH").toString();
                if (new File(path).canRead())
                    kdPutenvNative("KD_OBB_PATH=/native" + path);
                else
                    throw new Error("can't read " + path);
            }
            if (intent.hasExtra("KD_OBB_PATCH_PATH")) {
                String path = intent.getExtras().get("KD_OBB_PATCH_PATH").toString();
                if (new File(path).canRead())
                    kdPutenvNative("KD_OBB_PATCH_PATH=/native" + path);
                else
                    throw new Error("can't read " + path);
            }
        }
        // The APK path gets the same "/native" prefix, while the app, data and cache paths are
        // passed as plain filesystem paths.
        kdPutenvNative("KD_APK_PATH=/native" + m_Activity.getApplicationInfo().sourceDir);
        kdPutenvNative("KD_APP_PATH=" + kdGetExternalDataPath());
        kdPutenvNative("KD_DATA_PATH=" + kdGetInternalDataPath());
        kdPutenvNative("KD_CACHE_PATH=" + kdGetInternalCachePath());
        kdPutenvNative("KD_APP_ID=" + m_Activity.getPackageName());
        kdPutenvNative("KD_JAR_VERSION= JAR v1 (" + KDVersion.BUILD_DATE + ")");

        if(KDUtils.DEVELOPER_MODE) {
            kdPutenvNative("KD_DEVELOPER_MODE=1");
        }

        final DisplayMetrics displayMetrics = KDUtils.getDisplayMetrics(m_Activity);
        // The cast applies to the sum before integer division, so xdpi 321.9 and ydpi 320.0 give
        // (int)641.9 = 641, then 641 / 2 = 320.
        kdInitNative(displayMetrics.widthPixels, displayMetrics.heightPixels, (int)(displayMetrics.xdpi + displayMetrics.ydpi)/2, Settings.Secure.getString(m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public void stop() {
        kdShutdownNative();
    }

    //
    // Run specific methods
    //

    /** Main run-loop of the application. **/
    boolean yield() {
        return kdMainNative(m_CommandLine);
    }

    //
    // Filesystem methods
    //

    /** Opens the asset for reading. Throws FileNotFoundException if the file does not exist. **/
    AssetFileDescriptor openAssetFd(String assetFilename) throws IOException {
        // The native call fills result[0] with the start offset and result[1] with the length of
        // the asset inside its file, and returns -1 when the asset is not found.
        long[] result = new long[2];
        final int fd = kdOpenAssetFd(assetFilename, result);
        if (-1 == fd)
            throw new FileNotFoundException("Asset file: " + assetFilename);
        // The returned descriptor is closed through this AssetFileDescriptor, as
        // KDNativeVideoWindow.setDataSource does.
        return new AssetFileDescriptor(KDUtils.adoptParcelFd(fd), result[0], result[1]);
    }

    /** Returns full path for internal application data directory. */
    String kdGetInternalDataPath() {
        String result = "";
        try {
            // getFilesDir() gives a path without a trailing slash, while the fallback below ends
            // in "/files/", so native code sees either form.
            result = m_Activity.getFilesDir().getAbsolutePath();
        } catch (Throwable t) {
            // fall back to the conventional location if the directory can't be obtained
            result = Environment.getDataDirectory().getAbsolutePath() + "/data/" + m_Activity.getPackageName() + "/files/";
        }
        return result;
    }

    /** Returns full path for internal application cache directory. */
    String kdGetInternalCachePath() {
        String result = "";
        try {
            // As with the data path, the normal result has no trailing slash and the fallback ends
            // in "/cache/".
            result = m_Activity.getCacheDir().getAbsolutePath();
        } catch (Throwable t) {
            // fall back to the conventional location if the directory can't be obtained
            result = Environment.getDataDirectory().getAbsolutePath() + "/data/" + m_Activity.getPackageName() + "/cache/";
        }
        return result;
    }

    /** Returns artificial external data path E.g. /sdcard/Android/data/<application identifier>/files **/
    @TargetApi( Build.VERSION_CODES.FROYO )
    String kdGetExternalDataPath() {
        String result = "";
        Intent intent = m_Activity.getIntent();
        // A KD_LAUNCH_DATAPATH launch extra replaces the external path outright, without any
        // fallback.
        if (intent != null && intent.hasExtra("KD_LAUNCH_DATAPATH")) {
            result = intent.getExtras().get("KD_LAUNCH_DATAPATH").toString();
        } else {
            // fall back to the conventional location if getExternalFilesDir() is unavailable or fails
            try {
                final File externalDir = m_Activity.getExternalFilesDir(null);
                // getExternalFilesDir returns null when external storage is unavailable; the
                // NullPointerException thrown here is then caught and the fallback path is used.
                result = externalDir.getAbsolutePath();
            } catch (Throwable t) {
                result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + m_Activity.getPackageName()+"/files/";
            }
        }
        return result;
    }

    int kdOpenURL(String url) {
        // Returns 0 on success, or -1 if the intent cannot be built or no activity accepts it.
        int result = 0;
        try {
            Intent intent = KDUtils.intentForURL(url);
            m_Activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    String kdGetenv(String name) {
        // Values come from KDUtils.getMetaDataString, not from the entries sent with
        // kdPutenvNative.
        return KDUtils.getMetaDataString(m_Activity, name);
    }

    String kdGetLocale() {
        // Gives the default locale in Java's language_COUNTRY form, such as "en_US".
        return Locale.getDefault().toString();
    }

    void kdShowMessage(final String title, final String description, final String[] pButtonLabels) {
        KDUtils.runOnUiThread(new Runnable(){
            public void run() {
                // A one-element array lets both listeners read and set the same flag, so
                // kdShowMessageNative is called once per dialog.
                final boolean hasResult[] = {false};
                final DialogInterface.OnClickListener selectionListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(!hasResult[0]) {
                            // Maps the button constants to label indices: BUTTON_POSITIVE (-1)
                            // gives 0, BUTTON_NEGATIVE (-2) gives 1 and BUTTON_NEUTRAL (-3) gives
                            // 2.
                            kdShowMessageNative(-(which + 1));
                            // The flag is set before dismiss(), so the dismiss listener that runs
                            // next reports nothing more.
                            hasResult[0] = true;
                            dialog.dismiss();
                        }
                    }
                };
                final AlertDialog alertDialog = new AlertDialog.Builder(m_Activity).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(description);
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if(!hasResult[0]) {
                            // A dismissal that came from no button, such as the back key, is
                            // reported as -1.
                            kdShowMessageNative(-1);
                            hasResult[0] = true;
                        }
                    }
                });
                // Only the first three labels are used; a null or empty array leaves a dialog that
                // can only be dismissed, which reports -1.
                if(pButtonLabels != null) {
                    if(pButtonLabels.length > 0) {
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, pButtonLabels[0], selectionListener);
                    }
                    if(pButtonLabels.length > 1) {
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, pButtonLabels[1], selectionListener);
                    }
                    if(pButtonLabels.length > 2) {
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, pButtonLabels[2], selectionListener);
                    }
                }
                alertDialog.show();
            }
        });
    }

    AbsoluteLayout kdGetMainLayout() {
        if(m_MainLayout == null) {
            m_MainLayout = new MainLayout(m_Activity);
        }
        return m_MainLayout;
    }

    boolean kdGetIdleTimerState() {
        WindowManager.LayoutParams attrs = m_Activity.getWindow().getAttributes();
        // True means the idle timer runs, that is, the keep-screen-on flag is clear.
        return (attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
    }

    /**
     * Enabling the idle timer clears keep-screen-on and disabling it sets the flag, the reverse of
     * the flag's own sense.
     */
    void kdSetIdleTimerState(boolean pSetEnabled) {
        if(pSetEnabled) {
            m_Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            m_Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    KDNativeWindow kdCreateWindow(int pNativeObject) {
        KDNativeWindow result = new KDNativeWindow(m_Activity, pNativeObject);
        result.setId(MAIN_VIEW_ID);
        return result;
    }

    KDNativeWebWindow kdCreateWebWindow(int pNativeObject) {
        return new KDNativeWebWindow(m_Activity, pNativeObject);
    }

    KDNativeVideoWindow kdCreateVideoWindow(final int pNativeObject) {
        // Takes this context rather than the activity because the video window opens non-URL
        // sources through openAssetFd.
        return new KDNativeVideoWindow(this, pNativeObject);
    }


    void kdWebWindowFlushCache() {
        KDNativeWebWindow.flushCache(m_Activity);
    }

    KDNativeStore kdCreateStore(int nativeStore, String pProvider) {
        return KDNativeStore.create(this, nativeStore, pProvider);
    }

    KDNativeFacebook kdCreateFacebook(int pNativeObject, String pustrAppId) {
        return new KDNativeFacebook(m_Activity, pNativeObject, pustrAppId);
    }

    KDNativeNotification kdCreateNotification(int pObject) {
        return new KDNativeNotification(m_Activity, pObject);
    }

    Object[] kdQueryScheduledNotifications() {
        return KDNativeNotification.queryScheduledNotifications(m_Activity);
    }

    Class<FlurryAgent> kdGetFlurryAgentClass() {
        return FlurryAgent.class;
    }

    Class<FiksuTrackingManager> kdGetFiksuAgentClass() {
        return FiksuTrackingManager.class;
    }

    Class<?> kdGetStoreClass(String name) throws ClassNotFoundException {
        String packageSuffix = null;
        // With a package name containing ".nook" and name "Store", the lookup below becomes
        // "com.g5e.nook.Store"; with no match it is "com.g5e.Store".
        String packageName = m_Activity.getPackageName();
        for (String knownStoreSuffix : KNOWN_STORE_SUFFIXES)
            if (packageName.contains(knownStoreSuffix)) {
                packageSuffix = knownStoreSuffix;
                break;
            }
        return kdGetSubPackageClass(packageSuffix, name);
    }

    static Class<?> kdGetSubPackageClass(String packageSuffix, String name) throws ClassNotFoundException {
        String packageName = KDNativeContext.class.getName();
        // Cuts "com.g5e.KDNativeContext" down to its package, "com.g5e".
        packageName = packageName.substring(0, packageName.lastIndexOf('.'));
        if (packageSuffix != null)
            packageName += packageSuffix;
        // A missing class propagates as ClassNotFoundException to the caller.
        return Class.forName(packageName + "." + name);
    }

    /* Custom layout to respond to events ... */
    class MainLayout extends AbsoluteLayout implements ViewGroup.OnHierarchyChangeListener {
        /**
         * The view that had focus when the layout was added to a non-native activity; it receives
         * system key events that the layout forwards.
         */
        View m_layoutFocus;

        final boolean isNativeActivity;

        public MainLayout(Context pContext) {
            super(pContext);
            // The version test comes first, so NativeActivity is not checked on platforms older
            // than Gingerbread.
            isNativeActivity = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && (m_Activity instanceof NativeActivity);
            setOnHierarchyChangeListener(this);
        }

        @TargetApi( Build.VERSION_CODES.GINGERBREAD )
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Non-system keys take normal view dispatch; system keys go to the native activity,
            // otherwise to the saved focus view, otherwise they go unhandled.
            if (!event.isSystem())
                return super.dispatchKeyEvent(event);
            else if (isNativeActivity)
                return ((NativeActivity)getContext()).dispatchKeyEvent(event);
            else if (m_layoutFocus != null)
                return m_layoutFocus.dispatchKeyEvent(event);
            else
                return false;
        }

        public void onChildViewAdded(View pParent, View pChild) {
            // Only the first child attaches the layout: as a transparent full-screen panel window
            // on a NativeActivity, otherwise as a filling content view.
            if(getChildCount() == 1) {
                if (isNativeActivity) {
                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            0,
                            0,
                            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            PixelFormat.TRANSPARENT);
                    m_Activity.getWindowManager().addView(this, params);
                } else {
                    m_layoutFocus = m_Activity.getCurrentFocus();
                    m_Activity.addContentView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL));
                }
            }
        }

        public void onChildViewRemoved(View pParent, View pChild) {
            // older platforms still count the child being removed at this point, newer ones don't
            if(getChildCount() - (indexOfChild(pChild) >= 0 ? 1 : 0) == 0) {
                if (isNativeActivity) {
                    // Detaches the same way it was attached in onChildViewAdded.
                    m_Activity.getWindowManager().removeView(this);
                } else {
                    ViewGroup viewParent = (ViewGroup) getParent();
                    if (viewParent != null) {
                        viewParent.removeView(this);
                    }
                }
            }
        }
    }

    /**
     * Receives the display size, averaged density and Secure.ANDROID_ID computed in start().
     */
    native void kdInitNative(int width, int height, int density, String deviceId);

    native boolean kdMainNative(String[] args);

    native void kdShutdownNative();

    native int kdEventsPendingNative();

    native int kdPutenvNative(String entry);

    native int kdOpenAssetFd(String filename, long[] result);

    native void kdPauseNative();

    native void kdResumeNative();

    native void kdLowMemNative();

    /**
     * Receives the chosen button index from kdShowMessage, or -1 when the dialog closes without a
     * choice.
     */
    native void kdShowMessageNative(int result);
}
