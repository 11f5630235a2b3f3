/*
 * Opens the launcher activity signed out and then signed in, and checks which screen each case
 * leads to. For each case it prints the visible texts and writes a screenshot.
 */
package si.pelmetra.diet2go;

import org.junit.Test;

import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.auth2.Auth2SplashActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start: the launcher activity as a user opens it. Prints what the screen shows and writes a screenshot. */
public class StartTest extends AppTest {

	@Test
	public void loggedOutShowsWelcomeSplash() throws Exception {
		MainActivity main = launch(MainActivity.class);
		// When signed out, the main screen finishes at once and starts the splash, which follow
		// then opens.
		assertTrue(main.isFinishing());
		Auth2SplashActivity splash = follow(main, Auth2SplashActivity.class);
		show(splash, "start-logged-out");
		assertNotNull(splash.findViewById(R.id.viewpager));
	}

	@Test
	public void loggedInShowsDrawerAndDietCategories() throws Exception {
		signedInWithProfile("start-token");
		MainActivity main = launch(MainActivity.class);
		assertFalse(main.isFinishing());
		// The category list depends on a server reply that arrives on another thread, so the test
		// polls the screen text instead of checking once.
		waitFor("diet categories", () -> screenText(main).contains("DIET PLANS"));
		show(main, "start-logged-in");
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("drawer"));
	}

	private static void show(android.app.Activity a, String name) throws Exception {
		System.out.println("=== " + a.getClass().getSimpleName() + " shows:\n" + screenText(a)
				+ "=== screenshot: " + screenshot(a, name).getAbsolutePath());
	}
}
