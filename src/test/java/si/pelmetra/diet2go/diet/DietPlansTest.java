/*
 * Exercises diet browsing, details, following through the wizard, the meal planner, meal times and
 * reminders, ending or finishing a diet, notification reasons and rating prompts under Robolectric
 * against the test server at server.url(). onDiet fetches a diet and tips from that server with
 * Gson and stores a running subscription started a given time ago, so the current day and meal
 * follow from that offset. The shown field holds the MainActivity from start(), so the next
 * start() can tear it down and a test can pause and resume it. Static fields are reset by
 * reflection where a second launch would otherwise count as already seen.
 */
package si.pelmetra.diet2go.diet;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TimePicker;

import com.commonsware.cwac.wakeful.AlarmReceiver;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import si.pelmetra.diet2go.AppTest;
import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.alarm.mealreminder.MealReminderService;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.PremiumChangedEvent;
import si.pelmetra.diet2go.dialogs.CongratsDialog;
import si.pelmetra.diet2go.http.entity.diet.Diet;
import si.pelmetra.diet2go.http.entity.tip.Tips;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.dashboard.diet.CongratsActivity;
import si.pelmetra.diet2go.screen.dashboard.diet.DietPlannerFragment;
import si.pelmetra.diet2go.screen.dashboard.diet.MealTimesActivity;
import si.pelmetra.diet2go.screen.dashboard.diet.RateUsActivity;
import si.pelmetra.diet2go.screen.dashboard.shopping.ShoppingListDialog;
import si.pelmetra.diet2go.screen.diet.DietDetailsActivity;
import si.pelmetra.diet2go.screen.purchase.BillingActivity;
import si.pelmetra.diet2go.screen.rateme.RateMeDialog;
import si.pelmetra.diet2go.screen.various.ShareActivity;
import si.pelmetra.diet2go.screen.wizard.diet.DietWizardHolderActivity;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.PremiumStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Diet plans: browse, details, follow, planner, meal times, end or finish, rate prompts. */
public class DietPlansTest extends AppTest {

	/**
	 * Milliseconds in an hour and a day, used for subscription offsets and alarm times.
	 */
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;

	/**
	 * The last MainActivity launched through start(); it is closed before the next one so only one
	 * is alive.
	 */
	private ActivityController<MainActivity> shown;

