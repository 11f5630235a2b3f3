/*
 * Activity that puts PremiumStorage's permanent and monthly prices on two buy buttons, shows a
 * struck-through earlier price only while the sale flag is set, and starts a store purchase of the
 * matching SKU. A successful purchase sets the local premium flag, reports the SKU to the API,
 * posts PremiumChangedEvent(true), records analytics and finishes with RESULT_OK. Each
 * onStart/onStop pair opens and closes an analytics session.
 */
package si.pelmetra.diet2go.screen.purchase;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONObject;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.PremiumChangedEvent;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.Empty;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.PremiumStorage;
import si.pelmetra.diet2go.util.Analytics;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.billing.Purchase;
import si.pelmetra.diet2go.util.billing.SkuDetails;
import si.pelmetra.diet2go.util.billing.StoreBilling;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

/**
 * "Why go premium" screen: lists what PRO gives and the plans with PremiumStorage's prices, and
 * buys a plan through the store. Only a paid answer makes the user PRO; the result is then
 * RESULT_OK for callers waiting for it. The optional "reason" extra tells where the user came from.
 */
public class BillingActivity extends Activity {

	/**
	 * Product ids passed to the store and reported to the API; the buy calls below use an in-app
	 * item type for the permanent plan and a subscription type for the monthly one.
	 */
	private static final String SKU_PERMANENT = "pro.permanent", SKU_MONTH = "pro.monthly";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.purchase_billing);

		// The metrics event is best effort: any failure is swallowed so the screen still opens.
		// Without a "reason" extra the value is null, which JSONObject.put treats as removing the
		// key.
		try {
			JSONObject props = new JSONObject();
			props.put("reason", getIntent().getStringExtra("reason"));
			DPMetrics.getInstance(getApplicationContext()).track("Billing Screen Viewed", props);
		} catch (Exception e) {}

		PremiumStorage ps = PremiumStorage.getInstance(this);
		MyQuery aq = new MyQuery(this);
		aq.id(R.id.tv_title).applyHeaderFont();
		// Prices are whatever PremiumStorage last stored from the profile's premium block,
		// formatted into the button text.
		aq.id(R.id.btn_buy_permanent).text(getString(R.string.billing_permanent, ps.getPermanentPrice())).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy(SKU_PERMANENT, StoreBilling.ITEM_TYPE_INAPP);
			}
		});
		aq.id(R.id.btn_buy_month).text(getString(R.string.billing_month, ps.getMonthPrice())).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy(SKU_MONTH, StoreBilling.ITEM_TYPE_SUBS);
			}
		});
		// The earlier price is only meaningful during a sale; otherwise its view is removed from
		// the layout.
		if (ps.getIsPremiumOnSale()) {
			aq.id(R.id.tv_price_before).text(getString(R.string.billing_before, ps.getBeforePrice())).strike();
		} else {
			aq.id(R.id.tv_price_before).gone();
		}
		aq.id(R.id.close).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void buy(final String sku, String itemType) {
		StoreBilling.purchase(this, sku, itemType, new StoreBilling.OnPurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(int response, Purchase purchase, SkuDetails details) {
				// Not paid (e.g. cancelled): the user stays free and on this screen.
				if (response != StoreBilling.RESULT_OK) return;
				// The local flag is set before the event is posted, so subscribers that read
				// LocalStorage already see premium; the server report runs in the background and
				// its answer is not awaited.
				LocalStorage.getInstance(BillingActivity.this).setIsPremium(true);
				new ApiClient(BillingActivity.this).purchase(sku, new AjaxCallback<Empty>());
				BusProvider.getInstance().post(new PremiumChangedEvent(true));
				Analytics.purchase_pro(BillingActivity.this, purchase, details);
				Toast.makeText(BillingActivity.this, R.string.billing_unlocked, Toast.LENGTH_LONG).show();
				// Set before finish so callers started for a result get RESULT_OK; any other exit
				// leaves the default canceled result.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onStop so every visible period counts as one analytics session.
		AnalyticsStorage.onStartSession(this);
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsStorage.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}
}
