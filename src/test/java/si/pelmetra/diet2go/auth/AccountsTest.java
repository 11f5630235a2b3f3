/*
 * Drives the sign-up, sign-in, Facebook, password reset, profile fetch, tour and academy screens
 * as a user would, against the test server. It checks both what the screens show and what ends up
 * in LocalStorage or on the server. The helpers below type into fields, press dialog buttons and
 * fill the profile form through its pickers. Most of them run the main looper after a tap, so the
 * next screen or dialog is already in place.
 */
package si.pelmetra.diet2go.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

import si.pelmetra.diet2go.AppTest;
import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.auth.AuthActivity;
import si.pelmetra.diet2go.screen.auth.ForgotPasswordActivity;
import si.pelmetra.diet2go.screen.auth.LoginActivity;
import si.pelmetra.diet2go.screen.auth.RegisterActivity;
import si.pelmetra.diet2go.screen.auth2.Auth2SplashActivity;
import si.pelmetra.diet2go.screen.auth2.SignInSplashActivity;
import si.pelmetra.diet2go.screen.auth2.SignUpSplashActivity;
import si.pelmetra.diet2go.screen.tour.TourActivity;
import si.pelmetra.diet2go.screen.various.FetchingProfileActivity;
import si.pelmetra.diet2go.screen.various.PreparingPlansActivity;
import si.pelmetra.diet2go.screen.wizard.profile.ProfileActivity;
import si.pelmetra.diet2go.screen.wizard.welcome.AcademyActivity;
import si.pelmetra.diet2go.screen.wizard.welcome.WelcomeWizardHolderActivity;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.AutoresponderStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.PremiumStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts and first run: welcome, profile wizard, sign up, sign in, Facebook, password reset. */
public class AccountsTest extends AppTest {

	/**
	 * JUnit builds a new test object for each test, so this is fetched after the previous test's
	 * reset of the storage singletons.
	 */
	private final LocalStorage ls = LocalStorage.getInstance(app());

	@Test
	public void firstRunWithoutAccountGoesThroughProfileWizardToDietCategories() throws Exception {
		Auth2SplashActivity splash = follow(launch(MainActivity.class), Auth2SplashActivity.class);
		assertEquals(4, ((ViewPager) splash.findViewById(R.id.viewpager)).getAdapter().getCount());
		click(splash, R.id.btn_register);
		ProfileActivity wizard = follow(splash, ProfileActivity.class);
		ViewPager pager = (ViewPager) wizard.findViewById(R.id.viewpager);
		click(wizard, R.id.btn_submit);
		assertEquals("Please complete this form", ShadowToast.getTextOfLatestToast());
		assertEquals(0, pager.getCurrentItem());

		View goal = page(wizard, 0);
		pick(goal, R.id.et_weight_goal);
		click(goal, R.id.sw_deadline);
		assertEquals(View.VISIBLE, goal.findViewById(R.id.panel_deadline).getVisibility());
		click(goal, R.id.et_weight_deadline);
		wizard.recreate(); // a rotation with the date picker open
		idle();
		// recreate replaces the activity, so the new instance is found through the date dialog
		// that came back with it. The pager is then looked up again on that instance.
		wizard = (ProfileActivity) ShadowDialog.getLatestDialog().getOwnerActivity();
		pager = wizard.findViewById(R.id.viewpager);
		// Confirming the restored date dialog is what sets the goal date. The goal weight was
		// already set by the earlier pick.
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ls.hasGoalWeight() && ls.hasGoalDate());
		click(wizard, R.id.btn_submit);
		assertEquals(1, pager.getCurrentItem());

		// Page 1 is still empty, so this submit must leave the pager where it is.
		click(wizard, R.id.btn_submit);
		assertEquals(1, pager.getCurrentItem());
		fillPhysicalProfile(page(wizard, 1));
		click(wizard, R.id.btn_submit);
		assertEquals(2, pager.getCurrentItem());
		// Once page 2 is answered, the next submit leaves the wizard for the preparing screen.
		click(page(wizard, 2), R.id.rb_yes);
		click(wizard, R.id.btn_submit);

