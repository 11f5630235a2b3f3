/*
 * Drives the main screen's sliding drawer with Robolectric as a signed-in user with a complete
 * profile. It checks which entries the drawer lists for free and premium users, and how a tap
 * either replaces the root fragment (tags "root.100", "root.200", "root.300") or starts another
 * activity. It also checks how BACK unwinds fragment history, then opens the drawer, then needs
 * two presses to finish. Further tests cover the share chooser and share screen, the giveaway web
 * page's address and link handling, several remaining screens, and metrics events that reach
 * server.metrics while the on-disk queue is emptied. The private helpers read the drawer rows as
 * text, register apps in the shadow package manager so intents resolve, and send key presses as
 * down/up pairs.
 */
package si.pelmetra.diet2go.drawer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import si.pelmetra.diet2go.AppTest;
import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.dashboard.DashboardHolderFragment;
import si.pelmetra.diet2go.screen.dashboard.shopping.ShoppingListActivity;
import si.pelmetra.diet2go.screen.diet.DietHolderFragment;
import si.pelmetra.diet2go.screen.drawer.DrawerFragment;
import si.pelmetra.diet2go.screen.giveaway.WelcomeActivity;
import si.pelmetra.diet2go.screen.purchase.BillingActivity;
import si.pelmetra.diet2go.screen.settings.SettingsActivity;
import si.pelmetra.diet2go.screen.various.NagActivity;
import si.pelmetra.diet2go.screen.various.ShareActivity;
import si.pelmetra.diet2go.screen.various.ShareUllaGetDietActivity;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer and its navigation, sharing, the giveaway page, the remaining screens and usage metrics. */
public class DrawerTest extends AppTest {

	/**
	 * On first run the main screen opens on the categories fragment with the drawer already open.
	 * Drawer taps then replace the root fragment and close the drawer. MENU and the action-bar
	 * home item each toggle the drawer. BACK first pops the one history entry, then opens the
	 * drawer, then needs two presses to finish.
	 */
	@Test
	public void drawerSwitchesScreensAndBackWalksHistoryThenDrawerThenExit() throws Exception {
		signedInAsAnn();
		MainActivity main = launch(MainActivity.class);
		DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(main);
		// Both conditions are polled together, so the drawer listing below is read only once the
		// first-run tips flag and the open drawer are in place.
		waitFor("first-run tips and drawer", () -> dss.getTipsPresent() && drawerShowing(main));
		// The list joins every visible, non-empty header, badge and caption text per row (see
		// drawer()), so badge texts such as "LITE" appear alongside captions.
		assertEquals("[DIETPOINT, LITE, DIET PLANS, WEIGHT TRACKER, SETTINGS, WHY GO PREMIUM?, MORE, ULLA, SHARE DIETPOINT, LIKE US ON FACEBOOK]",
				drawer(main).toString());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("root.300"));

