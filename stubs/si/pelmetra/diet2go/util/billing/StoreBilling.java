/*
 * Stands in for the app store's in-app billing service, which is not part of this build. Every
 * purchase is answered as not paid (the user cancelled), so nobody becomes PRO through it. The
 * answer comes from the package-private handler; only tests (in this package) replace it.
 */
package si.pelmetra.diet2go.util.billing;

import android.app.Activity;

public class StoreBilling {

	public static final String ITEM_TYPE_INAPP = "inapp", ITEM_TYPE_SUBS = "subs";

	public static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1;

	public interface OnPurchaseFinishedListener {
		/** purchase and details are set only when response is RESULT_OK. */
		void onPurchaseFinished(int response, Purchase purchase, SkuDetails details);
	}

	interface Handler {
		void purchase(Activity act, String sku, String itemType, OnPurchaseFinishedListener listener);
	}

	static Handler handler = new Handler() {
		@Override
		public void purchase(Activity act, String sku, String itemType, OnPurchaseFinishedListener listener) {
			listener.onPurchaseFinished(RESULT_USER_CANCELED, null, null);
		}
	};

	public static void purchase(Activity act, String sku, String itemType, OnPurchaseFinishedListener listener) {
		handler.purchase(act, sku, itemType, listener);
	}
}
