package si.pelmetra.diet2go.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Builders of the outside intents the app starts: web pages, sharing and e-mail.
 */
public class IntentSupport {

	private static final String ULLA_URL = "https://ulla.example/";

	public static Intent newWebIntent(Context context, String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/**
	 * The Ulla product page; source tells which part of the app sent the user there.
	 */
	public static Intent newUllaIntent(Context context, String source) {
		String url = Uri.parse(ULLA_URL).buildUpon().appendQueryParameter("utm_source", "dietpoint")
				.appendQueryParameter("utm_medium", "android").appendQueryParameter("utm_campaign", source)
				.build().toString();
		return newWebIntent(context, url);
	}

	/**
	 * A chooser of the apps that can send plain text.
	 */
	public static Intent newShareIntent(Context context, String subject, String text, String chooserTitle) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return Intent.createChooser(intent, chooserTitle);
	}

	/**
	 * An e-mail draft; to may be null. The context is not used (callers may pass null).
	 */
	public static Intent newEmailIntent(Context context, String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to == null ? "" : to, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		return intent;
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return !context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
