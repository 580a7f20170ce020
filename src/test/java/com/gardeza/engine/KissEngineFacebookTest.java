/*
 * Checks the Facebook path through the log lines of the SDK used in these tests: the app id
 * fb-spiritwalkers at start, then login, a feed post and logout. Login and the post both end
 * cancelled, so isFacebookLogged stays 0 throughout.
 */
package com.gardeza.engine;

import static com.g5e.Host.awaitLog;
import static org.junit.Assert.assertEquals;

import com.g5e.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KissEngineFacebookTest {
	@Test
	public void nobodyIsSignedInAtStart() throws Exception {
		KissEngineActivity game = Host.game().get();
		awaitLog("Facebook(fb-spiritwalkers)");
		assertEquals(0, game.isFacebookLogged);
	}

	@Test
	public void loginAndPostReachTheSdkAndEndCancelled() throws Exception {
		KissEngineActivity game = Host.game().get();
		game.facebookLogin();
		// Login asks for publish_stream, and a cancelled login reaches the engine as a nativeLog
		// line.
		awaitLog("authorize(fb-spiritwalkers, [publish_stream])");
		awaitLog("nativeLog(Facebook login cancelled)");
		assertEquals(0, game.isFacebookLogged);

		game.facebookPostAchievement("ach1", "http://link", "http://pic", "Hero", "Won", "I won", "http://act");
		// The dialog line must hold every field; the action link is JSON with escaped slashes.
		String dialog = awaitLog("dialog(fb-spiritwalkers, feed, ");
		for (String value : new String[] { "ref=ach1", "link=http://link", "picture=http://pic", "name=Hero", "description=Won", "message=I won",
				"actions=[{\"name\":\"Hero\",\"link\":\"http:\\/\\/act\"}]" })
			assertEquals(value, true, dialog.contains(value));
		awaitLog("nativeLog(Facebook post ach1 cancelled)");

		game.facebookLogout();
		awaitLog("logout()");
		assertEquals(0, game.isFacebookLogged);
	}
}
