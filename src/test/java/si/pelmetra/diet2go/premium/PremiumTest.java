/*
 * Robolectric tests that drive the premium features end to end: each test signs in an account
 * registered on the test server, then works through screens, scheduled alarms, the services those
 * alarms start, and their notifications. Time is moved forward by writing stored timestamps
 * straight into shared preferences, not by waiting. The helpers near the end find a pending alarm
 * by its receiver, fire it and run the resulting service to completion. The order matters:
 * MainActivity must be launched before an alarm exists to find, and a tip's stored time must be
 * reached before its alarm is fired.
 */
package si.pelmetra.diet2go.premium;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import si.pelmetra.diet2go.AppTest;
import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.alarm.ProOfferListener;
import si.pelmetra.diet2go.alarm.ProOfferService;
import si.pelmetra.diet2go.alarm.ulla.UllaListener;
import si.pelmetra.diet2go.alarm.ulla.UllaService;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.purchase.BillingActivity;
import si.pelmetra.diet2go.screen.purchase.ProExpiredActivity;
import si.pelmetra.diet2go.screen.various.sms.ContactsListActivity;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.PremiumStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Premium and notifications: billing, nag, expiry, weekly offer, Ulla tips, reboot, SMS invite. */
public class PremiumTest extends AppTest {

	/**
	 * Milliseconds in one day; the alarm checks use it to bound how far ahead a trigger may lie.
	 */
	private static final long DAY = 86400000L;

	/** The drawer's WHY GO PREMIUM? shows PRO and the stored prices; the store answers unpaid, so the user stays free. */
	@Test
	public void billingScreenKeepsUnpaidUserFree() throws Exception {
		signedInWithProfile(registerAccount("Pat"));
		PremiumStorage.getInstance(app()).setPermanentPrice(19.99f);
		PremiumStorage.getInstance(app()).setMonthPrice(9.99f);
		MainActivity main = launch(MainActivity.class);
		tapDrawer(main, "WHY GO PREMIUM?");
		// Robolectric only records the start that the drawer tap asks for, so the billing screen
		// is built from that recorded intent before it can be read.
		BillingActivity billing = launch(BillingActivity.class, started(BillingActivity.class));
		assertEquals("regular-sidebar", billing.getIntent().getStringExtra("reason"));
		String text = screenText(billing);
		assertTrue(text, text.contains("WHY GO PREMIUM?\n• All premium diet plans"));
		assertTrue(text, text.contains("PRO forever – $19.99\nPRO monthly – $9.99 / month\n"));
		assertFalse(text, text.contains("Regular price"));

		// Both buy buttons are tried; idle() lets any store reply arrive, and since none is a
		// payment the screen stays open, the premium flag stays false and the drawer keeps LITE.
		billing.findViewById(R.id.btn_buy_permanent).performClick();
		billing.findViewById(R.id.btn_buy_month).performClick();
		idle();
		assertFalse(billing.isFinishing());
		assertFalse(LocalStorage.getInstance(app()).getIsPremium());
		assertTrue(drawerText(main).contains("DIETPOINT\nLITE\n"));
	}

	/** A free user is nagged on resume once the nag time has passed, then not until the next one; PRO users never. */
	@Test
	public void nagOnResumeUntilNextNagTime() throws Exception {
		signedInWithProfile(registerAccount("Pat"));
		// The controller is kept so the same activity can be paused and resumed to trigger the nag
		// check.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		// On the first start there is no stored nag time yet, so only one is written and no
		// billing screen opens.
		assertNull("first start only sets the nag time", nextStarted(BillingActivity.class));

		nagTimePassed();
		main.pause().resume();
		Intent nag = nextStarted(BillingActivity.class);
		assertEquals("regular-nag", nag.getStringExtra("reason"));
		// The nag just shown moved the next nag time ahead, so an immediate second resume opens
		// nothing.
		main.pause().resume();
		assertNull(nextStarted(BillingActivity.class));

		nagTimePassed();
		// The nag time has passed again here, so this resume opening nothing shows that the PRO
		// flag alone blocks the nag.
		LocalStorage.getInstance(app()).setIsPremium(true);
		main.pause().resume();
		assertNull(nextStarted(BillingActivity.class));
	}