	/** The categories with the featured pager, the Ulla banner, GO PRO and the promo button. */
	@Test
	public void browseCategories() throws Exception {
		signedInWithProfile("diet-token");
		// The promo value holds a label and a URL separated by a pipe; the promo button is
		// expected to open the URL part.
		PremiumStorage.getInstance(app()).setPromoUrl("Spring sale|https://promo.example/spring");
		MainActivity main = launch(MainActivity.class);
		waitFor("categories", () -> screenText(main).contains("Weight loss"));
		String text = screenText(main);
		assertTrue(text, text.contains("PICK A DIET"));
		// Featured cards show an expected loss and a period, one value per line.
		assertTrue(text, text.contains("3-Day Kickstart\n0.7\nlbs\nin 3 days"));
		assertTrue(text, text.contains("Weight loss\nPlans that cut calories without the hunger.\n2 DIET PLANS"));
		ViewPager featured = (ViewPager) main.findViewById(R.id.pager);
		// Three featured diets, with the pager's page indicator visible.
		assertEquals(3, featured.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.indicator).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ullabanner).getVisibility());

		// The GO PRO menu item opens billing tagged with the reason the purchase came from.
		clickMenu(main, 1009);
		assertEquals("regular-categories", follow(main, BillingActivity.class).getIntent().getStringExtra("reason"));
		click(main, R.id.promo);
		assertEquals("https://promo.example/spring", shadowOf(main).getNextStartedActivity().getDataString());
	}

	/** A category's diets, the badge on the premium one, which goes to billing for a free user. */
	@Test
	public void categoryListsItsDiets() throws Exception {
		signedInWithProfile("diet-token");
		MainActivity main = launch(MainActivity.class);
		// Row 1 of the categories is Weight loss.
		ListView diets = openCategory(main, 1);
		String text = screenText(main);
		assertTrue(text, text.contains("WEIGHT LOSS"));
		assertTrue(text, text.contains("3-Day Kickstart\n12K times\n"));
		assertTrue(text, text.contains("Low Carb Week\n8K times\n"));
		// split with limit -1 keeps trailing empty pieces, so the count equals the number of
		// badges even when the text ends with one; exactly one diet is premium.
		assertEquals(1, text.split("PREMIUM PLAN", -1).length - 1);

		// Row 1 is the premium diet, so a free user goes to billing; row 0 is the free diet 11 and
		// opens its details.
		tapRow(diets, 1);
		assertEquals("regular-unlock-diet", follow(main, BillingActivity.class).getIntent().getStringExtra("reason"));
		tapRow(diets, 0);
		assertEquals("11", follow(main, DietDetailsActivity.class).getIntent().getStringExtra(DietDetailsActivity.DIET_ID));
	}

	/** A free diet's details with its meal table, shopping preview and share; a premium one stays locked until PRO comes, even while it loads. */
	@Test
	public void dietDetails() throws Exception {
		signedInWithProfile("diet-token");
		DietDetailsActivity details = details("11");
		String text = screenText(details);
		// Diet 11 is free, so its full meal table shows.
		assertTrue(text, text.contains("3-Day Kickstart\n12,400 followers\n"));
		assertTrue(text, text.contains("kcal a day"));
		assertTrue(text, text.contains("A short, simple start.\nThree light meals a day."));
		assertTrue(text, text.contains("Day 1\nDrink\nAt least 8 glasses of water throughout the day\nBreakfast\n1 cup oatmeal with blueberries\nLunch\n"));
		assertTrue(text, text.contains("Day 3\n"));

		// The shopping preview lists quantities for the whole diet.
		click(details, R.id.btn_shopping);
		ShoppingListDialog shopping = follow(details, ShoppingListDialog.class);
		assertTrue(screenText(shopping).contains("3 cups oatmeal"));
		click(details, R.id.btn_share);
		assertEquals("3-Day Kickstart", follow(details, ShareActivity.class).getIntent().getStringExtra("diet_name"));

		// Diet 12 is premium: its meals show a lock text and follow is hidden, leaving only the
		// upgrade button.
		DietDetailsActivity locked = details("12");
		text = screenText(locked);
		assertTrue(text, text.contains("Breakfast\nmeal locked..."));
		assertFalse(text, text.contains("Spinach omelette"));
		assertEquals(View.GONE, locked.findViewById(R.id.btn_follow).getVisibility());
		click(locked, R.id.btn_go_premium);
		assertEquals("regular-unlock-diet", follow(locked, BillingActivity.class).getIntent().getStringExtra("reason"));

		// Created and started but not resumed, so the premium change below arrives while the diet
		// is still loading.
		ActivityController<DietDetailsActivity> loading = Robolectric.buildActivity(DietDetailsActivity.class,
				new Intent(app(), DietDetailsActivity.class).putExtra(DietDetailsActivity.DIET_ID, "12")).create().start();
		LocalStorage.getInstance(app()).setIsPremium(true); // PRO comes (as from the SMS invite) before the diet is in
		BusProvider.getInstance().post(new PremiumChangedEvent(true));
		DietDetailsActivity unlocked = loading.resume().visible().get();
		// The unlocked content must appear once the diet arrives, without a second premium event.
		waitFor("diet 12", () -> unlocked.findViewById(R.id.panel_content).getVisibility() == View.VISIBLE);
		assertTrue(screenText(unlocked).contains("Spinach omelette"));
	}

	/** Follow (confirmed, as another diet runs) → the wizard, rotated → first day → breakfast time → the planner. */
	@Test
	public void followDietThroughWizard() throws Exception {
		signedInWithProfile("diet-token");
		MainActivity main = launch(MainActivity.class);
		ListView diets = openCategory(main, 1);
		// Starts another diet after the category is open, so following diet 11 must warn that the
		// running one will be cancelled.
		onDiet("21", 14 * HOUR);
		tapRow(diets, 0);
		DietDetailsActivity details = follow(main, DietDetailsActivity.class);
		waitFor("diet", () -> screenText(details).contains("3-Day Kickstart"));
		click(details, R.id.btn_follow);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.ign_warning_cancel_diet), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// Confirming is expected to start the wizard directly.
		Intent toWizard = shadowOf(details).getNextStartedActivity();
		assertEquals(DietWizardHolderActivity.class.getName(), toWizard.getComponent().getClassName());
		// recreate right after setup checks that the wizard survives a rotation before any input.
		ActivityController<DietWizardHolderActivity> rotated = Robolectric.buildActivity(DietWizardHolderActivity.class, toWizard).setup().recreate();
		idle();
		DietWizardHolderActivity wizard = rotated.get();
		Calendar start = Calendar.getInstance();
		// First day two days ahead, so the first alarm lies in the future.
		start.add(Calendar.DAY_OF_MONTH, 2);
		((DatePicker) wizard.findViewById(R.id.picker_date)).updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		click(wizard, R.id.btn_next);
		// Next moves from the date page to the breakfast-time page.
		assertEquals(1, ((ViewPager) wizard.findViewById(R.id.viewpager)).getCurrentItem());
		TimePicker breakfast = (TimePicker) wizard.findViewById(R.id.picker_time);
		breakfast.setCurrentHour(7);
		breakfast.setCurrentMinute(30);
		click(wizard, R.id.btn_next);

		DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(app());
		assertEquals("11", dss.getDietId());
		// The stored first day is that date's local midnight.
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		assertEquals(start.getTimeInMillis(), dss.getFirstDayUTC());
		// Other meals keep their offsets from breakfast: with default times of 8:00 am and 1:00
		// pm, lunch comes five hours later, so 7:30 gives 12:30.
		assertEquals(12 * HOUR + HOUR / 2, dss.getLunchTime());
		assertTrue(dss.hasReminders());
		// The first reminder is breakfast on the first day: midnight plus 7.5 hours.
		assertEquals(start.getTimeInMillis() + 7 * HOUR + HOUR / 2, mealAlarm().triggerAtTime);
		assertEquals("Breakfast time!", shadowOf(notifications().getNotification(9928)).getContentTitle());

		MainActivity planner = follow(wizard, MainActivity.class);
		// The planner fragment is added under the tag root.200.
		assertNotNull(planner.getSupportFragmentManager().findFragmentByTag("root.200"));
		String text = screenText(planner);
		assertTrue(text, text.contains("3-Day Kickstart"));
		assertTrue(text, text.contains("Your diet starts on"));
	}

	/** The planner opens on the current meal, "current meal" jumps back, the prologue, the menu. */
	@Test
	public void mealPlanner() throws Exception {
		// Started 14 hours ago, so it is 2:00 pm of day 1: lunch at 1:00 pm is the current meal
		// and dinner at 6:00 pm is still ahead.
		onDiet("11", 14 * HOUR);
		MainActivity main = launch(MainActivity.class);
		ViewPager pager = (ViewPager) main.findViewById(R.id.mealpager);
		// Page 0 is the prologue and the meals follow it, so lunch is page 2.
		assertEquals(2, pager.getCurrentItem());
		String page = screenText(page(pager, 2));
		assertTrue(page, page.startsWith("Lunch / 1:00 pm\nGrilled chicken salad with 2 tbsp olive oil dressing\n"));
		// The current-meal button shows on other meals' pages but not on the current one.
		assertFalse(page, page.contains("Current meal"));
		assertTrue(screenText(main).contains("3-Day Kickstart\nDAY 1 OF 3"));
		assertEquals(30, ((ProgressBar) main.findViewById(R.id.progress_horizontal)).getProgress());

		pager.setCurrentItem(3);
		idle();
		View dinner = page(pager, 3);
		assertTrue(screenText(dinner).startsWith("Dinner / 6:00 pm\n"));
		// Tapping Current meal on another page returns the pager to page 2.
		dinner.findViewById(R.id.btn_current).performClick();
		idle();
		assertEquals(2, pager.getCurrentItem());

		pager.setCurrentItem(0);
		idle();
		String prologue = screenText(page(pager, 0));
		// The prologue shows the stored first day in this date pattern.
		assertTrue(prologue, prologue.contains("Your diet starts on\n"
				+ new SimpleDateFormat("E. d MMM. yyyy").format(DietSubscriptionStorage.getInstance(app()).getFirstDayUTC())));

		// Menu 4 opens meal times; menu 2 swaps in the shopping list under root.250.
		clickMenu(main, 4);
		follow(main, MealTimesActivity.class);
		clickMenu(main, 2);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("root.250"));
		assertTrue(screenText(main).contains("3 cups oatmeal"));
	}

	/** Default meal times, a meal time changed from the planner, reminders off and on, the alarm's notification opens the planner. */
	@Test
	public void mealTimesAndReminders() throws Exception {
		followDiet("11"); // meal times never set: the defaults show
		String defaults = screenText(launch(MealTimesActivity.class));
		assertTrue(defaults, defaults.contains("8:00 am") && defaults.contains("1:00 pm") && defaults.contains("6:00 pm"));
		// Replaces the wizard's state with a running diet 14 hours in, on default times.
		onDiet("11", 14 * HOUR);
		// Launched through start so that shown can be paused and resumed around the meal-times
		// screen.
		MainActivity main = start(false);
		ViewPager pager = (ViewPager) main.findViewById(R.id.mealpager);
		// Tapping a meal's time opens the meal-times screen; main is paused as it would be when
		// covered.
		page(pager, 2).findViewById(R.id.time_panel).performClick();
		shown.pause();
		MealTimesActivity times = follow(main, MealTimesActivity.class);
		// This diet shows no morning-snack row.
		assertEquals(View.GONE, times.findViewById(R.id.ll_morning_snack).getVisibility());
		String text = screenText(times);
		assertTrue(text, text.contains("8:00 am") && text.contains("1:00 pm") && text.contains("6:00 pm"));

		click(times, R.id.tv_lunch);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lunch", shadowOf(dialog).getTitle().toString());
		TimePicker tp = (TimePicker) dialog.findViewById(R.id.tp);
		// The picker opens on lunch's current time, 1:00 pm.
		assertEquals(13, (int) tp.getCurrentHour());
		tp.setCurrentHour(12);
		tp.setCurrentMinute(30);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screenText(times).contains("12:30 pm"));

		DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(app());
		// Unticking turns reminders off, relabels the box and cancels the alarm; ticking again
		// reschedules it.
		click(times, R.id.cb_notifications);
		assertFalse(dss.hasReminders());
		assertEquals("No", ((CheckBox) times.findViewById(R.id.cb_notifications)).getText().toString());
		assertNull(mealAlarm());
		click(times, R.id.cb_notifications);
		assertTrue(dss.hasReminders());
		ShadowAlarmManager.ScheduledAlarm alarm = mealAlarm();
		// Now is 2:00 pm on day 1 and lunch at 12:30 has passed, so the next reminder is dinner at
		// 6:00 pm: first day plus 18 hours.
		assertEquals(dss.getFirstDayUTC() + 18 * HOUR, alarm.triggerAtTime);

		// Fires the alarm's PendingIntent; AlarmReceiver is expected to ask for
		// MealReminderService, which Robolectric does not run, so it is built and started here
		// with that intent.
		alarm.operation.send();
		idle();
		Intent work = shadowOf(app()).getNextStartedService();
		assertEquals(MealReminderService.class.getName(), work.getComponent().getClassName());
		Robolectric.buildService(MealReminderService.class, work).create().startCommand(0, 1);
		waitFor("meal reminder", () -> notifications().getNotification(33) != null);
		Notification n = notifications().getNotification(33);
		assertEquals("Meal reminder", shadowOf(n).getContentTitle());
		// Line breaks become | so the text can be matched against the entries of R.array.dinner as
		// they are written.
		String said = shadowOf(n).getContentText().toString().replace("\n", "|");
		assertTrue(said, Arrays.asList(app().getResources().getStringArray(R.array.dinner)).contains(said));
		// The notification's tap intent must open the planner.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertNotNull(launch(MainActivity.class, open).getSupportFragmentManager().findFragmentByTag("root.200"));

		// Resuming the paused main screen must show the lunch time changed in meal times.
		shown.resume();
		idle();
		assertTrue(screenText(page(pager, 2)).startsWith("Lunch / 12:30 pm\n"));
	}

	/** Ending a diet early; finishing one (another may follow unwarned; CongratsDialog, CongratsActivity once, and its close). */
	@Test
	public void endOrFinishDiet() throws Exception {
		onDiet("11", 14 * HOUR);
		MainActivity main = launch(MainActivity.class);
		// Menu 5 ends a diet that is still running, after a warning.
		clickMenu(main, 5);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.ign_warning_end_diet), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(app());
		assertFalse(dss.isOnDiet());
		assertNull(dss.getDiet());
		// With no diet, main falls back to the categories under root.300.
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("root.300"));
		waitFor("categories", () -> screenText(main).contains("Weight loss"));

		// seenOffer is static, so it outlives activities and earlier tests in the same process;
		// clearing it lets the finished-diet flow run as on a fresh start.
		Field seen = DietPlannerFragment.class.getDeclaredField("seenOffer");
		seen.setAccessible(true);
		seen.set(null, false);
		// Three days and an hour in, past the last day of the 3-day diet, so it counts as
		// finished.
		onDiet("11", 3 * DAY + HOUR);
		// Marks feedback as seen, so RateUsActivity, which ratePrompts shows after day 1, is not
		// expected here.
		LocalStorage.getInstance(app()).hasSeenFeedback(true);
		CongratsActivity finished = follow(launch(MainActivity.class), CongratsActivity.class);
		DietDetailsActivity next = details("11");
		click(next, R.id.btn_follow); // a diet past its last day needs no warning
		follow(next, DietWizardHolderActivity.class);
		// Closing the congratulations ends the diet and returns to main, which stays open and then
		// opens billing with the reason congrats.
		click(finished, R.id.close);
		assertFalse(dss.isOnDiet());
		MainActivity back = follow(finished, MainActivity.class);
		assertFalse(back.isFinishing());
		assertEquals("congrats", follow(back, BillingActivity.class).getIntent().getStringExtra("reason"));
		waitFor("categories", () -> screenText(back).contains("Weight loss"));

		// The same finished state again, with seenOffer not reset: no congratulations screen
		// starts, and menu 5 shows CongratsDialog instead of the end warning.
		onDiet("11", 3 * DAY + HOUR);
		MainActivity again = launch(MainActivity.class);
		assertNull(shadowOf(again).getNextStartedActivity());
		clickMenu(again, 5);
		CongratsDialog congrats = (CongratsDialog) again.getSupportFragmentManager().findFragmentByTag("congrats");
		// Closing the dialog ends the diet, as closing the activity did.
		congrats.getView().findViewById(R.id.close).performClick();
		idle();
		assertFalse(dss.isOnDiet());
		assertNotNull(again.getSupportFragmentManager().findFragmentByTag("root.300"));
	}

	/** A notification's reason reaches MainActivity's handling: "ulla" forwards and closes, others open the app. */
	@Test
	public void notificationReasons() throws Exception {
		signedInWithProfile("diet-token");
		Intent ulla = new Intent(app(), MainActivity.class).putExtra("reason", "ulla");
		// The ulla reason opens a web link tagged with the drip-notification campaign and closes
		// main.
		MainActivity forward = launch(MainActivity.class, ulla);
		assertTrue(forward.isFinishing());
		assertTrue(shadowOf(forward).getNextStartedActivity().getDataString().contains("utm_campaign=drip-notification"));

		// Any other reason, here yum-weekly, opens the app normally.
		MainActivity opened = launch(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("reason", "yum-weekly"));
		assertFalse(opened.isFinishing());
		waitFor("categories", () -> screenText(opened).contains("Weight loss"));
	}

	/** RateUsActivity after the first diet day; RateMeDialog on the third session after three days. */
	@Test
	public void ratePrompts() throws Exception {
		// One day and 14 hours in, so the first diet day is over and RateUsActivity opens on
		// start.
		onDiet("11", DAY + 14 * HOUR);
		RateUsActivity rateUs = follow(start(false), RateUsActivity.class);
		assertTrue(screenText(rateUs).contains(app().getString(R.string.share_dialog_feedback_nickname)));
		// Closing records the feedback, opens the store page and finishes; the next start shows
		// nothing.
		click(rateUs, R.id.close);
		assertTrue(LocalStorage.getInstance(app()).hasLeftFeedback());
		assertEquals("market://details?id=" + app().getPackageName(), shadowOf(rateUs).getNextStartedActivity().getDataString());
		assertTrue(rateUs.isFinishing());
		assertNull(shadowOf(start(false)).getNextStartedActivity());

		// Two stars lead to a support email through a chooser, whose wrapped intent carries the
		// mailto address; five stars open the store page.
		RateMeDialog rateMe = rateMeSession();
		((RatingBar) rateMe.getView().findViewById(R.id.rateme_stars)).setRating(2);
		Activity host = rateMe.getActivity();
		click(rateMe.getView(), R.id.rateme_rate);
		Intent mail = shadowOf(host).getNextStartedActivity();
		assertEquals("mailto:support@app.example", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

		rateMe = rateMeSession();
		((RatingBar) rateMe.getView().findViewById(R.id.rateme_stars)).setRating(5);
		host = rateMe.getActivity();
		click(rateMe.getView(), R.id.rateme_rate);
		assertEquals("market://details?id=" + app().getPackageName(), shadowOf(host).getNextStartedActivity().getDataString());

		rateMe = rateMeSession();
		// Closing removes the dialog; after that, even a due timer and a new session show none.
		click(rateMe.getView(), R.id.rateme_close);
		assertFalse(rateMe.isAdded());
		rateMeDue();
		assertNull(start(true).getFragmentManager().findFragmentByTag("custom-dialog"));
	}

	// ---- helpers ----

	/** What the wizard leaves: the server's diet, started sinceStart ago, meals from 8:00, reminders on; tips fetched. */
	private static void onDiet(String id, long sinceStart) throws Exception {
		signedInWithProfile("diet-token");
		DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(app());
		// Tips and the diet come from the test server and are parsed into the app's own entity
		// classes.
		dss.setDietTips(get("/api/2/tips", Tips.class).getTips());
		// The subscription start is placed sinceStart before now, which fixes the current day and
		// meal.
		dss.setFirstDayUTC(System.currentTimeMillis() - sinceStart);
		dss.setTimesRelativeToBreakfast(DietSubscriptionStorage.DEFAULT_TIME_BREAKFAST);
		dss.setReminders(true);
		dss.setDiet(get("/api/2/diet/" + id, Diet.class).getData());
	}

	private static <T> T get(String path, Class<T> type) throws Exception {
		// A plain GET whose body is read as UTF-8; try-with-resources closes the stream even when
		// parsing throws.
		try (InputStreamReader in = new InputStreamReader(new URL(server.url() + path).openStream(), "UTF-8")) {
			return new Gson().fromJson(in, type);
		}
	}

	private static DietDetailsActivity details(String id) throws Exception {
		Intent i = new Intent(app(), DietDetailsActivity.class).putExtra(DietDetailsActivity.DIET_ID, id);
		DietDetailsActivity d = launch(DietDetailsActivity.class, i);
		// The diet loads asynchronously, and panel_content becomes visible once it has arrived.
		waitFor("diet " + id, () -> d.findViewById(R.id.panel_content).getVisibility() == View.VISIBLE);
		return d;
	}

	private static ListView openCategory(MainActivity main, int row) throws Exception {
		waitFor("categories", () -> screenText(main).contains("Weight loss"));
		// The categories sit in the ListFragment under root.300; after the tap, the diets list is
		// the fragment now in root_fragment_stack.
		tapRow(((ListFragment) main.getSupportFragmentManager().findFragmentByTag("root.300")).getListView(), row);
		// Diet rows show follow counts such as 12K times, so that text marks the list as loaded.
		waitFor("diets", () -> screenText(main).contains("K times"));
		return ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.root_fragment_stack)).getListView();
	}

	private static View page(ViewPager pager, int position) {
		// Asks the adapter for the page's fragment and returns its view, which is null if the
		// fragment has not been created yet.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}

	private static void clickMenu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		// Runs posted work so the menu action's effects appear before the caller asserts.
		idle();
	}

	/** The meal-reminder alarm (to the wakeful AlarmReceiver), or null. */
	private static ShadowAlarmManager.ScheduledAlarm mealAlarm() {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Returns the first alarm aimed at AlarmReceiver and skips any other scheduled alarm.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(AlarmReceiver.class.getName())) {
				return a;
			}
		}
		return null;
	}

	/** Two launches so far, the first four days ago: the next new session is the third. */
	private static void rateMeDue() {
		// commit writes synchronously, so the values are in place before the next launch reads
		// them.
		app().getSharedPreferences("rateme", Context.MODE_PRIVATE).edit()
				.putLong("first", System.currentTimeMillis() - 4 * DAY).putInt("launches", 2).commit();
	}

	/** A new install's RateMe timer once due; the user comes back: the dialog shows. */
	private RateMeDialog rateMeSession() throws Exception {
		// Clears all rate-me state first, including anything a closed dialog left, so each call
		// starts as a new install.
		app().getSharedPreferences("rateme", Context.MODE_PRIVATE).edit().clear().commit();
		rateMeDue();
		MainActivity main = start(true);
		// The dialog is a framework fragment, so it is found through getFragmentManager rather
		// than the support manager.
		RateMeDialog d = (RateMeDialog) main.getFragmentManager().findFragmentByTag("custom-dialog");
		assertNotNull("no rate dialog", d);
		return d;
	}

	/** MainActivity as the launcher starts it, once the one started before is closed; later: the user comes back after a while. */
	private MainActivity start(boolean later) throws Exception {
		if (shown != null) {
			// The previous screen runs its full teardown, so its lifecycle callbacks happen before
			// the new launch.
			shown.pause().stop().destroy();
		}
		if (later) {
			// Empties the static session list and resets the last session end to 0, so the launch
			// counts as a fresh session after a long gap.
			Field contexts = AnalyticsStorage.class.getDeclaredField("session_contexts");
			contexts.setAccessible(true);
			((List<?>) contexts.get(null)).clear();
			Field end = AnalyticsStorage.class.getDeclaredField("session_last_end_time");
			end.setAccessible(true);
			end.set(null, 0L);
		}
		shown = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return shown.get();
	}
}