		PreparingPlansActivity preparing = follow(wizard, PreparingPlansActivity.class);
		// Moves the main looper's clock seven seconds ahead, so work that the preparing screen
		// posted with a delay runs before follow looks for the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		MainActivity main = follow(preparing, MainActivity.class);
		waitFor("diet categories", () -> screenText(main).contains("DIET PLANS"));
	}

	@Test
	public void signUpWithEmailStoresTokenAndLeadsThroughWelcomeWizard() throws Exception {
		Auth2SplashActivity splash = follow(launch(MainActivity.class), Auth2SplashActivity.class);
		click(splash, R.id.join);
		AuthActivity auth = follow(splash, AuthActivity.class);
		click(auth, R.id.btn_register);
		RegisterActivity register = follow(auth, RegisterActivity.class);
		// An empty registration form is answered with a dialog, not a toast.
		click(register, R.id.btn_submit);
		assertEquals("Please fill in all fields.", dialogText());

		type(register, R.id.tv_nickname, "Newbie");
		type(register, R.id.tv_email, "ann@example.test");
		type(register, R.id.tv_password, "pass123");
		click(register, R.id.btn_submit);
		// This e-mail already has an account on the server. The reply comes back asynchronously,
		// so the test polls until the dialog appears.
		waitFor("taken e-mail dialog", () -> dialogText().contains("already has an account"));
		button(DialogInterface.BUTTON_POSITIVE);
		// The positive button on that dialog moves to sign-in and carries the e-mail over in
		// TAG_EMAIL.
		Intent login = shadowOf(register).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("ann@example.test", login.getStringExtra(LoginActivity.TAG_EMAIL));

		click(auth, R.id.btn_register);
		register = follow(auth, RegisterActivity.class);
		// nanoTime keeps the address from being one the server already knows.
		String email = "new" + System.nanoTime() + "@example.test";
		type(register, R.id.tv_nickname, "Newbie");
		type(register, R.id.tv_email, email);
		type(register, R.id.tv_password, "pass123");
		click(register, R.id.btn_submit);
		// The welcome wizard may be started from a context other than the register screen, so
		// started searches everything the app started.
		WelcomeWizardHolderActivity welcome = launch(WelcomeWizardHolderActivity.class, started(WelcomeWizardHolderActivity.class));
		// Registering also finishes the splash that still lies beneath the register screen.
		assertTrue(splash.isFinishing());
		assertEquals(email, ls.getEmail());
		assertEquals("Newbie", ls.getNickname());

		click(welcome, R.id.btn_next);
		assertEquals("Please fill in all fields.", ShadowToast.getTextOfLatestToast());
		// The welcome wizard's fields live inside its fragment stack container, so that view
		// serves as the form root.
		fillPhysicalProfile(welcome.findViewById(R.id.wizard_welcome_fragment_stack));
		click(welcome, R.id.btn_next);
		follow(welcome, MainActivity.class);
		// Polls the server's profile until its gender equals the local one, which shows the upload
		// has arrived, before the other fields are compared.
		waitFor("profile uploaded", () -> ls.getGender().equals(
				str(api("GET", "/api/2/user/me", ls.getAccesToken(), null).getAsJsonObject("data").getAsJsonObject("physical"), "gender")));
		JsonObject body = api("GET", "/api/2/user/me", ls.getAccesToken(), null).getAsJsonObject("data").getAsJsonObject("physical");
		// Height and weight are floats and are compared within 0.01. The birth date must match
		// exactly as a long.
		assertEquals(ls.getHeight(), body.get("height").getAsFloat(), 0.01);
		assertEquals(ls.getBirthDate(), body.get("dob").getAsLong());
		assertEquals(ls.getCurrentWeight(), body.get("weight_current").getAsFloat(), 0.01);
	}

	@Test
	public void signInWithEmailReadsProfileAndOpensMainScreen() throws Exception {
		Auth2SplashActivity splash = follow(launch(MainActivity.class), Auth2SplashActivity.class);
		click(splash, R.id.btn_login);
		SignInSplashActivity choice = follow(splash, SignInSplashActivity.class);
		click(choice, R.id.btn_email);
		LoginActivity login = follow(choice, LoginActivity.class);
		click(login, R.id.btn_submit);
		assertEquals("Please fill in all fields.", dialogText());

		// The server has no account for this e-mail. The negative button on its dialog keeps the
		// user on the sign-in screen.
		submitLogin(login, "nobody@example.test", "x");
		waitFor("unknown e-mail dialog", () -> dialogText().startsWith("No account uses this e-mail"));
		button(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(login.isFinishing());

		// Only the e-mail is retyped, so the earlier password goes to a known account and is
		// rejected.
		type(login, R.id.tv_email, "ann@example.test");
		click(login, R.id.btn_submit);
		waitFor("wrong password dialog", () -> dialogText().equals("Wrong password."));
		button(DialogInterface.BUTTON_POSITIVE);
		// Confirming the wrong-password dialog clears the password field.
		assertEquals("", text(login, R.id.tv_password));

		type(login, R.id.tv_password, "secret1");
		click(login, R.id.btn_submit);
		// The main screen may be started from another context, so started is used here instead of
		// follow.
		started(MainActivity.class);
		assertTrue(login.isFinishing() && splash.isFinishing());
		assertNotNull(ls.getAccesToken());
		// These values come from the server's seeded account, so sign-in must have fetched the
		// profile and the premium price as well as the token.
		assertEquals("2", ls.getUserId());
		assertEquals("Ann", ls.getNickname());
		assertEquals("ann@example.test", ls.getEmail());
		assertTrue(ls.getIsMetric());
		assertEquals("female", ls.getGender());
		assertEquals(168f, ls.getHeight(), 0.01);
		assertEquals(70.5f, ls.getCurrentWeight(), 0.01);
		assertEquals(62f, ls.getGoalWeight(), 0.01);
		assertEquals(19.99f, PremiumStorage.getInstance(login).getPermanentPrice(), 0.001);

		// "Create a new account?" on an unknown e-mail opens the profile wizard
		login = launch(LoginActivity.class);
		submitLogin(login, "nobody@example.test", "x");
		waitFor("unknown e-mail dialog", () -> dialogText().startsWith("No account uses this e-mail"));
		button(DialogInterface.BUTTON_POSITIVE);
		started(ProfileActivity.class);
	}

	@Test
	public void signInWithFacebookFromEachScreen() throws Exception {
		Auth2SplashActivity splash = follow(launch(MainActivity.class), Auth2SplashActivity.class);
		click(splash, R.id.btn_login);
		SignInSplashActivity choice = follow(splash, SignInSplashActivity.class);
		click(choice, R.id.btn_fb);
		// a new Facebook account has no body profile: the welcome wizard takes it, with no main screen over it
		WelcomeWizardHolderActivity welcome = launch(WelcomeWizardHolderActivity.class, started(WelcomeWizardHolderActivity.class));
		// No MainActivity may be among the screens the app has started.
		assertNull(nextStarted(MainActivity.class));
		// Kept to show later that signing in again through Facebook returns the same user with a
		// new token.
		String userId = ls.getUserId(), token = ls.getAccesToken();
		assertTrue(ls.getNickname().startsWith("Facebook user"));
		fillPhysicalProfile(welcome.findViewById(R.id.wizard_welcome_fragment_stack));
		click(welcome, R.id.btn_next);
		follow(welcome, MainActivity.class);
		// A positive current weight on the server shows that the profile upload arrived.
		waitFor("profile uploaded", () -> api("GET", "/api/2/user/me", token, null).getAsJsonObject("data")
				.getAsJsonObject("physical").get("weight_current").getAsFloat() > 0);

		// With no active session, the tap goes through the Facebook login screen, which the test
		// answers by hand.
		Session.setActiveSession(null);
		AuthActivity auth = launch(AuthActivity.class);
		click(auth, R.id.btn_fb);
		// The Facebook login screen is started for a result. receiveResult hands RESULT_OK back to
		// AuthActivity as if the user had logged in.
		ShadowActivity.IntentForResult fb = shadowOf(auth).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", fb.intent.getComponent().getClassName());
		shadowOf(auth).receiveResult(fb.intent, Activity.RESULT_OK, null);
		waitFor("signed in", auth::isFinishing);
		started(MainActivity.class);
		assertEquals(userId, ls.getUserId());
		assertNotEquals(token, ls.getAccesToken());
		// the session is open now: one more tap goes straight to the server and leaves no dialog behind
		AuthActivity signedIn = launch(AuthActivity.class);
		click(signedIn, R.id.btn_fb);
		waitFor("signed in again", signedIn::isFinishing);
		// Every dialog shown so far must be closed, so none is left on screen after the direct
		// sign-in.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}

		SignUpSplashActivity signUp = launch(SignUpSplashActivity.class);
		click(signUp, R.id.btn_fb);
		started(WelcomeWizardHolderActivity.class);

		// a token the server rejects leaves the button ready for another try
		app().getSharedPreferences("standin_facebook", Context.MODE_PRIVATE).edit().putString("token", "expired").commit();
		// Both splash screens are tried with the rejected token. Each run starts with no session
		// and a cleared toast record, so the toast checked is the new one.
		for (Class<? extends Activity> type : Arrays.asList(SignInSplashActivity.class, SignUpSplashActivity.class)) {
			Session.setActiveSession(null);
			ShadowToast.reset();
			Activity a = launch(type);
			click(a, R.id.btn_fb);
			waitFor("rejected", () -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(a.findViewById(R.id.btn_fb).isEnabled());
			// back after a rotation, the screen may get the Facebook result before it resumes
			Activity again = Robolectric.buildActivity(type).create(new Bundle()).start().postCreate(new Bundle()).get();
			// Delivers a result to an activity that was created and started but never resumed. The
			// test only needs this call to return without throwing.
			shadowOf(again).callOnActivityResult(0xFB, Activity.RESULT_OK, null);
		}
	}

	@Test
	public void resetPasswordLeadsBackToSignInWithTheEmail() throws Exception {
		String email = "reset" + System.nanoTime() + "@example.test";
		// The account is made directly on the server, so the sign-in screen sees a known e-mail
		// with a wrong password.
		api("POST", "/api/2/auth/register", null, "nickname=R&password=old1&email=" + URLEncoder.encode(email, "UTF-8"));
		LoginActivity login = launch(LoginActivity.class);
		submitLogin(login, email, "wrong");
		waitFor("wrong password dialog", () -> dialogText().equals("Wrong password."));
		// The negative button on the wrong-password dialog opens the reset screen with the e-mail
		// already filled in.
		button(DialogInterface.BUTTON_NEGATIVE);
		ForgotPasswordActivity forgot = follow(login, ForgotPasswordActivity.class);
		assertEquals(email, text(forgot, R.id.tv_email));
		click(forgot, R.id.btn_submit);
		waitFor("confirmation", () -> dialogText().startsWith("We sent you an e-mail"));
		// The server records sent mail in order, and the last entry must be addressed to this
		// e-mail.
		assertEquals(email, server.mail.get(server.mail.size() - 1).get("to").getAsString());
		button(DialogInterface.BUTTON_POSITIVE);
		// Confirming the sent-mail dialog goes back to sign-in with the e-mail still filled in.
		login = follow(forgot, LoginActivity.class);
		assertEquals(email, text(login, R.id.tv_email));
	}

	@Test
	public void incompleteProfileWaitsOnFetchingScreenUntilSynced() throws Exception {
		String email = "fetch" + System.nanoTime() + "@example.test";
		// The account and a full body profile exist only on the server, so the device holds a
		// token but no local profile.
		String token = str(api("POST", "/api/2/auth/register", null,
				"nickname=F&password=p&email=" + URLEncoder.encode(email, "UTF-8")).getAsJsonObject("data"), "access_token");
		api("POST", "/api/2/user/me", token, "gender=male&height=180&dob=315532800000&activity=veryactive&weight_current=80");
		ls.setAccessToken(token);
		// the app starts again with a stored login and no profile on this device
		restartApp();
		MainActivity main = launch(MainActivity.class);
		// With a token and no local profile, the main screen hands over to the fetching screen.
		// That screen finishes once the profile has been read from the server.
		FetchingProfileActivity fetching = follow(main, FetchingProfileActivity.class);
		waitFor("profile synced", fetching::isFinishing);
		assertTrue(ls.isProfileComplete());
		assertEquals(80f, ls.getCurrentWeight(), 0.01);
	}

	@Test
	public void applicationRecordsInstallDateAndReportsNetworkErrors() throws Exception {
		AnalyticsStorage as = AnalyticsStorage.getInstance(app());
		// The install date is stored once, so a later read must return the same value and not a
		// new timestamp.
		long installed = as.getDateOfInstall();
		// The short sleep ensures that a freshly taken time would differ, so a second write would
		// show up.
		Thread.sleep(5);
		assertEquals(installed, as.getDateOfInstall());

		// The error is reported from a background thread. The toast is checked only after joining
		// that thread and running the main looper.
		Thread worker = new Thread(() -> app().onNetworkError());
		worker.start();
		worker.join();
		idle();
		assertEquals("Network error. Please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tourClosesOnSignInAndAcademySubscribes() throws Exception {
		TourActivity tour = launch(TourActivity.class);
		// The tour uses a four-page pager, like the splash.
		assertEquals(4, ((ViewPager) tour.findViewById(R.id.viewpager)).getAdapter().getCount());
		click(tour, R.id.join);
		AuthActivity auth = follow(tour, AuthActivity.class);
		click(auth, R.id.btn_login);
		LoginActivity login = follow(auth, LoginActivity.class);
		submitLogin(login, "ann@example.test", "secret1");
		started(MainActivity.class);
		// Signing in from the login screen also finishes the tour beneath it.
		assertTrue(tour.isFinishing());

		AcademyActivity academy = launch(AcademyActivity.class);
		// Simply opening the academy screen subscribes the signed-in e-mail to the free list on
		// the server, asynchronously.
		waitFor("free list", () -> server.subscribers("dp:free").contains("ann@example.test"));
		assertTrue(AutoresponderStorage.getInstance(academy).isSubscribedToList());
		// The academy button adds the e-mail to a second list on the server and closes the screen.
		click(academy, R.id.btn_academy);
		assertTrue(academy.isFinishing());
		waitFor("academy list", () -> server.subscribers("cw").contains("ann@example.test"));
		academy = launch(AcademyActivity.class);
		click(academy, R.id.btn_skip);
		assertTrue(academy.isFinishing());
	}

	/** Sets birthday, gender, activity, height and current weight, each through its picker. */
	private void fillPhysicalProfile(View form) {
		pick(form, R.id.et_age);
		click(form, R.id.rb_option_female);
		click(form, R.id.et_activity);
		// Unlike the other fields, activity opens a list dialog, so an item is clicked instead of
		// a positive button.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle();
		pick(form, R.id.et_height);
		pick(form, R.id.et_weight_current);
		// Each pick writes to LocalStorage at once, so the profile is complete before any submit.
		assertTrue(ls.isProfileComplete());
	}

	private static View page(FragmentActivity a, int i) {
		// FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>, which is
		// how page i is found. That page must already have been created.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i).getView();
	}

	/** Taps the field and sets the picker it opens. */
	private static void pick(View form, int id) {
		click(form, id);
		// Every picker here opens an AlertDialog, and its positive button accepts the value the
		// picker opened with.
		button(DialogInterface.BUTTON_POSITIVE);
	}

	/** Types the e-mail and the password into the sign-in form and taps submit. */
	private static void submitLogin(LoginActivity login, String email, String password) {
		type(login, R.id.tv_email, email);
		type(login, R.id.tv_password, password);
		click(login, R.id.btn_submit);
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Runs the main looper so the button's listener and whatever it starts take effect.
		idle();
	}

	private static String dialogText() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Returns an empty string when no dialog exists or the latest one is closed, so waitFor
		// can poll this before any dialog appears.
		return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	private static String str(JsonObject o, String key) {
		// A JSON null becomes a Java null. Any other value is returned as its string form.
		return o.get(key).isJsonNull() ? null : o.get(key).getAsString();
	}
}
