package si.pelmetra.diet2go.screen.rateme;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts launches and days since the first launch in its own preferences. The rate dialog is due
 * when both thresholds are met and the user has not opted out; the counts then start over.
 */
public class RateMeDialogTimer {

	private static final String
		PREFS = "rateme",
		KEY_FIRST_LAUNCH = "first",
		KEY_LAUNCH_TIMES = "launches",
		KEY_OPT_OUT = "optout";

	private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void onStart(Context ctx) {
		SharedPreferences p = prefs(ctx);
		SharedPreferences.Editor editor = p.edit();
		if (!p.contains(KEY_FIRST_LAUNCH)) editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
		editor.putInt(KEY_LAUNCH_TIMES, p.getInt(KEY_LAUNCH_TIMES, 0) + 1);
		editor.commit();
	}

	public static boolean shouldShowRateDialog(Context ctx, int installDays, int launchTimes) {
		SharedPreferences p = prefs(ctx);
		if (p.getBoolean(KEY_OPT_OUT, false)) return false;
		long days = (System.currentTimeMillis() - p.getLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())) / DAY_IN_MILLIS;
		boolean show = days >= installDays && p.getInt(KEY_LAUNCH_TIMES, 0) >= launchTimes;
		if (show) {
			p.edit().putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).putInt(KEY_LAUNCH_TIMES, 0).commit();
		}
		return show;
	}

	public static void setOptOut(Context ctx, boolean optOut) {
		prefs(ctx).edit().putBoolean(KEY_OPT_OUT, optOut).commit();
	}
}