	/** A month after a monthly purchase, the next profile read ends PRO: MainActivity opens the expiry screen, which offers billing. */
	@Test
	public void monthlyPurchaseEndsAndMainScreenShowsProExpired() throws Exception {
		String token = registerAccount("Monthly");
		// The account gets a profile before the purchase; the dob value is sent unchanged.
		api("POST", "/api/2/user/me", token, "gender=female&height=170&dob=315532800000&activity=moderatelyactive&weight_current=70");
		api("POST", "/api/2/user/purchase", token, "id=pro.monthly&source=android");
		LocalStorage ls = LocalStorage.getInstance(app());
		// The token is stored and the app restarted so the startup profile read sees the purchase;
		// waitFor polls until the premium flag turns true.
		ls.setAccessToken(token);
		restartApp();
		waitFor("PRO from the profile read", ls::getIsPremium);
		MainActivity main = launch(MainActivity.class);
		assertTrue(drawerText(main).contains("DIETPOINT\nPRO\n"));

		ProExpiredActivity expired;
		// The server is shifted later for this restart only; finally puts it back to 0 even if the
		// launch fails, so later calls see no shift.
		server.later = 31 * 86400L;
		try {
			restartApp();
			expired = launch(ProExpiredActivity.class, started(ProExpiredActivity.class));
		} finally {
			server.later = 0;
		}
		// The drawer of the MainActivity launched earlier now reads LITE, so it follows the flag
		// that the restart's profile read cleared.
		assertFalse(ls.getIsPremium());
		assertTrue(drawerText(main).contains("DIETPOINT\nLITE\n"));
		assertTrue(screenText(expired).contains("Your PRO has ended"));

		expired.findViewById(R.id.btn_go_premium).performClick();
		// The expiry screen passes "pro-expired" as the reason and finishes itself.
		assertEquals("pro-expired", follow(expired, BillingActivity.class).getIntent().getStringExtra("reason"));
		assertTrue(expired.isFinishing());
	}

	/** MainActivity sets the weekly offer for Sunday 17:00; it fires for a free user; tapping it opens billing ("pro-weekly"). */
	@Test
	public void weeklyOfferNotificationOpensBilling() throws Exception {
		signedInWithProfile(registerAccount("Pat"));
		launch(MainActivity.class);
		ScheduledAlarm offer = alarm(ProOfferListener.class);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(offer.triggerAtTime);
		assertEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
		assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
		// The trigger must be in the future and at most seven days ahead; for example, at Sunday
		// 18:00 the next Sunday 17:00 is 6 days 23 hours ahead and passes, and at Sunday 16:00 it
		// is one hour ahead.
		assertTrue(offer.triggerAtTime > System.currentTimeMillis() && offer.triggerAtTime <= System.currentTimeMillis() + 7 * DAY);

		fire(offer, ProOfferService.class);
		Notification n = notifications().getNotification(ProOfferService.PRO_OFFER_NOTIFICATION_ID);
		assertEquals("New week, new opportunity", n.extras.getString(Notification.EXTRA_TITLE));

		// Sending the content intent records a start of MainActivity, which in turn starts billing
		// and, unlike the tip case, stays open.
		n.contentIntent.send();
		MainActivity tapped = launch(MainActivity.class, started(MainActivity.class));
		BillingActivity billing = launch(BillingActivity.class, started(BillingActivity.class));
		assertEquals("pro-weekly", billing.getIntent().getStringExtra("reason"));
		assertFalse(tapped.isFinishing());
	}

