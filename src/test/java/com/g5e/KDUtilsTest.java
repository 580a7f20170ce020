/*
 * Checks two things under Robolectric. The first is the command line that KDNativeContext builds
 * for an activity, which gains "-2x" depending on the screen size qualifiers and the device model.
 * The second is the order in which KDUtils.runOnUiThread and asyncExec run their work on the main
 * looper.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class KDUtilsTest {
	/**
	 * The qualifiers and the model are set before the activity is built, because the context is
	 * made from that activity and reads them then; the result is its m_CommandLine field.
	 */
	private static String[] commandLine(String qualifiers, String model) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		ShadowBuild.setModel(model);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		return new KDNativeContext(activity).m_CommandLine;
	}

	@Test
	public void doubleResolutionNeedsABigScreenAndADeviceNoSlowerThanTheReference() {
		String pkg = Host.app().getPackageName();
		// At w720dp-h480dp, GT-I9300 and an unlisted model get "-2x" but Nexus One does not. One
		// dp less in height (479dp) drops the flag even for GT-I9300.
		assertArrayEquals(new String[] { pkg, "-2x" }, commandLine("w720dp-h480dp", "GT-I9300"));
		assertArrayEquals(new String[] { pkg }, commandLine("w720dp-h480dp", "Nexus One"));
		assertArrayEquals(new String[] { pkg, "-2x" }, commandLine("w720dp-h480dp", "unrecorded"));
		assertArrayEquals(new String[] { pkg }, commandLine("w720dp-h479dp", "GT-I9300"));
	}

	@Test
	public void runOnUiThreadRunsAtOnceOnTheUiThreadWhileAsyncExecAlwaysWaits() throws Exception {
		List<String> order = new ArrayList<String>();
		// asyncExec queues the task even when called on the UI thread, so only "ui" has been added
		// by the next assertion.
		KDUtils.asyncExec(() -> order.add("async"));
		KDUtils.runOnUiThread(() -> order.add("ui"));
		assertEquals(Arrays.asList("ui"), order);
		// From another thread, runOnUiThread posts instead of running, so after join the list
		// still holds one entry.
		Thread other = new Thread(() -> KDUtils.runOnUiThread(() -> order.add("from other thread")));
		other.start();
		other.join();
		assertEquals(1, order.size());
		// Idling the main looper runs the queued tasks in posting order: first the asyncExec task,
		// then the one from the other thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ui", "async", "from other thread"), order);
	}
}
