/*
 * Exercises the forum, favourites and online profiles end to end. Setup requests go straight to
 * the server through apiOk, with tokens from the login endpoint. signedIn then posts an
 * access-token event on the bus and waits for the stored profile before launching MainActivity.
 * Tests drive the screens and check both the UI (row counts, bold titles for unread threads,
 * favourite panels, dialogs, toasts) and the server state fetched again through the API.
 * server.unavailable is switched on to reach failure paths, and the @After method switches it off
 * again.
 */
package si.pelmetra.diet2go.forum;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import si.pelmetra.diet2go.AppTest;
import si.pelmetra.diet2go.MyApplication;
import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.AccessTokenSetEvent;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.drawer.DrawerFragment;
import si.pelmetra.diet2go.screen.forum.CommentsListActivity;
import si.pelmetra.diet2go.screen.forum.ForumHolderFragment;
import si.pelmetra.diet2go.screen.forum.NewThreadActivity;
import si.pelmetra.diet2go.screen.forum.ThreadsFragment;
import si.pelmetra.diet2go.screen.profile.PhotoPreviewActivity;
import si.pelmetra.diet2go.screen.profile.ShowProfileActivity;
import si.pelmetra.diet2go.screen.purchase.BillingActivity;
import si.pelmetra.diet2go.storage.database.DatabaseHelper;
import si.pelmetra.diet2go.storage.database.TimestampDatabase;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.PremiumStorage;
import si.pelmetra.diet2go.util.time.HumanTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forum and the online profiles, for a user installed before 2016 and signed in against the API stand-in. */
public class ForumTest extends AppTest {

	/**
	 * 22 threads are posted to group 2, and one of the first page's threads is marked as visited
	 * at its modified_at time. In the app that row shows plain, while row 0 stays bold. Scrolling
	 * to the end of the list then loads page after page until the adapter holds every thread the
	 * server lists.
	 */
	@Test
	public void groupsOpenThreadsPageByPageWithUnreadMarks() throws Exception {
		String at = token("ann@example.test", "secret1");
		// 22 threads are more than one page of 20, so at least a second page has to be fetched.
		for (int i = 0; i < 22; i++) {
			apiOk("POST", "/v3/forum/thread", at, "group_id=2&title=Paged+" + i + "&content=Hi");
		}
		JsonArray page0 = apiOk("GET", "/v3/forum/threads/2/0", at, null).getAsJsonObject("response").getAsJsonArray("threads");
		JsonObject seen = page0.get(1).getAsJsonObject();
		MainActivity main = signedIn(at);
		// The app keeps the visit time of a thread; one visited at its last change shows as read.
		SQLiteDatabase db = new DatabaseHelper(main).getWritableDatabase();
		// A visit time equal to the thread's modified_at is enough for the row to count as read.
		TimestampDatabase.markThreadVisited(db, seen.get("id").getAsString(), seen.get("modified_at").getAsLong());
		db.close();

		tapDrawer(main, "FORUMS");
		waitFor("groups", () -> screenText(main).contains("Recipes"));
		ListView groups = list(main);
		// Row 1 of the groups list opens the group that the threads above were posted to, which
		// count(at, "2") later checks against.
		groups.performItemClick(null, 1, 1);
		// a refresh while the first page loads still lists each thread once
		main.getSupportFragmentManager().executePendingTransactions();
		shadowOf(main).clickMenuItem(2);
		idle();
		ThreadsFragment threads = (ThreadsFragment) root(main);
		ListAdapter rows = threads.getListAdapter();
		waitFor("first page", () -> rows.getCount() == 20);
		assertFalse(bold(rows, 1));
		assertTrue(bold(rows, 0));

		ListView l = list(main);
		// Selecting row 19, the last of the first page, loads the next page. Selecting the last
		// row again repeats this until the count matches count().
		l.setSelection(19);
		waitFor("second page", () -> rows.getCount() > 20);
		int all = count(at, "2");
		l.setSelection(rows.getCount() - 1);
		waitFor("all pages", () -> rows.getCount() == all);

		// Ages read as people say them.
		assertEquals("6 months ago", HumanTime.humanReadableString(main, TimeUnit.DAYS.toMillis(190)));
		// Both ages are shown in whole months: 190 days as 6 and 65 days as 2.
		assertEquals("2 months ago", HumanTime.humanReadableString(main, TimeUnit.DAYS.toMillis(65)));
	}

