/*
 * Robolectric tests of KDNativeContext and the views it creates for the engine, read through the
 * native calls the engine side logs. started() brings a KDNativeActivity to the point where its
 * context exists. stepsPerCycle() measures how many engine steps the main loop takes while a task
 * posted now waits. The tests trace the lifecycle order of init, pause, resume and stepping. They
 * check that the main window scales touches and turns keys into characters, that a message box
 * returns one button index, and that a web window reports page events, runs scripts and opens
 * pop-ups. They also check that a video window reports when playback ends, and cover URLs, the
 * screen-on flag, environment lookup and creation of engine objects.
 */
package com.g5e;

import static com.g5e.Host.awaitLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class KDNativeContextTest {
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A native activity past its first run (a second after start), without window focus. */
	private static ActivityController<KDNativeActivity> started() {
		// The activity never gets window focus here, so the engine starts out paused.
		ActivityController<KDNativeActivity> controller = Robolectric.buildActivity(KDNativeActivity.class).create().start().resume();
		// The 1000 ms idle lets the delayed first run happen, which creates m_NativeContext.
		idle(1000);
		assertNotNull(controller.get().m_NativeContext);
		return controller;
	}

	/** Engine steps that the main loop takes before a task posted now runs: one while it runs once. */
	private static int stepsPerCycle() {
		// An array is used because the lambda can only write through a final reference.
		boolean[] ran = new boolean[1];
		new Handler(Looper.getMainLooper()).post(() -> ran[0] = true);
		// Clearing the log first means only steps taken before the marker task runs are counted.
		ShadowLog.clear();
		while (!ran[0])
			shadowOf(Looper.getMainLooper()).runOneTask();
		int steps = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.contains("kdMainNative("))
				steps++;
		return steps;
	}

	private static KDNativeContext context() {
		return started().get().m_NativeContext;
	}

	@Test
	public void theActivityLoadsStartsAndStepsTheEngine() throws Exception {
		ActivityController<KDNativeActivity> controller = started();
		KDNativeActivity activity = controller.get();
		// The environment must be filled before init, and init must come before the first step,
		// which names the package.
		assertTrue(Host.logIndex("kdPutenvNative(KD_APP_ID=") < Host.logIndex("kdInitNative("));
		assertTrue(Host.logIndex("kdInitNative(") < Host.logIndex("kdMainNative(com.g5e.spiritwalkers.android)"));
		// no focus yet: paused after the pending event is handled
		assertTrue(Host.logIndex("kdPauseNative()") < Host.logIndex("kdMainNative("));

		activity.onWindowFocusChanged(true);
		awaitLog("kdResumeNative()");
		int steps = ShadowLog.getLogs().size();
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Running one more task after focus returns must produce a new step, so the loop keeps
		// re-posting itself.
		assertTrue(Host.logIndex("kdMainNative(") >= steps);
		activity.onLowMemory();
		awaitLog("kdLowMemNative()");
		// a dialog takes the focus and gives it back
		activity.onWindowFocusChanged(false);
		activity.onWindowFocusChanged(true);
		// Losing and regaining focus must not start a second loop: still one step per cycle.
		assertEquals(1, stepsPerCycle());

		ShadowLog.clear();
		controller.pause();
		// Pausing lets one more step run after kdPauseNative, then no steps come for the following
		// second.
		assertTrue(Host.logIndex("kdPauseNative()") < Host.logIndex("kdMainNative("));
		ShadowLog.clear();
		idle(1000);
		Host.assertNotLogged("kdMainNative(");

		// back from the background: the loop waits for the focus, then runs once
		controller.stop().start().resume();
		// Advancing the clock lets any delayed restart fall due, so a result of 0 means focus
		// gates the loop, not the delay.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		assertEquals(0, stepsPerCycle());
		activity.onWindowFocusChanged(true);
		assertEquals(1, stepsPerCycle());
	}

	@Test
	public void theMainWindowShowsAndHandsOnTouchesKeysAndFocus() {
		KDNativeContext context = context();
		// 7 is the engine's handle, echoed as the first argument of every call below.
		KDNativeWindow window = context.kdCreateWindow(7);
		window.realize();
		assertSame(window, ((KDNativeActivity) context.m_Activity).kdMainWindow());
		assertTrue(window.hasFocus());
		window.surfaceChanged(window.getHolder(), 0, 160, 235);
		window.layout(0, 0, 320, 470); // shown at twice the surface size
		// The window is laid out at 320x470 but its surface is 160x235, so coordinates are halved:
		// (100, 50) becomes (50.0, 25.0).
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		assertNotNull(Host.findLog("kdHandlePointerEventNative(7, 0, 0, 50.0, 25.0)"));

		window.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Enter gives key code 66, then characters 13 and 10 in that order.
		assertTrue(Host.logIndex("kdHandleKeyEventNative(7, 0, 66)") < Host.logIndex("kdHandleCharEventNative(7, 13)"));
		assertTrue(Host.logIndex("kdHandleCharEventNative(7, 13)") < Host.logIndex("kdHandleCharEventNative(7, 10)"));
		// Delete comes through as character 8, and A as the lower-case character 97.
		window.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertNotNull(Host.findLog("kdHandleCharEventNative(7, 8)"));
		window.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertNotNull(Host.findLog("kdHandleCharEventNative(7, 97)"));
		window.onFocusChanged(false);
		assertNotNull(Host.findLog("kdHandleFocusChangeNative(7, 0)"));
		// Expected to return true for the size the surface already has and false for a different
		// one.
		assertTrue(window.setSize(160, 235));
		assertFalse(window.setSize(320, 470));
	}

	@Test
	public void aMessageBoxGivesTheEngineOneAnswer() {
		KDNativeContext context = context();
		// With three labels, the third goes on the neutral button.
		context.kdShowMessage("Title", "Text", new String[] { "A", "B", "C" });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Text", shadowOf(dialog).getMessage().toString());
		assertEquals("C", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		// The negative button holds the second label, so the engine gets index 1, and only once,
		// with no -1 from the dismissal that follows.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(dialog.isShowing());
		assertNotNull(Host.findLog("kdShowMessageNative(1)"));
		Host.assertNotLogged("kdShowMessageNative(-1)");

		// With no buttons, closing the box must leave -1 as the last answer.
		context.kdShowMessage("Title", "Text", null);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		idle(0);
		assertEquals(Host.logIndex("kdShowMessageNative("), Host.logIndex("kdShowMessageNative(-1)"));
	}

	@Test
	public void aWebWindowLoadsReportsAndRunsScripts() throws Exception {
		KDNativeContext context = context();
		AbsoluteLayout layout = context.kdGetMainLayout();
		KDNativeWebWindow web = context.kdCreateWebWindow(5);
		// realize puts the given layout into the view hierarchy.
		web.realize(layout);
		assertNotNull(layout.getParent());
		ShadowWebView view = shadowOf((WebView) web.m_WebView);
		web.loadUrl("http://example.test/");
		assertEquals("http://example.test/", view.getLastLoadedUrl());
		web.loadHtml("<b>#1</b>");
		// The HTML reaches the view as Base64 data, ending in the newline that Base64 encoding
		// adds by default.
		assertEquals("PGI+IzE8L2I+\n", view.getLastLoadData().data);

		WebViewClient client = view.getWebViewClient();
		client.onPageStarted(web.m_WebView, "http://example.test/", null);
		assertEquals("http://example.test/", web.getUrl());
		client.onPageFinished(web.m_WebView, "http://example.test/");
		client.onReceivedError(web.m_WebView, -2, "down", "http://example.test/");
		assertFalse(client.shouldOverrideUrlLoading(web.m_WebView, "http://example.test/next"));
		// Each client callback must reach the engine with handle 5; shouldOverrideUrlLoading
		// returns false, letting the view load the page, and still reports the URL.
		for (String call : new String[] { "kdHandlePageStarted(5)", "kdHandlePageFinished(5)", "kdHandleReceivedError(5)",
				"kdHandleUrlLoad(5, http://example.test/next)" })
			assertNotNull(call, Host.findLog(call));

		// The first call applies the frame and returns false; repeating the same frame returns
		// true.
		assertFalse(web.frameChanged(10, 20, 300, 200));
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) web.m_WebView.getLayoutParams();
		assertEquals("10 20 300 200", params.x + " " + params.y + " " + params.width + " " + params.height);
		assertTrue(web.frameChanged(10, 20, 300, 200));

		String[] result = new String[1];
		// runScript blocks until the result comes back through the chrome client, so it runs on
		// its own thread while the test drives the main loop.
		Thread engine = new Thread(() -> {
			try {
				result[0] = web.runScript("1+'\\x31'\r");
			} catch (InterruptedException e) {
				fail();
			}
		});
		engine.start();
		while (view.getLastLoadedUrl() == null || !view.getLastLoadedUrl().startsWith("javascript:"))
			idle(10);
		// The script is wrapped in eval with its quote escaped, its backslash doubled and its
		// trailing carriage return turned into a space.
		assertTrue(view.getLastLoadedUrl().contains("eval('1+\\'\\\\x31\\' ')"));
		WebChromeClient chrome = view.getWebChromeClient();
		// This prompt carries the script's result; answering it unblocks runScript, which returns
		// "11".
		chrome.onJsPrompt(web.m_WebView, "", "KDWebWindow.onScriptResult1", "111", new JsPromptResult(r -> { }));
		engine.join();
		assertEquals("11", result[0]);

		WebView.WebViewTransport transport = web.m_WebView.new WebViewTransport();
		// Returning true and filling the transport hands the pop-up's web view to WebView, shown
		// in a SubWindow dialog; onCloseWindow dismisses that dialog.
		assertTrue(chrome.onCreateWindow(web.m_WebView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup instanceof KDWebView.SubWindow && popup.isShowing());
		assertSame(((KDWebView.SubWindow) popup).webView, transport.getWebView());
		chrome.onCloseWindow(transport.getWebView());
		assertFalse(popup.isShowing());

		web.destroy();
		idle(0);
		// destroy removes the view and its layout only once the main loop runs.
		assertNull(web.m_WebView.getParent());
		assertNull(layout.getParent());
	}

	@Test
	public void aVideoWindowPlaysAndTellsTheEngineWhenItEnds() throws Exception {
		KDNativeContext context = context();
		// Registers the URL as a 1000 ms clip, so after play and one second of idling the end is
		// reported.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://example.test/clip.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		KDNativeVideoWindow video = context.kdCreateVideoWindow(9);
		video.realize();
		video.setText("Hello");
		assertEquals("Hello", video.getText());
		video.setURL("http://example.test/clip.mp4");
		video.play();
		idle(0);
		assertTrue(video.isPlaying());
		idle(1000);
		awaitLog("kdHandlePlaybackFinished(9)");

		File asset = new File(Host.app().getFilesDir(), "clip.mp4");
		Files.write(asset.toPath(), new byte[100]);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowLog.clear();
		// A plain file path is opened through kdOpenAssetFd instead of being passed as a URL.
		video.setURL(asset.getPath());
		video.play();
		idle(0);
		assertNotNull(Host.findLog("kdOpenAssetFd(" + asset.getPath() + ") -> "));
		assertTrue(video.isPlaying());
		video.stop();
		// stop reports the end only after the main loop runs, not during the call.
		Host.assertNotLogged("kdHandlePlaybackFinished(9)");
		idle(0);
		awaitLog("kdHandlePlaybackFinished(9)");

		ShadowLog.clear();
		// A file that can't be opened still ends with kdHandlePlaybackFinished, without play being
		// called.
		video.setURL(new File(Host.app().getFilesDir(), "missing.mp4").getPath());
		awaitLog("kdHandlePlaybackFinished(9)");
	}

	@Test
	public void theContextOpensUrlsKeepsTheScreenOnAndGivesEngineObjects() throws Exception {
		KDNativeContext context = context();
		// Returns 0 once an ACTION_VIEW intent is started, and -1 for a null URL.
		assertEquals(0, context.kdOpenURL("http://example.test/"));
		Intent view = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(-1, context.kdOpenURL(null));

		assertTrue(context.kdGetIdleTimerState());
		// Turning the idle timer off sets FLAG_KEEP_SCREEN_ON, and kdGetIdleTimerState reads it
		// back.
		context.kdSetIdleTimerState(false);
		assertTrue((context.m_Activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertFalse(context.kdGetIdleTimerState());
		context.kdSetIdleTimerState(true);
		assertTrue(context.kdGetIdleTimerState());

		assertEquals("com.g5e.spiritwalkers.android.GameActivity", context.kdGetenv("KD_LAUNCH_EXE"));
		assertEquals(KDNativeStore.class, context.kdGetStoreClass("KDNativeStore"));
		try {
			// The sub-package is appended to com.g5e, and the exception message names the full
			// class looked for.
			KDNativeContext.kdGetSubPackageClass(".amzn", "KDNativeStore");
			fail();
		} catch (ClassNotFoundException e) {
			assertEquals("com.g5e.amzn.KDNativeStore", e.getMessage());
		}
		assertNotNull(context.kdCreateStore(1, "googleplay"));
		assertNotNull(context.kdCreateFacebook(2, "app"));
		assertNotNull(context.kdCreateNotification(3));
		// No notification is ever scheduled, so the list is empty.
		assertEquals(0, context.kdQueryScheduledNotifications().length);
	}
}
