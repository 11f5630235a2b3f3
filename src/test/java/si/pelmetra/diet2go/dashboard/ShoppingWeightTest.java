/*
 * Drives the shopping list, weight tracker, physical-profile editor and settings screens under
 * Robolectric as a user would, then checks what they show and what LocalStorage or the server
 * holds afterwards. Each test seeds LocalStorage through signedIn or the server, launches
 * MainActivity and opens a screen from the drawer. It sets values with pick, which turns the
 * latest dialog's two wheels and confirms it. A rotation is simulated with recreate, after which
 * views must be looked up again on the new activity. The last test checks the Converters
 * arithmetic behind the displayed feet, inches and pounds.
 */
package si.pelmetra.diet2go.dashboard;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.antistatic.spinnerwheel.WheelVerticalView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import si.pelmetra.diet2go.AppTest;
import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.settings.SettingsActivity;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.Converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shopping list, weight tracker, physical profile and settings, as a user runs them. */
public class ShoppingWeightTest extends AppTest {

	@Test
	public void shoppingListTicksSurviveRotationAndExportListsWhatIsLeft() throws Exception {
		// Metric profile, so the list quantities asserted below come in grams and millilitres.
		signedIn(true).setCurrentWeight(70f);
		followDiet("11");
		// Built through a controller rather than launch so the same screen can be recreated below.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		click(c.get(), R.id.panel_1); // the prologue's shopping panel
		// Ticks rows 1 and 2; both ticks must outlive the recreate, and the second tap on row 2
		// below unticks it.
		tapRow(c.get(), 1);
		tapRow(c.get(), 2);
		c.recreate(); // a screen rotation
		idle();
		MainActivity main = c.get();
		// The activity is a new instance after recreate, so the list is looked up on it instead of
		// being reused.
		ListView list = main.findViewById(android.R.id.list);
		assertEquals("rows after rotation", 10, list.getCount());
		tapRow(main, 2); // untick
		// Strike-through marks a ticked row: row 1 kept its tick across the rotation, and row 2
		// lost it on the second tap.
		assertTrue(row(main, 1).getPaint().isStrikeThruText());
		assertFalse(row(main, 2).getPaint().isStrikeThruText());
		assertEquals("150 g blueberries", row(main, 1).getText().toString());

		// Registers an activity answering ACTION_SENDTO with the mailto scheme, so the export's
		// email intent has something to resolve to.
		ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
		IntentFilter f = new IntentFilter(Intent.ACTION_SENDTO);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("mailto");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(mail, f);
		shadowOf(main).clickMenuItem(1); // "Export"
		Intent email = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		// The body starts with the diet name and then lists one ◆ line per unticked item, in list
		// order.
		assertTrue(body, body.startsWith("3-Day Kickstart:\n\n◆ 720 ml oatmeal\n◆ 450 g chicken breast\n"));
		assertFalse(body, body.contains("blueberries"));
		// Of the 10 rows only blueberries is ticked, so 9 ◆ markers remain; split yields one more
		// piece than there are markers.
		assertEquals(9, body.split("◆").length - 1);
	}

