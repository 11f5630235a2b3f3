package si.pelmetra.diet2go;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.AccessTokenSetEvent;
import si.pelmetra.diet2go.bus.event.PremiumChangedEvent;
import si.pelmetra.diet2go.bus.event.ProfileSyncedEvent;
import si.pelmetra.diet2go.bus.event.ProfileUpdatedEvent;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.Empty;
import si.pelmetra.diet2go.http.entity.profile.Profile;
import si.pelmetra.diet2go.http.entity.profile.ProfileData;
import si.pelmetra.diet2go.screen.wizard.welcome.WelcomeWizardHolderActivity;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.NotificationStorage;
import si.pelmetra.diet2go.storage.localstorage.PremiumStorage;

/**
 * App-wide object: stores the access token the login screens post on the bus, copies the server
 * profile into local storage and uploads the local physical profile when it changes.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		AnalyticsStorage.getInstance(this).registerDateOfInstallation();
		BusProvider.getInstance().register(this);

		// A stored login's profile is read again at every start (FetchingProfileActivity waits for it).
		LocalStorage ls = LocalStorage.getInstance(this);
		if (ls.isLoggedIn()) {
			syncProfile(ls.getAccesToken(), false);
		}
	}

	/**
	 * Called from AQuery's worker thread, so the toast is posted to the main thread.
	 */
	public void onNetworkError() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MyApplication.this, R.string.ign_network_failue, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Subscribe
	public void onAccessTokenSetEvent(AccessTokenSetEvent event) {
		LocalStorage.getInstance(this).setAccessToken(event.token);
		syncProfile(event.token, event.mode == AccessTokenSetEvent.MODE_SIGNUP);
	}

	/**
	 * Reads user/me into local storage, then posts ProfileSyncedEvent. A new account, or one whose
	 * physical profile is still incomplete, goes on to the welcome wizard instead, which takes that
	 * profile, uploads it and opens the main screen.
	 */
	private void syncProfile(String token, final boolean isNewAccount) {
		new ApiClient(this).getProfile(token, new AjaxCallback<Profile>() {
			@Override
			public void callback(String url, Profile obj, AjaxStatus status) {
				if (obj != null && !obj.hasError() && obj.getData() != null) {
					storeProfile(obj.getData());
				}
				if (isNewAccount || !LocalStorage.getInstance(MyApplication.this).isProfileComplete()) {
					Intent i = new Intent(MyApplication.this, WelcomeWizardHolderActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
				} else {
					// The user is signed in even when the profile could not be read.
					BusProvider.getInstance().post(new ProfileSyncedEvent());
				}
			}
		});
	}

	/** Profile changes made on this device reach the server, so the next start's read keeps them. */
	@Subscribe
	public void onProfileUpdatedEvent(ProfileUpdatedEvent event) {
		if (LocalStorage.getInstance(this).isLoggedIn()) {
			uploadProfile();
		}
	}

	private void storeProfile(ProfileData pd) {
		LocalStorage ls = LocalStorage.getInstance(this);
		boolean wasPremium = ls.getIsPremium();

		ls.setUserId(pd.id);
		ls.setNickname(pd.nickname);
		ls.setEmail(pd.email);
		ls.setIsAdmin(pd.is_admin);
		ls.setIsChatEnabled(pd.is_chat_enabled);
		ls.setIsMetric("metric".equals(pd.units));
		ls.setIsPremium(pd.is_premium);

		ProfileData.PhysicalData body = pd.getPhysicalData();
		if (body != null) {
			ls.setGender(body.gender);
			// 0 means the server has no height; setHeight would store it
			if (body.height > 0) ls.setHeight(body.height);
			ls.setBirthDate(body.dob);
			ls.setActivityLevel(body.activity);
			ls.setStartWeight(body.weight_start);
			ls.setCurrentWeight(body.weight_current);
			ls.setGoalWeight(body.weight_goal);
		}

		ProfileData.PremiumData premium = pd.getPremiumData();
		if (premium != null) {
			PremiumStorage ps = PremiumStorage.getInstance(this);
			ps.set1DietPrice(premium.diet_price);
			ps.setPermanentPrice(premium.permanent_price);
			ps.setMonthPrice(premium.month_price);
			ps.setBeforePrice(premium.before_price);
			ps.setIsRemindersLocked(premium.reminders_locked);
			ps.setIsFavoritesLocked(premium.favorites_locked);
			ps.setIsShoppingLocked(premium.shopping_locked);
			ps.setIsPremiumOnSale(premium.premium_on_sale);
			ps.setIsDietObfuscated(premium.diet_obfuscated);
			ps.setIsShareToUnlockEnabled(premium.share_enabled);
			ps.setPromoUrl(premium.promo_url);
		}

		if (pd.getNotificationsData() != null) {
			NotificationStorage.getInstance(this).setIsForumEnabled(pd.getNotificationsData().is_forum_enabled);
		}

		if (wasPremium && !pd.is_premium) {
			BusProvider.getInstance().post(new PremiumChangedEvent(false));
		}
	}

	/**
	 * Sends the physical profile kept on this device to the server; values never entered are left
	 * out. Keys follow the "physical" block of user/me, plus "units".
	 */
	public void uploadProfile() {
		LocalStorage ls = LocalStorage.getInstance(this);
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("units", ls.getUnitSystemAsString());
		params.put("activity", ls.getActivityLevel());
		if (ls.hasGender()) params.put("gender", ls.getGender());
		if (ls.hasHeight()) params.put("height", ls.getHeight());
		if (ls.hasBirthDate()) params.put("dob", ls.getBirthDate());
		if (ls.hasStartWeight()) params.put("weight_start", ls.getWeight(LocalStorage.TAG_WEIGHT_START));
		if (ls.hasCurrentWeight()) params.put("weight_current", ls.getCurrentWeight());
		if (ls.hasGoalWeight()) params.put("weight_goal", ls.getGoalWeight());

		new ApiClient(this).syncProfile(params, ls.getAccesToken(), new AjaxCallback<Empty>());
	}
}
