/*
 * Tests the paid PRO purchase end to end. Before each test, the static StoreBilling handler is
 * swapped for one that reports success at once. After each test, the saved handler is put back, so
 * other tests keep the unpaid answer. The test opens diet 12 with a fresh account, follows GO PRO
 * into BillingActivity and buys the permanent item. It then passes the billing result back and
 * checks storage, the screen, the drawer, the server and the analytics log.
 */
package si.pelmetra.diet2go.util.billing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import si.pelmetra.diet2go.AppTest;
import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.diet.DietDetailsActivity;
import si.pelmetra.diet2go.screen.purchase.BillingActivity;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying PRO, the paid path: here, and only here, the store stand-in answers paid. */
public class PaidPurchaseTest extends AppTest {

	/**
	 * Saved so that storeAnswersUnpaid can restore it; without that, the paid handler would stay
	 * in place for later tests.
	 */
	private StoreBilling.Handler unpaid;

	@Before
	public void storeAnswersPaid() {
		unpaid = StoreBilling.handler;
		StoreBilling.handler = new StoreBilling.Handler() {
			@Override
			public void purchase(Activity act, String sku, String itemType, StoreBilling.OnPurchaseFinishedListener listener) {
				try {
					String json = "{\"productId\":\"" + sku + "\",\"title\":\"DietPoint PRO\"}";
					// Calls back synchronously, still inside purchase, with a SkuDetails whose
					// productId is the sku that was requested.
					listener.onPurchaseFinished(StoreBilling.RESULT_OK, new Purchase(), new SkuDetails(json));
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	@After
	public void storeAnswersUnpaid() {
		StoreBilling.handler = unpaid;
	}

	/** A locked diet's GO PRO → billing → paid: PRO stored and told to the server, the drawer and the diet unlock, revenue tracked. */
	@Test
	public void paidPurchaseUnlocksLockedDiet() throws Exception {
		String token = registerAccount("Pay");
		LocalStorage ls = signedInWithProfile(token);
		MainActivity main = launch(MainActivity.class);
		Intent i = new Intent(main, DietDetailsActivity.class).putExtra(DietDetailsActivity.DIET_ID, "12");
		DietDetailsActivity details = launch(DietDetailsActivity.class, i);
		waitFor("diet", () -> details.findViewById(R.id.panel_content).getVisibility() == View.VISIBLE);
		assertTrue(screenText(details).contains("meal locked..."));

		details.findViewById(R.id.btn_go_premium).performClick();
		BillingActivity billing = follow(details, BillingActivity.class);
		billing.findViewById(R.id.btn_buy_permanent).performClick();
		idle();
		assertTrue(ls.getIsPremium());
		assertTrue(billing.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(billing).getResultCode());
		// The billing result is handed to the details screen by hand through Robolectric, and the
		// unlock checks below depend on it.
		shadowOf(details).receiveResult(billing.getIntent(), Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, details.findViewById(R.id.btn_follow).getVisibility());
		assertFalse(screenText(details).contains("meal locked..."));

		String drawer = drawerText(main);
		assertTrue(drawer, drawer.contains("DIETPOINT\nPRO\n"));
		assertFalse(drawer, drawer.contains("WHY GO PREMIUM?"));
		// Polled, because the server learns of the purchase asynchronously.
		waitFor("purchase on the server", () -> api("GET", "/api/2/user/me", token, null).getAsJsonObject("data").get("is_premium").getAsBoolean());
		waitFor("revenue hit", () -> {
			for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("EasyTracker")) {
				// The EasyTracker stub logs each hit as "hit " followed by its parameter map, so
				// the sku and the price are matched as text.
				if (l.msg.startsWith("hit") && l.msg.contains("pro.permanent") && l.msg.contains("19.99")) {
					return true;
				}
			}
			return false;
		});
	}
}