	@Test
	public void weighInShowsProgressBmiAndEnergyThenEditOpensProfile() throws Exception {
		LocalStorage ls = signedIn(true);
		ls.setGoalWeight(65f); // no weight yet: the profile came without one
		MainActivity main = launch(MainActivity.class);
		tapDrawer(main, "WEIGHT TRACKER");
		// With no weight stored yet, the first weigh-in becomes the start weight as well as the
		// current one.
		click(main, R.id.btn_weightin);
		// The first wheel starts at 30 kg, so index 42 is 72 kg; the second wheel holds tenths, so
		// 5 adds 0.5.
		pick(72 - 30, 5); // 72.5 kg
		assertEquals("72.5 kg", text(main, R.id.tv_weight_start_header));
		assertEquals("65.0 kg", text(main, R.id.tv_weight_goal_header));
		assertEquals("0.0 KG LOST", text(main, R.id.tv_weight_lost) + " " + text(main, R.id.tv_lost_gained));
		// BMI uses the 170 cm height from signedIn: 72.5 / 1.7² ≈ 25.09, shown as 25.1.
		assertEquals("25.1 Overweight", text(main, R.id.tv_bmi) + " " + text(main, R.id.tv_bmi_in_word));
		// The energy figure is compared with what LocalStorage computes rather than with a fixed
		// number.
		assertEquals(String.valueOf(ls.getDailyEnergyExpenditure()), text(main, R.id.tv_kcal));

		click(main, R.id.btn_weightin);
		// A second weigh-in changes only the current weight; the start weight stays 72.5.
		pick(70 - 30, 0);
		assertEquals("70.0", text(main, R.id.tv_weight_current));
		assertEquals("2.5 KG LOST", text(main, R.id.tv_weight_lost) + " " + text(main, R.id.tv_lost_gained));
		// 70.0 minus the 65.0 goal leaves 5.0 to go.
		assertEquals("5.0 KG TO GO", text(main, R.id.tv_weight_goal) + " " + text(main, R.id.tv_weight_to_go));
		ProgressBar bar = main.findViewById(R.id.progress_horizontal);
		// The bar spans start to goal, 7.5 kg, and 2.5 kg are lost; the assertion expects both
		// rounded to whole kilograms, giving 3 of 8.
		assertEquals(3 + "/" + 8, bar.getProgress() + "/" + bar.getMax());
		assertEquals("24.3 Normal", text(main, R.id.tv_bmi) + " " + text(main, R.id.tv_bmi_in_word));

		// Opens the physical profile, which must show the start and current weights that were just
		// entered.
		click(main, R.id.btn_edit);
		assertEquals("72.5 kg", text(main, R.id.et_weight_start));
		assertEquals("70.0 kg", text(main, R.id.et_weight_current));

		click(main, R.id.et_weight_current);
		// Sets the current weight to 70.1 in the profile editor before the goal picker opens.
		pick(70 - 30, 1);
		click(main, R.id.et_weight_goal);
		// Keeps a handle on the goal picker so it can be confirmed after another screen opens a
		// dialog, when getLatestDialog no longer returns it.
		AlertDialog goal = (AlertDialog) ShadowDialog.getLatestDialog();
		MainActivity other = launch(MainActivity.class); // a second screen opens the weigh-in picker meanwhile
		tapDrawer(other, "WEIGHT TRACKER");
		click(other, R.id.btn_weightin);
		assertEquals(1, ((WheelVerticalView) ShadowDialog.getLatestDialog().findViewById(R.id.pt2)).getCurrentItem()); // 70.1 kg
		((WheelVerticalView) goal.findViewById(R.id.pt1)).setCurrentItem(64 - 30);
		// Confirming the older goal picker must save 64 kg without undoing the 70.1 kg current
		// weight set through the profile.
		goal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(64f, ls.getGoalWeight(), 0.01f);
		assertEquals(70.1f, ls.getCurrentWeight(), 0.01f);
	}