		// WEIGHT TRACKER swaps in root.100 and leaves one back-stack entry, which the first BACK
		// below pops to bring root.300 back.
		tapDrawer(main, "WEIGHT TRACKER");
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("root.100"));
		assertFalse(drawerShowing(main));
		// SETTINGS and WHY GO PREMIUM? start activities instead of changing the root fragment, so
		// root.100 is still in place for the BACK steps below.
		tapDrawer(main, "SETTINGS");
		follow(main, SettingsActivity.class);
		tapDrawer(main, "WHY GO PREMIUM?");
		// A purchase screen opened from the drawer must carry the reason extra "regular-sidebar".
		assertEquals("regular-sidebar", follow(main, BillingActivity.class).getIntent().getStringExtra("reason"));

		// MENU and the home item both act as toggles: each press opens a closed drawer and closes
		// an open one.
		key(main, KeyEvent.KEYCODE_MENU);
		assertTrue(drawerShowing(main));
		key(main, KeyEvent.KEYCODE_MENU);
		assertFalse(drawerShowing(main));
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(drawerShowing(main));
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertFalse(drawerShowing(main));

		key(main, KeyEvent.KEYCODE_BACK); // back to the categories
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("root.300"));
		assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("root.100"));
		// With no fragment history left, BACK opens the drawer instead of leaving.
		key(main, KeyEvent.KEYCODE_BACK);
		assertTrue(drawerShowing(main));
		// From an open drawer, the first BACK only shows a toast and keeps the activity, and only
		// the second one finishes it.
		key(main, KeyEvent.KEYCODE_BACK);
		assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		key(main, KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
	}

	/**
	 * A premium user already following diet "11" starts on root.200, and the drawer shows "PRO"
	 * and "MY DIET". Opening a category pushes one back-stack entry, and the list's home item pops
	 * it instead of opening the drawer. Ending the diet returns to the categories, removes MY DIET
	 * from the drawer and leaves no history.
	 */
	@Test
	public void drawerFollowsPremiumAndTheDietAndHomeOnADietListGoesBackInstead() throws Exception {
		signedInAsAnn().setIsPremium(true);
		followDiet("11");
		MainActivity main = launch(MainActivity.class);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("root.200"));
		assertEquals("[DIETPOINT, PRO, MY DIET, DIET PLANS, WEIGHT TRACKER, SETTINGS, MORE, ULLA, SHARE DIETPOINT, LIKE US ON FACEBOOK]",
				drawer(main).toString());

		tapDrawer(main, "DIET PLANS");
		waitFor("categories", () -> screenText(main).contains("Weight loss"));
		ListView categories = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("root.300")).getListView();
		// Tapping row 1 of the categories pushes exactly one transaction onto the back stack,
		// which is what the home item is expected to pop.
		tapRow(categories, 1);
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
		shadowOf(main).clickMenuItem(android.R.id.home); // the diet list's own HOME goes back
		idle();
		assertFalse(drawerShowing(main));
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

		tapDrawer(main, "MY DIET");
		shadowOf(main).clickMenuItem(5); // End diet
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button confirms ending the diet, after which the root falls back to the
		// categories fragment.
		idle();
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("root.300"));
		assertEquals("[DIETPOINT, PRO, DIET PLANS, WEIGHT TRACKER, SETTINGS, MORE, ULLA, SHARE DIETPOINT, LIKE US ON FACEBOOK]",
				drawer(main).toString());
		key(main, KeyEvent.KEYCODE_BACK); // the ended diet left no history
		assertTrue(drawerShowing(main));
	}

	/**
	 * With no app resolving web links, the two link items start nothing. After a browser is
	 * registered for http and https, both start VIEW intents, and the last one carries tracking
	 * parameters. Three ACTION_SEND apps are then registered, but the share screen lists only the
	 * first two.
	 */
	@Test
	public void shareItemsOpenTheChooserTheLinksAndTheShareAppsTapped() throws Exception {
		signedInAsAnn();
		MainActivity main = launch(MainActivity.class);
		tapDrawer(main, "SHARE DIETPOINT");
		// SHARE DIETPOINT wraps its ACTION_SEND intent in a chooser, so the shared text is read
		// from the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Check out FitMenu with more than 130 diet plans: http://share.example/app", send.getStringExtra(Intent.EXTRA_TEXT));
		tapDrawer(main, "LIKE US ON FACEBOOK"); // no app takes the link yet
		tapDrawer(main, "ULLA");
		// getNextStartedActivity removes what it returns, so null here shows that neither link tap
		// started anything.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		web.addDataScheme("http");
		// installApp registers an activity with this filter, so VIEW intents for http and https
		// addresses now resolve to it.
		installApp("Browser", "web.app", web);
		tapDrawer(main, "LIKE US ON FACEBOOK");
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("facebook.com"));
		tapDrawer(main, "ULLA");
		assertEquals("https://ulla.example/?utm_source=dietpoint&utm_medium=android&utm_campaign=sidebar",
				shadowOf(main).getNextStartedActivity().getDataString());

		IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
		text.addCategory(Intent.CATEGORY_DEFAULT);
		text.addDataType("text/plain");
		installApp("Gmail", "com.google.android.gm", text);
		installApp("Twitter", "com.twitter.android", text);
		installApp("Messages", "com.android.mms", text);
		Intent i = new Intent(main, ShareActivity.class).putExtra("diet_name", "3-Day Kickstart"); // as the diet's details build it
		ShareActivity share = launch(ShareActivity.class, i);
		// Each offered app is a "Share via <label>" row under R.id.tracks, with the label that
		// installApp set as nonLocalizedLabel; the third registered app is not listed.
		assertEquals("SHARE DIET PLAN\nShare via Gmail\nShare via Twitter\n", screenText(share));
		ViewGroup tracks = share.findViewById(R.id.tracks);
		tracks.getChildAt(0).performClick();
		Intent mail = shadowOf(share).getNextStartedActivity();
		// The intent targets the component installApp built from the package plus ".Main", which
		// flattens to the short form "package/.Main".
		assertEquals("com.google.android.gm/.Main", mail.getComponent().flattenToShortString());
		assertEquals("DietPoint", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The diet_name extra from the launching intent opens the message text.
		assertEquals("3-Day Kickstart diet plan on DietPoint. You can get it from http://bit.ly/dpappand", mail.getStringExtra(Intent.EXTRA_TEXT));
		tracks.getChildAt(1).performClick();
		// The second app gets its own fixed text, which leaves out the diet name.
		assertEquals("I \u2764 @SampleMealApp, get it http://bit.ly/dpappand", shadowOf(share).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// A tap on the inner panel keeps the screen open, while a tap on the outer root finishes
		// it, so only touches outside the panel dismiss it.
		share.findViewById(R.id.subroot).performClick();
		assertFalse(share.isFinishing());
		share.findViewById(R.id.root).performClick();
		assertTrue(share.isFinishing());
	}

	/**
	 * The giveaway page is opened directly through switchContent. A page start shows the progress
	 * view and hides the web view, and a page finish swaps them back. Links under the giveaway
	 * path load in the same view, other links go out as VIEW intents, and a link that nothing
	 * opens is dropped.
	 */
	@Test
	public void giveawayPageLoadsWithTheUsersEmailAndKeepsOnlyItsOwnLinks() throws Exception {
		signedInAsAnn();
		MainActivity main = launch(MainActivity.class);
		main.switchContent(DrawerFragment.ITEM_GIVEAWAY, true);
		idle();
		assertTrue(screenText(main), screenText(main).startsWith("WIN ULLA\n"));
		WebView web = main.findViewById(R.id.web);
		// The address carries the stored e-mail URL-encoded, with "@" as "%40", and the stored
		// user id as u=2, both set by signedInAsAnn.
		assertEquals("https://ulla.io/giveaway/dietpoint?clean=1&utm_source=dietpoint&utm_medium=android&utm_campaign=giveaway&email=ann%40example.test&u=2",
				shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, "https://ulla.io/giveaway/dietpoint/rules", null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.progress).getVisibility());
		assertEquals(View.INVISIBLE, web.getVisibility());
		client.onPageFinished(web, "https://ulla.io/giveaway/dietpoint/rules");
		assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		// shouldOverrideUrlLoading returns true for every link tried here, so the web view never
		// navigates by itself; a link under the giveaway path is loaded into the same view and
		// starts no activity.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://ulla.io/giveaway/dietpoint/rules"));
		assertEquals("https://ulla.io/giveaway/dietpoint/rules", shadowOf(web).getLastLoadedUrl());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		// Any other address is handed to an outside VIEW intent, and the web view keeps its page.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://ulla.io/shop"));
		assertEquals("https://ulla.io/shop", shadowOf(main).getNextStartedActivity().getDataString());
		// a link that no installed app opens leaves the page as it is
		shadowOf(app()).checkActivities(true);
		// checkActivities(true) makes startActivity throw when nothing resolves, so a true result
		// without an exception shows the unresolved link is handled inside the client.
		assertTrue(client.shouldOverrideUrlLoading(web, "whatsapp://send?text=Hi"));
		assertEquals("https://ulla.io/giveaway/dietpoint/rules", shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Screens not reached through the drawer are checked in turn: the nag screen's two buttons,
	 * the share-to-get-a-diet and welcome screens, the my-diet page without a diet, the dashboard
	 * and diet holders, and the shopping list with a diet followed.
	 */
	@Test
	public void remainingScreensOpenAndShowWhatTheirCodeSays() throws Exception {
		// The nag screen and the two screens after it are launched before any sign-in. On the nag
		// screen, the download button starts a store VIEW intent and finishes, and close only
		// finishes.
		NagActivity nag = launch(NagActivity.class);
		assertEquals("Close\nDownload on Google Play\n", screenText(nag));
		nag.findViewById(R.id.download).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=si.pelmetra.goodchoice", shadowOf(nag).getNextStartedActivity().getDataString());
		assertTrue(nag.isFinishing());
		nag = launch(NagActivity.class);
		nag.findViewById(R.id.close).performClick();
		assertTrue(nag.isFinishing());
		assertTrue(screenText(launch(ShareUllaGetDietActivity.class)).startsWith("Share Ulla with your friends and get a diet plan\n"));
		WelcomeActivity welcome = launch(WelcomeActivity.class);
		assertNotNull(welcome.findViewById(R.id.web));

		signedInAsAnn();
		MainActivity main = launch(MainActivity.class);
		main.switchContent(DrawerFragment.ITEM_MY_DIET_PLAN, true); // while not on a diet
		idle();
		// The first line is the sidebar hint, which is shown because the drawer has not been
		// tapped yet in this activity; Next leads to the categories.
		assertEquals("Swipe from the left edge to open the menu\nYou are not following a diet yet\nNext\nDIETPOINT\n", screenText(main));
		click(main, R.id.btn_next);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("root.300"));
		tapDrawer(main, "WEIGHT TRACKER"); // the drawer has been used: no more hint
		main.switchContent(DrawerFragment.ITEM_MY_DIET_PLAN, true);
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.img_sidebar_hint).getVisibility());

		main.getSupportFragmentManager().beginTransaction().replace(R.id.root_fragment_stack, DashboardHolderFragment.newInstance()).commit();
		idle();
		ViewPager pager = main.findViewById(872);
		assertEquals(2, pager.getAdapter().getCount());
		assertNotNull(pager.findViewById(R.id.btn_next)); // the no-diet page

		main.getSupportFragmentManager().beginTransaction().replace(R.id.root_fragment_stack, DietHolderFragment.newInstance()).commit();
		idle();
		// The diet holder switches the action bar to tabs with "Diet plans" first, and its first
		// page loads the categories.
		assertEquals("Diet plans", main.getActionBar().getTabAt(0).getText());
		waitFor("categories in the holder", () -> screenText(main).contains("PICK A DIET"));

		followDiet("11");
		ShoppingListActivity shop = launch(ShoppingListActivity.class);
		String text = screenText(shop);
		// The item rows come before the "SHOPPING LIST" heading text, which ends the screen text.
		assertTrue(text, text.startsWith("3 cups oatmeal\n1 cup blueberries\n") && text.endsWith("SHOPPING LIST\n"));
		ListView list = shop.findViewById(android.R.id.list);
		tapRow(list, 1);
		// Tapping a row strikes its text through, and the check is made on the same child position
		// that was tapped.
		assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.tv_content)).getPaint().isStrikeThruText());
		shadowOf(shop).clickMenuItem(1); // Export, for a free user
		follow(shop, BillingActivity.class);
	}

	/**
	 * Drawer taps and a full settings lifecycle produce metrics events. These reach server.metrics
	 * with properties such as user_type and weight, after which the queue file on disk holds an
	 * empty list.
	 */
	@Test
	public void trackedEventsReachTheMetricsEndpointWithTheSuperProperties() throws Exception {
		signedInAsAnn();
		MainActivity main = launch(MainActivity.class);
		tapDrawer(main, "WEIGHT TRACKER");
		tapDrawer(main, "SETTINGS");
		// Settings is built from the intent the drawer started and is taken through setup, pause,
		// stop and destroy before the events are awaited.
		Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop().destroy();
		idle();
		waitFor("metrics", () -> events().contains("Physical Profile Set"));
		// Both lists hold the entries in the same order, so the index found in events() points at
		// the same entry in server.metrics.
		JsonObject set = server.metrics.get(events().indexOf("Physical Profile Set")).getAsJsonObject("properties");
		assertEquals("free", set.get("user_type").getAsString());
		assertEquals(70.0, set.get("weight").getAsDouble(), 0);
		assertTrue(events().toString(), events().contains("Category List Screen Viewed"));
		// DPMetrics.ACTION_FILE holds one serialized List, and a size of 0 means no queued event
		// is left waiting.
		ObjectInputStream in = new ObjectInputStream(main.openFileInput(DPMetrics.ACTION_FILE));
		assertEquals("the queue on disk is drained", 0, ((List<?>) in.readObject()).size());
		in.close();
	}

	/** Signed in with a complete profile as Ann (user 2), whose id and e-mail the giveaway page takes. */
	private static LocalStorage signedInAsAnn() {
		// The id and e-mail are set after signedInWithProfile, on the LocalStorage it returns.
		LocalStorage ls = signedInWithProfile("drawer-token");
		ls.setUserId("2");
		ls.setEmail("ann@example.test");
		return ls;
	}

	/**
	 * The loop works on a copy of server.metrics, so entries added meanwhile do not disturb it;
	 * the event names come back in recorded order.
	 */
	private static List<String> events() {
		List<String> out = new ArrayList<>();
		for (JsonObject e : new ArrayList<>(server.metrics)) {
			out.add(e.get("event").getAsString());
		}
		return out;
	}

	/**
	 * Registers an activity named package + ".Main" with the given label and filter;
	 * addActivityIfNotPresent reuses an entry already registered for that component.
	 */
	private static void installApp(String label, String pkg, IntentFilter filter) {
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		ActivityInfo info = shadowOf(app().getPackageManager()).addActivityIfNotPresent(c);
		info.nonLocalizedLabel = label;
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(c, filter);
	}

	private static boolean drawerShowing(MainActivity main) {
		return main.getSlidingMenu().isMenuShowing();
	}

	/** The drawer's captions and badges, top to bottom. */
	private static List<String> drawer(MainActivity main) {
		ListView list = drawerList(main);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh through the adapter with no recycled view, so rows that are
			// off screen are read as well.
			View row = list.getAdapter().getView(i, null, list);
			// The ids are read in the order header, badge, caption, and missing, hidden or empty
			// ones are skipped, so a row adds zero to three entries.
			for (int id : new int[] {R.id.header, R.id.premium, R.id.caption}) {
				TextView t = row.findViewById(id);
				if (t != null && t.getVisibility() == View.VISIBLE && t.getText().length() > 0) {
					out.add(t.getText().toString());
				}
			}
		}
		return out;
	}

	/**
	 * A full press, DOWN then UP, is sent before idling, so handlers acting on either half see it.
	 */
	private static void key(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}
}