	/**
	 * A second user comments on the signed-in user's thread in group 3. The signed-in user adds a
	 * comment, the second user adds another later, and the test checks the unread mark, the
	 * favourite toggle and the comment and thread deletion. A stale reopen of the deleted thread
	 * shows error dialogs but keeps its loading row.
	 */
	@Test
	public void threadCommentsAreAddedFavoredAndDeleted() throws Exception {
		String at = token("ann@example.test", "secret1"), bob = token("bob@example.test", "secret2");
		apiOk("POST", "/v3/forum/thread", at, "group_id=3&title=Ann+asks&content=Tea+or+coffee%3F");
		String id = apiOk("GET", "/v3/forum/threads/3/0", at, null).getAsJsonObject("response").getAsJsonArray("threads")
				.get(0).getAsJsonObject().get("id").getAsString();
		apiOk("POST", "/v3/forum/comment", bob, "thread_id=" + id + "&content=Green+tea");
		MainActivity main = signedIn(at);
		ListAdapter rows = openGroup(main, "Motivation", 2);
		assertEquals("Ann asks", text(rows, 0, R.id.tv_title));
		list(main).performItemClick(null, 0, 0);
		CommentsListActivity c = follow(main, CommentsListActivity.class);
		waitFor("comments", () -> screenText(c).contains("Green tea"));
		assertTrue(screenText(c).contains("Tea or coffee?"));

		((EditText) c.findViewById(R.id.et_comment)).setText("Thanks Bob");
		c.findViewById(R.id.iv_post_comment).performClick();
		waitFor("my comment", () -> c.getListAdapter().getCount() == 2);
		// rows is the adapter of the thread list left in main, so its comment count updates while
		// the comments screen is in front.
		assertEquals("2", text(rows, 0, R.id.tv_comments_count));
		c.finish();
		// A comment of someone else after this visit makes the thread unread again.
		Thread.sleep(1100);
		apiOk("POST", "/v3/forum/comment", bob, "thread_id=" + id + "&content=You+are+welcome");
		shadowOf(main).clickMenuItem(2);
		waitFor("reload", () -> rows.getCount() > 0);
		assertTrue(bold(rows, 0));

		list(main).performItemClick(null, 0, 0);
		CommentsListActivity c2 = follow(main, CommentsListActivity.class);
		waitFor("comments", () -> screenText(c2).contains("You are welcome"));
		// Menu item 3 toggles the favourite: the first call adds the thread on the server and
		// shows the panel, and the second removes it.
		shadowOf(c2).clickMenuItem(3);
		waitFor("favorite", () -> favorites(at).contains(id));
		assertEquals(View.VISIBLE, ((View) c2.findViewById(R.id.panel_favorite)).getVisibility());
		shadowOf(c2).clickMenuItem(3);
		waitFor("not favorite", () -> !favorites(at).contains(id));

		// Long press on one's own comment offers Delete.
		ListView lv = c2.getListView();
		int mine = 1 + 1; // header, Bob's comment, then mine
		// Subtracting the first visible position turns the adapter position into a child index,
		// because getChildAt counts only rows that are laid out.
		lv.getChildAt(mine - lv.getFirstVisiblePosition()).performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the long-press list is chosen, and the confirmation that follows needs the
		// positive button.
		menu.getListView().performItemClick(null, 1, 1);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("comment deleted", () -> !screenText(c2).contains("Thanks Bob"));
		// Of three comments, one by the signed-in user and two by the second user, deleting the
		// one by the signed-in user leaves the count at "2".
		assertEquals("2", text(rows, 0, R.id.tv_comments_count));

		// Menu item 2 deletes the whole thread after confirmation; the screen finishes, and the
		// thread no longer heads the list.
		shadowOf(c2).clickMenuItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("thread deleted", c2::isFinishing);
		assertFalse("Ann asks".equals(text(rows, 0, R.id.tv_title)));

		// opened again from an old list, the deleted thread fails to load and keeps its loading row
		Dialog before = ShadowDialog.getLatestDialog();
		CommentsListActivity stale = launch(CommentsListActivity.class, c2.getIntent());
		// Dialogs are compared by identity, so the wait ends as soon as any new dialog is shown.
		waitFor("load error", () -> ShadowDialog.getLatestDialog() != before);
		ListView slv = stale.getListView();
		// The last child is the loading row kept as footer. A long press on it and reload item 1
		// each bring a new error dialog, and the footer count stays 1.
		slv.getChildAt(slv.getChildCount() - 1).performLongClick();
		idle();
		Dialog first = ShadowDialog.getLatestDialog();
		shadowOf(stale).clickMenuItem(1);
		waitFor("reload error", () -> ShadowDialog.getLatestDialog() != first);
		assertEquals(1, slv.getFooterViewsCount());
	}

