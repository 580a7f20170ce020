/*
 * Stand-in for the Google Play in-app billing library, a billing service that is not rebuilt
 * here: it answers unpaid. Billing is unsupported, a purchase request is answered
 * RESULT_BILLING_UNAVAILABLE and a restore fails. Observers hear of it on the UI thread.
 */
package net.robotmedia.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.robotmedia.billing.helper.AbstractBillingObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, which talks to the Play billing service and checks purchases with the
 * configured public key, this stub contacts no service; the configuration and debug flag are
 * stored but never read.
 */
public class BillingController {
	public enum BillingStatus {
		UNKNOWN, SUPPORTED, UNSUPPORTED
	}

	public interface IConfiguration {
		byte[] getObfuscationSalt();

		String getPublicKey();
	}

	private static final List<AbstractBillingObserver> s_Observers = new ArrayList<AbstractBillingObserver>();
	private static IConfiguration s_Configuration;
	private static boolean s_Debug;

	public static void setDebug(boolean debug) {
		s_Debug = debug;
	}

	public static void setConfiguration(IConfiguration configuration) {
		s_Configuration = configuration;
	}

	public static void registerObserver(AbstractBillingObserver observer) {
		s_Observers.add(observer);
	}

	private interface Notice {
		void tell(AbstractBillingObserver observer);
	}

	private static void notifyObservers(final Notice notice) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(s_Observers))
					notice.tell(observer);
			}
		});
	}

	public static BillingStatus checkBillingSupported(Context context) {
		notifyObservers(new Notice() {
			public void tell(AbstractBillingObserver observer) {
				observer.onBillingChecked(false);
			}
		});
		return BillingStatus.UNSUPPORTED;
	}

	public static void requestPurchase(Context context, final String itemId) {
		notifyObservers(new Notice() {
			public void tell(AbstractBillingObserver observer) {
				observer.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE);
			}
		});
	}

	public static void restoreTransactions(Context context) {
		notifyObservers(new Notice() {
			public void tell(AbstractBillingObserver observer) {
				observer.onTransactionsRestoreFailed();
			}
		});
	}
}
