/*
 * Static helpers for display-density, body-measurement and time conversions, plus the expansion of
 * bracketed "[a|b]" alternatives in text. Weight conversions round up to two decimals through
 * roundToDecimals, and the time helpers treat longs as milliseconds.
 */
package si.pelmetra.diet2go.util;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Converters {

	public static final long HOUR_IN_MILLIS = 1000 * 60 * 60;
	public static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;

	/**
	 * This method converts dp unit to equivalent device specific value in
	 * pixels.
	 *
	 * @param dip      A value in dp(Device independent pixels) unit. Which we need to
	 *                 convert into pixels
	 * @param context  Context to get resources and device specific display metrics
	 * @return An int value to represent px equivalent to dp depending on
	 *         device density, or 1 if context is null
	 */
	public static int dip2px(Context context, int dip) {
		int px = 1;
		if (context != null) {
			final float DENSITY = context.getResources().getDisplayMetrics().density;
			// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives
			// 4.5 + 0.5 = 5 px.
			px = (int) (dip * DENSITY + .5f);
		}
		return px;
	}

	// rounds up to c decimal places
	public static double roundToDecimals(double d, int c) {
		// Ceil rounds toward positive infinity: 1.234 with c = 2 becomes 123.4, then ceil gives
		// 124, so the result is 1.24. The scaled value must fit in an int.
		int temp = (int) Math.ceil(((d * Math.pow(10, c))));
		return temp / Math.pow(10, c);
	}

	public static float kg2lbs(float weight_in_kg) {
		return (float) roundToDecimals(weight_in_kg * 2.2046225f, 2);
	}

	public static float lbs2kg(float weight_in_lbs) {
		return (float) roundToDecimals(weight_in_lbs * 0.45359236f, 2);
	}

	public static int cm2feet(float height_in_cms) {
		// Whole feet of the height rounded to whole inches: 182 cm is about 71.65 in, so 72 in,
		// which is 6 feet.
		return Math.round(0.3937008f * height_in_cms) / 12;
	}

	public static int cm2inch(float height_in_cms) {
		// Inches left over after the whole feet of the same rounded total: 180 cm is about
		// 70.87 in, so 71 in, which leaves 11.
		return Math.round(0.3937008f * height_in_cms) % 12;
	}

	public static float feetAndInch2cm(int feet, int inches) {
		return inch2cm(feet * 12 + inches);
	}

	public static float inch2cm(float height_in_inches) {
		return 2.54f * height_in_inches;
	}

	public static long time2long(int hour, int minute) {
		// Milliseconds since midnight, computed in int arithmetic; 7:30 gives 27,000,000.
		return (1000 * (hour * 60 * 60 + minute * 60));
	}

	public static int long2day(long time) {
		return (int) (time / 24 / 60 / 60 / 1000);
	}

	public static int long2hour(long time) {
		return (int) ((time / HOUR_IN_MILLIS) % 24);
	}

	public static long date2long(int year, int month, int day) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		// Month is zero-based, as in Calendar; the time fields are then cleared so the result is
		// local midnight.
		cal.set(year, month, day);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static int long2minute(long time) {
		return (int) ((time / 60000) % 60);
	}

	public static String unitize(String content, boolean isMetric) {
		int idx;
		if (isMetric) {
			idx = 2;
		} else {
			idx = 1;
		}
		// Group 1 is the text before the pipe and group 2 the text after it. Metric picks group 2,
		// so "[1 cup|240 ml] milk" becomes "240 ml milk".
		Pattern p = Pattern.compile("\\[([^\\]\\|]+)\\|([^\\]]+)\\]");
		Matcher m = p.matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, m.group(idx));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static String clearQuantity(String content) {
		// Removes each bracketed pair entirely, so "[1 cup|240 ml] milk" becomes " milk".
		content = content.replaceAll("\\[([^\\]\\|]+)\\|([^\\]]+)\\]", "");
		return content;
	}

}