	/** The Ulla tip alarm (about two days ahead, 8-21 h) posts tip #1 and sets the next; tapping opens the Ulla page. */
	@Test
	public void ullaTipNotificationOpensUlla() throws Exception {
		signedInWithProfile(registerAccount("Pat"));
		launch(MainActivity.class);
		ScheduledAlarm tip = alarm(UllaListener.class);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(tip.triggerAtTime);
		// Hours 8 to 20 inclusive mean the tip fires before 21:00.
		assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 8 && at.get(Calendar.HOUR_OF_DAY) <= 20);
		// The tip lies more than one and at most three days ahead.
		assertTrue(tip.triggerAtTime > System.currentTimeMillis() + DAY && tip.triggerAtTime <= System.currentTimeMillis() + 3 * DAY);

		// The stored tip time is set to just past before firing, matching the state when a real
		// alarm goes off.
		ullaTimeReached();
		fire(tip, UllaService.class);
		Notification n = notifications().getNotification(UllaService.ULLA_NOTIFICATION_ID);
		assertEquals("DietPoint Easy Tip #1", n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Eat as soon after you get up"));
		// Firing the tip also schedules a fresh UllaListener alarm more than a day out, so the
		// chain continues.
		assertTrue("next tip set", alarm(UllaListener.class).triggerAtTime > System.currentTimeMillis() + DAY);

		n.contentIntent.send();
		MainActivity tapped = launch(MainActivity.class, started(MainActivity.class));
		// For the tip, MainActivity finishes after handing off to a VIEW intent whose link carries
		// the drip campaign, and the tip notification is removed.
		assertTrue(tapped.isFinishing());
		Intent ulla = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ulla.getAction());
		assertTrue(ulla.getDataString(), ulla.getDataString().contains("utm_campaign=drip-notification"));
		assertNull(notifications().getNotification(UllaService.ULLA_NOTIFICATION_ID));
	}

	/** The offer and tip rule: a PRO user gets neither the offer nor a tip, though the tip chain goes on. */
	@Test
	public void proUserGetsNoOfferOrTip() throws Exception {
		// The premium flag is set on the object that signedInWithProfile returns.
		signedInWithProfile(registerAccount("Pat")).setIsPremium(true);
		launch(MainActivity.class);
		fire(alarm(ProOfferListener.class), ProOfferService.class);
		ullaTimeReached();
		fire(alarm(UllaListener.class), UllaService.class);
		// Both services ran, yet none posted a notification; the tip alarm is still set again.
		assertEquals(0, notifications().size());
		assertTrue("next tip set", alarm(UllaListener.class).triggerAtTime > System.currentTimeMillis() + DAY);
	}

	/** Alarms do not survive a reboot; BOOT_COMPLETED sets the weekly offer and the pending tip again. */
	@Test
	public void bootSchedulesOfferAndTipAgain() throws Exception {
		signedInWithProfile(registerAccount("Pat"));
		launch(MainActivity.class);
		long tipAt = alarm(UllaListener.class).triggerAtTime;
		long offerAt = alarm(ProOfferListener.class).triggerAtTime;
		// Every scheduled alarm is cancelled, leaving the app with none, as after a reboot.
		for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
			alarms().cancel(a.operation);
		}

		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// The trigger times must equal the ones from before the reboot, not just fall in the same
		// window.
		assertEquals(tipAt, alarm(UllaListener.class).triggerAtTime);
		assertEquals(offerAt, alarm(ProOfferListener.class).triggerAtTime);
	}

	/** The SMS invite, opened by its intent, lists the contacts; fewer than three get the toast, three get the SMS and PRO, and the server is told. */
	@Test
	public void inviteThreeFriendsBySms() throws Exception {
		String token = registerAccount("Pat");
		signedInWithProfile(token);
		// Registering under the real contacts authority sends the activity's contact queries to
		// the Contacts provider below.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		ContactsListActivity contacts = launch(ContactsListActivity.class);
		TextView share = (TextView) contacts.findViewById(R.id.share);
		// The share button is enabled only once the contacts have loaded, which happens
		// asynchronously.
		waitFor("contacts", () -> share.isEnabled());
		assertEquals("Get Pro", share.getText().toString());
		ListView list = contacts.getListView();
		// Five rows give four items because "bob" is dropped as a duplicate of "Bob"; Ann comes
		// first although the provider returns Dora first, so the list is sorted by name: Ann, Bob,
		// Cid, Dora.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Ann", ((si.pelmetra.diet2go.screen.various.sms.Contact) list.getAdapter().getItem(0)).name);

		// Items 0 and 1 are Ann and Bob; two friends give the toast, no SMS and no PRO.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		share.performClick();
		assertEquals("Choose 3 or more friends and try again", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertFalse(LocalStorage.getInstance(app()).getIsPremium());

		// Item 3 is Dora, the third pick, so the share sends the SMS, last to Dora's number,
		// grants PRO and finishes the screen; the server's is_premium is then polled until true.
		list.performItemClick(null, 3, 3);
		share.performClick();
		assertEquals("+386 40 000 004", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(LocalStorage.getInstance(app()).getIsPremium());
		assertTrue(contacts.isFinishing());
		waitFor("purchase on the server", () -> api("GET", "/api/2/user/me", token, null).getAsJsonObject("data").get("is_premium").getAsBoolean());
	}

	/** Phone contacts as the contacts provider lists them; "Bob" twice, so one is dropped as a duplicate. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor ignores projection, selection and sort order, so any sorting or
			// de-duplication is done by the app.
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Data.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
			c.addRow(new Object[] {"4", "Dora", "+386 40 000 004"});
			c.addRow(new Object[] {"2", "Bob", "+386 40 000 002"});
			c.addRow(new Object[] {"1", "Ann", "+386 40 000 001"});
			// Differs from "Bob" only in letter case, yet is still counted as a duplicate.
			c.addRow(new Object[] {"5", "bob", "+386 40 000 005"});
			c.addRow(new Object[] {"3", "Cid", "+386 40 000 003"});
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports that the provider loaded.
			return true;
		}

		/**
		 * The remaining methods report no type, no new row and no changed rows; the tests only
		 * query.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static AlarmManager alarms() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	private static void nagTimePassed() {
		// commit() writes at once, so the next resume reads a nag time one millisecond in the
		// past.
		app().getSharedPreferences("settings", 0).edit().putLong(LocalStorage.TAG_NAG_LAST_RUN_TIME, System.currentTimeMillis() - 1).commit();
	}

	/** The stored tip time is now, as when its alarm goes off. */
	private static void ullaTimeReached() {
		// The key is used exactly as the app stores it; one second before now counts as reached.
		app().getSharedPreferences("ulla", 0).edit().putLong("schforx", System.currentTimeMillis() - 1000).commit();
	}

	/** The pending alarm whose broadcast goes to the given receiver. */
	private static ScheduledAlarm alarm(Class<?> receiver) {
		// The receiver is read from the intent saved in each alarm's PendingIntent; the first
		// match is returned, and if none matches the AssertionError fails the test.
		for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				return a;
			}
		}
		throw new AssertionError("no alarm for " + receiver.getSimpleName());
	}

	/** Lets the alarm go off, then runs the service its receiver started until it is done. */
	private static void fire(ScheduledAlarm a, Class<? extends Service> service) throws Exception {
		// fireAlarm sends the broadcast and idle() runs the receiver, which only records the
		// service start; the test checks that it is the expected service, builds it from that same
		// intent with start id 1, and waits until it stops itself.
		shadowOf(alarms()).fireAlarm(a);
		idle();
		Intent work = shadowOf(app()).getNextStartedService();
		assertEquals(service.getName(), work.getComponent().getClassName());
		Service s = Robolectric.buildService(service, work).create().startCommand(0, 1).get();
		waitFor(service.getSimpleName(), () -> shadowOf(s).isStoppedBySelf());
	}

}
