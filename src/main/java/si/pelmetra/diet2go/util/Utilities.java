package si.pelmetra.diet2go.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Patterns;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Small static helpers: random numbers, ids, dates, device data.
 */
public class Utilities {

	public static final int ANDROID_API_LEVEL = Build.VERSION.SDK_INT;

	private static final String FACEBOOK_PAGE_URL = "https://www.facebook.com/exampleapp";

	private static final Random RANDOM = new Random();

	/**
	 * Random number from min to max, both included.
	 */
	public static int randInt(int min, int max) {
		return min + RANDOM.nextInt(max - min + 1);
	}

	/**
	 * Same as randInt: (0, size - 1) gives a valid list index.
	 */
	public static int random(int min, int max) {
		return randInt(min, max);
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * ISO 639 code of the phone's language, e.g. "en".
	 */
	public static String getPhoneLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Local midnight at the start of tomorrow.
	 */
	public static long getTomorrowInMillis() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * E-mail addresses of the accounts on the device (needs GET_ACCOUNTS).
	 */
	public static Set<String> getEmails(Context context) {
		Set<String> emails = new LinkedHashSet<String>();
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				emails.add(account.name);
			}
		}
		return emails;
	}

	/**
	 * Opens the app's Facebook page (in the Facebook app or a browser, as the system chooses).
	 */
	public static Intent getOpenFacebookIntent(Context context) {
		return IntentSupport.newWebIntent(context, FACEBOOK_PAGE_URL);
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}
}
