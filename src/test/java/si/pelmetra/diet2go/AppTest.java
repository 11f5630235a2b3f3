package si.pelmetra.diet2go;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import server.ApiServer;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.diet.Diet;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.AutoresponderStorage;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.NotificationStorage;
import si.pelmetra.diet2go.storage.localstorage.PremiumStorage;
import si.pelmetra.diet2go.storage.localstorage.UllaStorage;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the API stand-in on a loopback port, and helpers to run screens as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	protected static ApiServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = ApiServer.start();
			System.setProperty("diet2go.api", server.url());
			System.setProperty("diet2go.metrics", server.url() + "/stats/1/track");
		}
	}

	/** The app keeps process-wide singletons and one bus; a new test starts as a new install. */
	@After
	public void resetProcess() throws Exception {
		for (Class<?> c : new Class<?>[] {LocalStorage.class, DietSubscriptionStorage.class, PremiumStorage.class,
				AnalyticsStorage.class, NotificationStorage.class, UllaStorage.class, AutoresponderStorage.class}) {
			Field f = c.getDeclaredField("singletonObject");
			f.setAccessible(true);
			f.set(null, null);
		}
		Field metrics = DPMetrics.class.getDeclaredField("instance");
		metrics.setAccessible(true);
		metrics.set(null, null);
		for (String name : new String[] {"handlersByType", "producersByType"}) {
			Field f = Bus.class.getDeclaredField(name);
			f.setAccessible(true);
			((Map<?, ?>) f.get(BusProvider.getInstance())).clear();
		}
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		T a = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return a;
	}

	/** Opens the screen that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
		if (!next.getComponent().getClassName().equals(expected.getName())) {
			fail("started " + next.getComponent().getClassName() + ", expected " + expected.getName());
		}
		return launch(expected, next);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (network replies arrive on AQuery's threads). */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
	}

	/** The texts that the screen shows, one per line. */
	protected static String screenText(Activity a) {
		return screenText(a.getWindow().getDecorView());
	}

	/** The texts that a part of the screen shows, one per line. */
	protected static String screenText(View part) {
		StringBuilder sb = new StringBuilder();
		collect(part, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Draws the screen into target/screens/NAME.png. */
	protected static File screenshot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File f = new File("target/screens/" + name + ".png");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	// ---- the user's taps ----

	protected static void click(Activity a, int id) {
		click(a.getWindow().getDecorView(), id);
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	protected static void tapRow(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static ListView drawerList(MainActivity main) {
		return ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("drawer")).getListView();
	}

	/** Taps the drawer row that shows exactly this caption. */
	protected static void tapDrawer(MainActivity main, String caption) {
		ListView list = drawerList(main);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView t = row.findViewById(R.id.caption);
			if (t != null && t.getText().toString().equals(caption)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		fail("no drawer row " + caption);
	}

	/** What the opened drawer and the screen behind show. */
	protected static String drawerText(MainActivity main) {
		main.getSlidingMenu().showMenu();
		idle();
		return screenText(main);
	}

	// ---- what the app started ----

	/** The next screen of the given type that the app started (from any context), skipping others; null if none. */
	protected static Intent nextStarted(Class<?> type) {
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
				return i;
			}
		}
		return null;
	}

	/** Waits until the app starts the given screen (from any context) and returns its intent. */
	protected static Intent started(Class<?> type) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(type.getSimpleName() + " started", () -> (found[0] = nextStarted(type)) != null);
		return found[0];
	}

	protected static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	// ---- stored state and the server ----

	protected static MyApplication app() {
		return MyApplication.getInstance();
	}

	/** Signed in with this token and a complete profile (birthday, gender, height, current weight, activity), as after the sign-up wizard. */
	protected static LocalStorage signedInWithProfile(String token) {
		LocalStorage ls = LocalStorage.getInstance(app());
		ls.setAccessToken(token);
		ls.setBirthDate(315532800000L);
		ls.setGender("female");
		ls.setHeight(170f);
		ls.setCurrentWeight(70f);
		ls.setActivityLevel(LocalStorage.activityLevel2Key.get(1));
		return ls;
	}

	/** The app starts again, as a new process would: MyApplication.onCreate with what is stored. */
	protected static void restartApp() {
		BusProvider.getInstance().unregister(app());
		app().onCreate();
	}

	/** Fetches a seed diet from the server and stores it as followed, starting tomorrow. */
	protected static void followDiet(String dietId) throws Exception {
		final Diet[] got = new Diet[1];
		new ApiClient(app()).getDietById(dietId, new AjaxCallback<Diet>() {
			@Override
			public void callback(String url, Diet obj, AjaxStatus status) {
				got[0] = obj;
			}
		});
		waitFor("diet " + dietId, () -> got[0] != null);
		DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(app());
		dss.setFirstDayUTC(System.currentTimeMillis() + 86400000L);
		dss.setDiet(got[0].getData());
	}

	/** A request to the stand-in server as another device would make it; token and form may be null. */
	protected static JsonObject api(String method, String path, String token, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		c.setRequestMethod(method);
		if (token != null) {
			c.setRequestProperty("Authorization", "Bearer " + token);
		}
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		try (InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8")) {
			return JsonParser.parseReader(in).getAsJsonObject();
		}
	}

	/** A new account on the API stand-in, with a random e-mail; returns its token. */
	protected static String registerAccount(String nickname) throws Exception {
		String email = UUID.randomUUID().toString().substring(0, 8) + "@example.test";
		return api("POST", "/api/2/auth/register?nickname=" + nickname + "&password=secret9&email=" + email, null, null)
				.getAsJsonObject("data").get("access_token").getAsString();
	}
}
