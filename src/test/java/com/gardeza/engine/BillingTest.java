/*
 * Exercises the store the game picks from its activity meta-data: GoogleplayBilling by default,
 * AmazonBilling when "amazon" is "Qtrue", and the plain AndroidBilling when both are "Qfalse".
 * Each check runs one store call and lets the posted answers run on the main looper. It then
 * drains the game thread and compares the last "nativeIAPFinished(" log line, clearing the log so
 * the next check starts empty. The Amazon classes used here answer every purchase FAILED with no
 * receipt.
 */
package com.gardeza.engine;

import static com.g5e.Host.awaitLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.g5e.Host;
import com.g5e.spiritwalkers.android.GameActivity;

import java.util.Collections;

import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.model.Transaction.PurchaseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/** The game with its store meta-data set as a store build would have it. */
	private static KissEngineActivity gameFor(String googleplay, String amazon) throws Exception {
		// The GameActivity's meta-data is rewritten and registered with the shadow package manager
		// before Host is asked for the game, so the store choice can read the new values.
		PackageManager pm = Host.app().getPackageManager();
		ActivityInfo info = pm.getActivityInfo(new ComponentName(Host.app(), GameActivity.class), PackageManager.GET_META_DATA);
		info.metaData.putString("googleplay", googleplay);
		info.metaData.putString("amazon", amazon);
		shadowOf(pm).addOrUpdateActivity(info);
		return Host.game().get();
	}

	/** The engine's answer to one buy, restore or observer call. */
	private static void assertAnswer(KissEngineActivity game, Runnable call, String answer) throws InterruptedException {
		call.run();
		// Store answers arrive as posts to the main looper, so it is idled first; the engine call
		// they lead to runs on the game thread, hence the drain before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		KissEngineActivityTest.drain(game);
		// A null expected answer means no nativeIAPFinished line was logged at all.
		assertEquals(answer, Host.findLog("nativeIAPFinished("));
		ShadowLog.clear();
	}

	@Test
	public void googlePlayAnswersUnpaid() throws Exception {
		KissEngineActivity game = Host.game().get();
		assertTrue(game.store instanceof GoogleplayBilling);
		// A Google Play buy answers error with the sku, and a restore answers with "<restore
		// error>" in place of a sku.
		assertAnswer(game, () -> game.store.buy("sword"), "nativeIAPFinished(sword, error)");
		assertAnswer(game, () -> game.store.restore(), "nativeIAPFinished(<restore error>, error)");
		assertEquals(0, game.store.available());
	}

	@Test
	public void amazonAnswersUnpaid() throws Exception {
		KissEngineActivity game = gameFor("Qfalse", "Qtrue");
		assertTrue(game.store instanceof AmazonBilling);
		// The Amazon observer's onSdkAvailable is posted when it registers, so the test waits for
		// it before buying.
		awaitLog("onSdkAvailable(boolean isSandboxMode = 1)");
		// The FAILED answer carries no receipt, so the sku part is empty; an empty set of restored
		// receipts gives "<nothing restored>".
		assertAnswer(game, () -> game.store.buy("sword"), "nativeIAPFinished(, error)");
		assertAnswer(game, () -> game.store.restore(), "nativeIAPFinished(<nothing restored>, error)");
		assertEquals(1, game.store.available());
	}

	@Test
	public void withoutAStoreNothingIsSold() throws Exception {
		KissEngineActivity game = gameFor("Qfalse", "Qfalse");
		assertEquals(AndroidBilling.class, game.store.getClass());
		// Neither call produces any answer when no store is set up.
		assertAnswer(game, () -> { game.store.buy("sword"); game.store.restore(); }, null);
		assertEquals(0, game.store.available());
	}

	@Test
	public void googlePlayResultsMapToTheEngineAnswers() throws Exception {
		KissEngineActivity game = Host.game().get();
		GoogleplayBilling store = (GoogleplayBilling) game.store;
		// PURCHASED maps to purchased, CANCELLED to cancelled and REFUNDED to error.
		assertAnswer(game, () -> store.billingObserver.onPurchaseStateChanged("a", PurchaseState.PURCHASED), "nativeIAPFinished(a, purchased)");
		assertAnswer(game, () -> store.billingObserver.onPurchaseStateChanged("a", PurchaseState.CANCELLED), "nativeIAPFinished(a, cancelled)");
		assertAnswer(game, () -> store.billingObserver.onPurchaseStateChanged("a", PurchaseState.REFUNDED), "nativeIAPFinished(a, error)");
		// RESULT_OK gives no answer by itself; only RESULT_USER_CANCELED maps to cancelled.
		assertAnswer(game, () -> store.billingObserver.onRequestPurchaseResponse("a", ResponseCode.RESULT_OK), null);
		assertAnswer(game, () -> store.billingObserver.onRequestPurchaseResponse("a", ResponseCode.RESULT_USER_CANCELED), "nativeIAPFinished(a, cancelled)");
	}

	@Test
	public void amazonResultsMapToTheEngineAnswers() throws Exception {
		KissEngineActivity game = gameFor("Qfalse", "Qtrue");
		KissAmazonObserver observer = ((AmazonBilling) game.store).observer;
		// Each pair is a PurchaseRequestStatus name and the answer expected for it;
		// ALREADY_ENTITLED counts as restored, FAILED and INVALID_SKU as error.
		String[][] cases = { { "SUCCESSFUL", "purchased" }, { "FAILED", "error" }, { "INVALID_SKU", "error" }, { "ALREADY_ENTITLED", "restored" } };
		for (String[] c : cases)
			assertAnswer(game, () -> observer.onPurchaseResponse(new PurchaseResponse("r", new Receipt("b"), PurchaseRequestStatus.valueOf(c[0]))),
					"nativeIAPFinished(b, " + c[1] + ")");
		// Each receipt in a purchase-updates response answers restored with its own sku, here "c".
		assertAnswer(game, () -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(Collections.singleton(new Receipt("c")))),
				"nativeIAPFinished(c, restored)");
	}
}
