package si.pelmetra.diet2go.util.billing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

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

/** Issue 7, J1, the paid path: here, and only here, the store stand-in answers paid. */
public class PaidPurchaseTest extends AppTest {

	private StoreBilling.Handler unpaid;

	@Before
	public void storeAnswersPaid() {
		unpaid = StoreBilling.handler;
		StoreBilling.handler = new StoreBilling.Handler() {
			@Override
			public void purchase(Activity act, String sku, String itemType, StoreBilling.OnPurchaseFinishedListener listener) {
				try {
					String json = "{\"productId\":\"" + sku + "\",\"title\":\"DietPoint PRO\"}";
					listener.onPurchaseFinished(StoreBilling.RESULT_OK, new Purchase(itemType, json, "signature"), new SkuDetails(itemType, json));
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
		String token = api("POST", "/api/2/auth/register?nickname=Pay&password=secret9&email="
				+ UUID.randomUUID().toString().substring(0, 8) + "@example.test", null).getAsJsonObject("data").get("access_token").getAsString();
		LocalStorage ls = LocalStorage.getInstance(RuntimeEnvironment.getApplication());
		ls.setAccessToken(token);
		ls.setBirthDate(315532800000L);
		ls.setGender("female");
		ls.setHeight(170f);
		ls.setCurrentWeight(70f);
		ls.setActivityLevel(LocalStorage.activityLevel2Key.get(1));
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
		shadowOf(details).receiveResult(billing.getIntent(), Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, details.findViewById(R.id.btn_follow).getVisibility());
		assertFalse(screenText(details).contains("meal locked..."));

		main.getSlidingMenu().showMenu();
		idle();
		String drawer = screenText(main);
		assertTrue(drawer, drawer.contains("DIETPOINT\nPRO\n"));
		assertFalse(drawer, drawer.contains("WHY GO PREMIUM?"));
		waitFor("purchase on the server", () -> api("GET", "/api/2/user/me", token).getAsJsonObject("data").get("is_premium").getAsBoolean());
		waitFor("revenue hit", () -> {
			for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("EasyTracker")) {
				if (l.msg.startsWith("hit") && l.msg.contains("pro.permanent") && l.msg.contains("19.99")) {
					return true;
				}
			}
			return false;
		});
	}

	private static JsonObject api(String method, String path, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		c.setRequestMethod(method);
		if (token != null) {
			c.setRequestProperty("Authorization", "Bearer " + token);
		}
		return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
	}
}
