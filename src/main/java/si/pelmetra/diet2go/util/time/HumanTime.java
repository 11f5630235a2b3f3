/*
 * Turns a duration into a short phrase. time2short builds fixed English strings from seconds.
 * humanReadableString sorts milliseconds into coarse buckets and reads each phrase from string
 * resources through the given context. The two methods share no state.
 */
package si.pelmetra.diet2go.util.time;

import android.content.Context;
import android.content.res.Resources;

import si.pelmetra.diet2go.R;

public class HumanTime {
	
	public static final String time2short(long seconds) {
		// Thresholds use strict greater-than, so a value exactly on a boundary falls to the
		// smaller unit: 3600 gives "60 min" and 7200 gives "2 hrs". Negative input is clamped to
		// "0 sec".
		if (seconds > 2419200) return "1+ month";
		else if (seconds > 604800) return (seconds / 604800) + " weeks";
		else if (seconds > 86400) return (seconds / 86400) + " days";
		else if (seconds > 3600) return (seconds / 3600) + " hrs";
		else if (seconds > 60) return (seconds / 60) + " min";
		else return (Math.max(0, seconds)) + " sec";
	}
	
	public static final String humanReadableString(Context context, long millis) {
		
		String toReturn = "";
		Resources res;
		
		try {			
			// If getting resources throws, including on a null context, the empty string is
			// returned.
			res = context.getResources();
		} catch (Exception e) {
			return toReturn;
		}
		
		if(context == null) {
			toReturn = "";
		} else if (millis < 0) {
			// Negative durations share the under-a-minute phrase.
			toReturn = res.getString(R.string.human_time_few_seconds_ago);
		} else if ((millis/1000) < 60) {
			toReturn = res.getString(R.string.human_time_few_seconds_ago);
		} else {
			long minutes = ((millis/1000) / 60);
			
			if (minutes < 60) {
				if (minutes < 2) {
					toReturn = res.getString(R.string.human_time_a_minute_ago);
				} 

				else {
					if (minutes > 5) {
						// From 6 minutes up, minutes are floored to a multiple of 5, and above 30
						// to a multiple of 15. So 47 becomes 45, while 37 becomes 35 and then 30,
						// which selects the half-hour phrase.
						minutes = ((minutes / 5) * 5);
					}
					
					if (minutes > 30) {
						minutes = ((minutes / 15) * 15);
					}
					
					if (minutes == 30) {
						toReturn = res.getString(R.string.human_time_half_an_hour_ago);
					} else {
						toReturn = res.getString(R.string.human_time_x_minutes_ago, minutes);
					}					
				}
			} else if (minutes < (24 * 60)) {			
				long hours = minutes/60;
				
				if (hours < 2) {
					toReturn = res.getString(R.string.human_time_less_than_an_hour_ago);
				} else {
					toReturn = res.getString(R.string.human_time_x_hours_ago, hours);
				}
				
			} else {
				// Days start at 1 here because minutes is at least 1440. Days 7 to 13 give one
				// week and 14 to 30 a week count. Days 31 to 365 give a month count using 31-day
				// months, so 100 days gives 3. Days 366 to 729 give one year, and anything above
				// that gives the far-past phrase.
				long days = ((minutes/60)/24);

				if (days == 1) {
					toReturn = res.getString(R.string.human_time_yesterday);
				} else {
					if (days < 7) {
						toReturn = res.getString(R.string.human_time_x_days_ago, days);
					} else if (days < 31) {
						long weeks = days / 7;
						
						if (weeks < 2) {
							toReturn = res.getString(R.string.human_time_a_week_ago);
						} else {
							toReturn = res.getString(R.string.human_time_x_weeks_ago, weeks);
						}
					} else {
						if (days > 365) {
							long years = days / 365;
							
							if (years < 2) {
								toReturn = res.getString(R.string.human_time_a_year_ago);
							} else {
								toReturn = res.getString(R.string.human_time_far_far_in_the_past);
							}
						} else {
							long months = days / 31;
							
							if (months < 2) {
								toReturn = res.getString(R.string.human_time_a_month_ago);
							} else {
								toReturn = res.getString(R.string.human_time_x_months_ago, months);
							}
						}
					}
				}
			}
		}
		
		return toReturn;
	}
}