	/**
	 * Submitting with empty fields shows the missing-field alert. A filled form with favourites
	 * ticked is posted and the compose screen finishes. Its result, delivered back to main,
	 * reloads the group with the new thread first and its favourite panel shown.
	 */
	@Test
	public void newThreadIsPostedInTheGroupAsFavorite() throws Exception {
		MainActivity main = signedIn(token("ann@example.test", "secret1"));
		ListAdapter rows = openGroup(main, "Getting started", 0);
		shadowOf(main).clickMenuItem(1);
		// The compose screen is started for result, so its intent is taken from that queue and
		// launched by hand, and its result code is passed back with receiveResult.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		NewThreadActivity compose = launch(NewThreadActivity.class, started.intent);
		// Menu item 1 submits; with subject and message empty it shows an alert instead of
		// posting.
		shadowOf(compose).clickMenuItem(1);
		assertEquals(compose.getString(R.string.ign_error_form_missing_field),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) compose.findViewById(R.id.et_subject)).setText("Soup for lunch");
		((EditText) compose.findViewById(R.id.et_message)).setText("Which soups keep you full?");
		compose.findViewById(R.id.cb_to_favourites).performClick();
		shadowOf(compose).clickMenuItem(1);
		waitFor("posted", compose::isFinishing);
		shadowOf(main).receiveResult(started.intent, shadowOf(compose).getResultCode(), null);
		waitFor("reloaded", () -> rows.getCount() > 0 && "Soup for lunch".equals(text(rows, 0, R.id.tv_title)));
		assertEquals(View.VISIBLE, rows.getView(0, null, null).findViewById(R.id.panel_favorite).getVisibility());
	}

	/**
	 * Thread 102 is made a favourite through the API before sign-in. The FAVORITES list must then
	 * show as many rows as the server reports, each with its favourite panel, and include a known
	 * title.
	 */
	@Test
	public void favoritesShowTheFavoriteThreads() throws Exception {
		String at = token("ann@example.test", "secret1");
		apiOk("POST", "/v3/forum/favorite", at, "thread_id=102&add=true");
		MainActivity main = signedIn(at);
		tapDrawer(main, "FAVORITES");
		ListAdapter rows = ((ListFragment) root(main)).getListAdapter();
		// count pages through "favorite" the same way as a group id, since favourites are served
		// under the same threads path.
		int all = count(at, "favorite");
		waitFor("favorites", () -> rows.getCount() == all);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < all; i++) {
			titles.append(text(rows, i, R.id.tv_title)).append('\n');
			assertEquals(View.VISIBLE, rows.getView(i, null, null).findViewById(R.id.panel_favorite).getVisibility());
		}
		assertTrue(titles.toString().contains("Which plan should I start with?"));
		assertTrue(screenText(main).contains("FAVOURITES"));
	}

	/**
	 * The profile test starts with a weekly subscription. It edits the bio through a dialog, and
	 * the new text shows at once and is then saved on the server. With the server unavailable, a
	 * nickname edit and an unsubscribe each show their failure toast. The avatar is then replaced
	 * from a picked file, and a bio edit is saved from a dialog that outlived a recreate.
	 */
	@Test
	public void onlineProfileEditsTextLeavesNewsletterAndUploadsPhoto() throws Exception {
		String at = token("ann@example.test", "secret1");
		// The subscription is made without a token, so the unsubscribe below has an entry to
		// remove.
		apiOk("POST", "/marketing/1/autoresponder", null, "email=ann%40example.test&name=generic&list=weekly");
		MainActivity main = signedIn(at);
		String bio = me(at).get("bio").getAsString();
		tapDrawer(main, "PROFILE");
		waitFor("profile", () -> screenText(main).contains(bio));

		main.findViewById(R.id.tv_about_me).performClick();
		idle();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.et)).setText("Cycling to work now.");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The new text shows before the save is confirmed, and the server state is awaited
		// separately.
		assertTrue(screenText(main).contains("Cycling to work now."));
		waitFor("saved", () -> me(at).get("bio").getAsString().equals("Cycling to work now."));

		server.unavailable = true; // failures are told
		main.findViewById(R.id.tv_nickname).performClick();
		idle();
		edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.et)).setText("Annie");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("sync failure", () -> NETWORK_ERROR.equals(ShadowToast.getTextOfLatestToast()));
		main.findViewById(R.id.btn_unsubscribe).performClick();
		waitFor("unsubscribe failure", () -> ShadowToast.getTextOfLatestToast().startsWith("Something went wrong"));
		server.unavailable = false;
		main.findViewById(R.id.btn_unsubscribe).performClick();
		waitFor("unsubscribed", () -> !server.subscribers("weekly").contains("ann@example.test"));

		ImageView avatar = main.findViewById(R.id.iv_avatar);
		Drawable before = avatar.getDrawable();
		avatar.performClick();
		PhotoPreviewActivity preview = follow(main, PhotoPreviewActivity.class);
		shadowOf(preview).clickMenuItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(preview).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		File photo = new File(preview.getCacheDir(), "picked.png");
		// At four bytes per pixel, 1800 x 1700 pixels decode to 12,240,000 bytes, about 12 MB.
		Bitmap bmp = Bitmap.createBitmap(1800, 1700, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The picked file comes back as a file Uri in the result data, as a chooser's target would
		// return it.
		shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitFor("uploaded", preview::isFinishing);
		assertFalse(me(at).get("avatar").getAsString().isEmpty());
		waitFor("new photo shown", () -> avatar.getDrawable() != before);

		main.findViewById(R.id.tv_about_me).performClick();
		idle();
		main.recreate(); // a rotation with the edit dialog open
		idle();
		edit = ShadowAlertDialog.getLatestAlertDialog();
		// After recreate, the dialog's owner is the new MainActivity, so the profile text is
		// checked on that one rather than on main.
		MainActivity rotated = (MainActivity) edit.getOwnerActivity();
		waitFor("profile again", () -> screenText(rotated).contains("Cycling to work now."));
		((EditText) edit.findViewById(R.id.et)).setText("Cycling and swimming.");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("saved after rotation", () -> me(at).get("bio").getAsString().equals("Cycling and swimming."));
	}

	/**
	 * The second user's thread leads to that user's profile. While the server is down, the profile
	 * screen closes by itself. Once it is back, the profile shows and takes messages: a failed
	 * send shows a toast, each of five sends raises the sent count by one, and the sixth tap opens
	 * billing.
	 */
	@Test
	public void anotherUsersProfileTakesAMessage() throws Exception {
		String at = token("ann@example.test", "secret1"), bob = token("bob@example.test", "secret2");
		apiOk("POST", "/v3/forum/thread", bob, "group_id=3&title=Bob+rides&content=Who+cycles%3F");
		MainActivity main = signedIn(at);
		ListAdapter rows = openGroup(main, "Motivation", 2);
		list(main).performItemClick(null, 0, 0);
		CommentsListActivity thread = follow(main, CommentsListActivity.class);
		assertTrue(screenText(thread).contains("Bob rides"));
		server.unavailable = true; // the profile can't be fetched: the screen says so and closes
		thread.getListView().getChildAt(0).findViewById(R.id.img_avatar).performClick();
		ShowProfileActivity failed = follow(thread, ShowProfileActivity.class);
		waitFor("closed", failed::isFinishing);
		server.unavailable = false;
		thread.getListView().getChildAt(0).findViewById(R.id.img_avatar).performClick();
		ShowProfileActivity profile = follow(thread, ShowProfileActivity.class);
		waitFor("profile", () -> screenText(profile).contains("Cycling, hiking"));
		assertTrue(screenText(profile).contains("Bob"));

		View message = null;
		// The Message button is found by its caption among the window's touchable views, and the
		// last match is kept.
		for (View v : profile.getWindow().getDecorView().getTouchables()) {
			if (v instanceof Button && "Message".contentEquals(((Button) v).getText())) message = v;
		}
		PremiumStorage ps = PremiumStorage.getInstance(profile);
		server.unavailable = true;
		// The toast count is taken first, so an older network-error toast with the same text
		// cannot end the wait.
		int shown = ShadowToast.shownToastCount();
		message.performClick();
		AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) lost.findViewById(R.id.msg)).setText("Hi Bob, still there?");
		lost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("send failure", () -> ShadowToast.shownToastCount() > shown && NETWORK_ERROR.equals(ShadowToast.getTextOfLatestToast()));
		server.unavailable = false;
		// The first wait expects exactly 1, so the failed send above must have left the counter at
		// 0.
		for (int sent = 1; sent <= 5; sent++) {
			message.performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(((TextView) dialog.findViewById(R.id.recipient)).getText().toString().contains("Bob"));
			((EditText) dialog.findViewById(R.id.msg)).setText("Hi Bob, which bike? " + sent);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// n is a final copy of sent, so the lambda can capture it.
			int n = sent;
			waitFor("message counted", () -> ps.getSentChatMsgCount() == n);
		}
		waitFor("message arrived", () -> apiOk("GET", "/api/2/conversations", bob, null).toString().contains("Hi Bob, which bike? 5"));
		// five sent messages are a free user's limit: the next tap offers PRO instead
		message.performClick();
		follow(profile, BillingActivity.class);
	}

	/**
	 * The profile holder shows two tabs, the first "Physical profile", and its tabs and pager
	 * follow each other both ways. The forum holder also has two tabs, the second "Favourites",
	 * and selecting it moves R.id.mainpager to page 1.
	 */
	@Test
	public void tabHoldersShowTheirPagesAsTabs() throws Exception {
		String at = token("ann@example.test", "secret1"), bio = me(at).get("bio").getAsString();
		MainActivity main = signedIn(at);
		main.switchContent(DrawerFragment.ITEM_PROFILE, true, true);
		idle();
		ActionBar bar = main.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(2, bar.getTabCount());
		assertEquals("Physical profile", bar.getTabAt(0).getText());
		ViewPager pager = main.findViewById(193);
		waitFor("physical profile page", () -> screenText(main).contains("Goal weight"));
		// Choosing tab 1 moves the pager to page 1, and setting page 0 afterwards selects tab 0
		// again.
		bar.selectTab(bar.getTabAt(1));
		idle();
		assertEquals(1, pager.getCurrentItem());
		waitFor("community profile", () -> screenText(main).contains(bio));
		pager.setCurrentItem(0);
		idle();
		assertEquals(0, bar.getSelectedNavigationIndex());

		main.getSupportFragmentManager().beginTransaction().replace(R.id.root_fragment_stack, ForumHolderFragment.newInstance()).commit();
		idle();
		assertEquals(2, bar.getTabCount());
		assertEquals("Favourites", bar.getTabAt(1).getText());
		waitFor("groups", () -> screenText(main).contains("Recipes"));
		bar.selectTab(bar.getTabAt(1));
		idle();
		assertEquals(1, ((ViewPager) main.findViewById(R.id.mainpager)).getCurrentItem());
	}

	/**
	 * Switching the server back after each test keeps a test that fails mid-outage from breaking
	 * the next one.
	 */
	@After
	public void serverBack() {
		server.unavailable = false;
	}

	/* ---- helpers ---- */

	private static final String NETWORK_ERROR = "Network error. Please try again.";

	/** Signs in the way the login screens end: the token goes out on the bus, MyApplication stores the profile. */
	private static MainActivity signedIn(String at) throws Exception {
		MyApplication app = app();
		// An install made before 2016 (AnalyticsStorage "doi", ms), so the drawer shows the forum section.
		app.getSharedPreferences("analytics", Context.MODE_PRIVATE).edit().putLong("doi", 1420070400000L).commit();
		// The event carries MODE_SIGNIN, and waiting for a stored user id keeps MainActivity from
		// launching before the profile is in LocalStorage.
		BusProvider.getInstance().post(new AccessTokenSetEvent(at, AccessTokenSetEvent.MODE_SIGNIN));
		LocalStorage ls = LocalStorage.getInstance(app);
		waitFor("profile stored", () -> ls.getUserId() != null);
		return launch(MainActivity.class);
	}

	/** FORUMS from the drawer, then the group in this row (its name shown once the groups are in); waits for its threads. */
	private static ListAdapter openGroup(MainActivity main, String name, int row) throws Exception {
		tapDrawer(main, "FORUMS");
		waitFor("groups", () -> screenText(main).contains(name));
		// The row is passed both as position and as id.
		list(main).performItemClick(null, row, row);
		idle();
		// After idle, the root fragment is the group's thread list that replaced the groups list.
		ListAdapter rows = ((ListFragment) root(main)).getListAdapter();
		waitFor("threads", () -> rows.getCount() > 0);
		return rows;
	}

	/**
	 * This is the fragment currently in the root container; list() casts it to ListFragment, so it
	 * throws when the root holds another kind.
	 */
	private static Fragment root(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.root_fragment_stack);
	}

	private static ListView list(MainActivity main) {
		return ((ListFragment) root(main)).getListView();
	}

	/**
	 * A title with no typeface set counts as not bold.
	 */
	private static boolean bold(ListAdapter rows, int i) {
		Typeface t = ((TextView) rows.getView(i, null, null).findViewById(R.id.tv_title)).getTypeface();
		return t != null && t.isBold();
	}

	private static String text(ListAdapter rows, int i, int id) {
		return ((TextView) rows.getView(i, null, null).findViewById(id)).getText().toString();
	}

	/**
	 * Only page 0 of the favourites is fetched.
	 */
	private static String favorites(String at) throws Exception {
		return apiOk("GET", "/v3/forum/threads/favorite/0", at, null).toString();
	}

	private static JsonObject me(String at) throws Exception {
		return apiOk("GET", "/api/2/user/me", at, null).getAsJsonObject("data");
	}

	/**
	 * Adds up page sizes from page 0 up to the first empty page; for example, pages of 20, 2 and 0
	 * threads give 22 after three requests.
	 */
	private static int count(String at, String group) throws Exception {
		int n = 0;
		for (int p = 0; ; p++) {
			int k = apiOk("GET", "/v3/forum/threads/" + group + "/" + p, at, null).getAsJsonObject("response").getAsJsonArray("threads").size();
			if (k == 0) return n;
			n += k;
		}
	}

	/**
	 * Logs in through the API and returns data.access_token; the e-mail is URL-encoded for the
	 * form body.
	 */
	private static String token(String email, String password) throws Exception {
		return apiOk("POST", "/api/2/auth/login", null, "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password)
				.getAsJsonObject("data").get("access_token").getAsString();
	}

	/** A request of another device (or of the test's setup) straight to the server, which must answer 200. */
	private static JsonObject apiOk(String method, String path, String at, String form) throws Exception {
		JsonObject o = api(method, path, at, form);
		// The failure message includes the path and the meta block, so a non-200 answer shows what
		// the server returned.
		assertEquals(path + ": " + o.get("meta"), 200, o.getAsJsonObject("meta").get("code").getAsInt());
		return o;
	}
}