	@Test
	public void physicalProfileSetsEveryValueInFeetAndPounds() throws Exception {
		// Imperial profile with a 182 cm height and no weights stored.
		LocalStorage ls = signedIn(false);
		ls.setHeight(182f); // no weights yet
		MainActivity main = launch(MainActivity.class);
		tapDrawer(main, "WEIGHT TRACKER");
		click(main, R.id.btn_edit);
		// 182 cm is 71.65 inches, so it shows as 6' 0''.
		assertEquals("6' 0''", text(main, R.id.et_height));
		TextView start = main.findViewById(R.id.et_weight_start);
		// With no start weight the field has no text and shows only its hint.
		assertEquals("Tap to set", start.getText() + "" + start.getHint());

		click(main, R.id.et_weight_current);
		// The pound wheel starts at 50, so index 126 is 176 lbs, and 4 on the second wheel adds
		// four tenths.
		pick(176 - 50, 4);
		assertEquals("176.4 lbs", text(main, R.id.et_weight_current));
		// Setting the current weight while no start weight exists fills in the start weight too.
		assertEquals("176.4 lbs", text(main, R.id.et_weight_start));

		click(main, R.id.et_height);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The height picker opens on the stored value: the feet wheel starts at 3 ft, so index 3
		// is 6 ft, and the inch wheel is at 0.
		assertEquals(6 - 3, ((WheelVerticalView) d.findViewById(R.id.pt1)).getCurrentItem());
		assertEquals(0, ((WheelVerticalView) d.findViewById(R.id.pt2)).getCurrentItem());
		pick(5 - 3, 11);
		assertEquals("5' 11''", text(main, R.id.et_height));

		click(main, R.id.et_weight_goal);
		pick(150 - 50, 0);
		assertEquals("150.0 lbs", text(main, R.id.et_weight_goal));
		// Goals are stored in kilograms: 150 lbs is 68.04 kg.
		assertEquals(68.04f, ls.getGoalWeight(), 0.01f);

		main.findViewById(R.id.rb_option_male).performClick();
		click(main, R.id.et_activity);
		// Rotates while the activity-level list is open; the dialog reappears on the new activity,
		// and that list is used next.
		main = rotated(main);
		ListView activities = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Row 3 is the choice that shows as Very active below.
		activities.performItemClick(null, 3, 3);
		idle();
		click(main, R.id.et_age);
		main = rotated(main);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 4 is May.
		date.updateDate(1990, 4, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("male", ls.getGender());
		assertEquals("Very active", text(main, R.id.et_activity));
		assertEquals(ls.getAge() + " years", text(main, R.id.et_age));
		// Checks only a lower bound, because the exact age depends on the day the test runs.
		assertTrue(ls.getAge() >= 35);
	}

	@Test
	public void closingSettingsShowsTheNewUnitsAndKeepsTheForumLanguage() throws Exception {
		LocalStorage ls = signedIn(true);
		ls.setHeight(182f);
		ls.setCurrentWeight(80f);
		// A controller is needed to drive the main screen's lifecycle by hand around the settings
		// screen.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		idle();
		tapDrawer(main, "WEIGHT TRACKER");
		// Metric at first: 80 kg as the start weight.
		assertEquals("80.0 kg", text(main, R.id.tv_weight_start_header));
		tapDrawer(main, "SETTINGS");
		// Pauses and stops the main screen around building SettingsActivity from the intent it
		// started, in the order Android uses when one activity covers another.
		c.pause();
		ActivityController<SettingsActivity> s = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		c.stop();
		ListView prefs = s.get().getListView();
		prefs.performItemClick(null, 0, 0); // "Metric units" off
		prefs.performItemClick(null, 1, 1); // "Community language"
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // Deutsch
		idle();
		// The Up button finishes settings; main is restarted and resumed before settings is
		// stopped and destroyed, the order of a real back navigation.
		shadowOf(s.get()).clickMenuItem(android.R.id.home);
		assertTrue(s.get().isFinishing());
		s.pause();
		c.restart().resume();
		s.stop().destroy();
		idle();
		// Back on main, the same 80 kg now reads in pounds: 80 × 2.2046 ≈ 176.4.
		assertEquals("176.4 lbs", text(main, R.id.tv_weight_start_header));
		assertEquals("LBS LOST", text(main, R.id.tv_lost_gained));
		// Index 1 of the language list is Deutsch, stored as the code de.
		assertEquals("de", ls.getForumLanguageCode());
		click(main, R.id.btn_edit);
		assertEquals("6' 0''", text(main, R.id.et_height));
	}

	/** A weigh-in, a physical-profile edit and the unit choice reach the server, so the next start's profile read keeps them. */
	@Test
	public void profileChangesSurviveARestart() throws Exception {
		String token = registerAccount("Kept");
		// Puts a complete metric profile on the server, so the restarted app has one to read.
		api("POST", "/api/2/user/me", token, "units=metric&gender=male&height=175&dob=315532800000&activity=veryactive&weight_current=92");
		LocalStorage ls = LocalStorage.getInstance(app());
		ls.setAccessToken(token);
		// The app reads the profile on start; waiting on isProfileComplete makes sure that read
		// has finished before the screens are used.
		restartApp();
		waitFor("profile read", ls::isProfileComplete);
		MainActivity main = launch(MainActivity.class);
		tapDrawer(main, "WEIGHT TRACKER");
		click(main, R.id.btn_weightin);
		pick(89 - 30, 4); // 89.4 kg
		click(main, R.id.btn_edit);
		main.findViewById(R.id.rb_option_female).performClick();
		// Settings is built, toggled and torn down directly, without going through MainActivity.
		ActivityController<SettingsActivity> s = Robolectric.buildActivity(SettingsActivity.class).setup();
		s.get().getListView().performItemClick(null, 0, 0); // "Metric units" off
		s.pause().stop().destroy();
		// The regex needs the three fields in this key order inside the user's data object.
		waitFor("changes on the server", () -> api("GET", "/api/2/user/me", token, null).getAsJsonObject("data").toString()
				.matches(".*\"units\":\"imperial\".*\"gender\":\"female\".*\"weight_current\":89.4.*"));

		// Flips the local unit flag back, so only a fresh read of the server profile can make it
		// imperial again.
		ls.setIsMetric(true);
		restartApp();
		waitFor("profile read again", () -> !ls.getIsMetric());
		assertEquals(89.4f, ls.getCurrentWeight(), 0.01f);
		assertEquals("female", ls.getGender());
	}

	@Test
	public void heightAndWeightConversions() {
		// 182 cm is 71.65 inches and 174 cm is 68.5 inches; the expected 6'0" and 5'9" mean inches
		// round to the nearest with halves going up, and carry into feet.
		assertEquals("6'0\"", Converters.cm2feet(182f) + "'" + Converters.cm2inch(182f) + "\"");
		assertEquals("5'0\"", Converters.cm2feet(152.4f) + "'" + Converters.cm2inch(152.4f) + "\"");
		assertEquals("5'9\"", Converters.cm2feet(174f) + "'" + Converters.cm2inch(174f) + "\"");
		// Round-trips every whole-inch height from 3' 0" to 8' 11": converting to centimetres and
		// back must give the same number of inches.
		for (int inches = 36; inches < 108; inches++) {
			float cm = Converters.feetAndInch2cm(inches / 12, inches % 12);
			assertEquals(inches, 12 * Converters.cm2feet(cm) + Converters.cm2inch(cm));
		}
		// 80 kg × 2.20462 ≈ 176.37 lbs; 150 lbs × 0.45359 ≈ 68.04 kg.
		assertEquals(176.37f, Converters.kg2lbs(80f), 0.001f);
		assertEquals(68.04f, Converters.lbs2kg(150f), 0.001f);
	}

	/** A signed-in user whose profile came with birthday, gender, height and activity. */
	private static LocalStorage signedIn(boolean metric) {
		LocalStorage ls = LocalStorage.getInstance(app());
		ls.setAccessToken("shop-token");
		ls.setIsMetric(metric);
		ls.setBirthDate(315532800000L);
		ls.setGender("female");
		ls.setHeight(170f);
		ls.setActivityLevel(LocalStorage.activityLevel2Key.get(1));
		return ls;
	}

	/** Rotates the screen while a dialog is open; returns the new screen, which shows the dialog again. */
	private static MainActivity rotated(MainActivity main) {
		main.recreate();
		idle();
		// recreate replaces the activity, so the live one is reached through the dialog it
		// reopened.
		return (MainActivity) ShadowDialog.getLatestDialog().getOwnerActivity();
	}

	/** Taps a row of the shopping list on the screen. */
	private static void tapRow(MainActivity main, int position) {
		tapRow((ListView) main.findViewById(android.R.id.list), position);
	}

	/**
	 * getChildAt counts visible children, so the index matches the list position only while the
	 * list is scrolled to its top.
	 */
	private static TextView row(MainActivity main, int position) {
		ListView list = main.findViewById(android.R.id.list);
		return list.getChildAt(position).findViewById(R.id.tv_content);
	}

	/** Turns the open picker's wheels to the given items and taps "Set". */
	private static void pick(int first, int second) {
		// Only the most recent dialog is acted on, so the picker to set must be the last one
		// opened.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((WheelVerticalView) d.findViewById(R.id.pt1)).setCurrentItem(first);
		((WheelVerticalView) d.findViewById(R.id.pt2)).setCurrentItem(second);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs posted work so the screen shows the saved value before the next assertion.
		idle();
	}
}
