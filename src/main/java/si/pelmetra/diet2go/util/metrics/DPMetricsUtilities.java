/*
 * Builds the user's profile super properties from LocalStorage and registers them with both
 * DPMetrics and MixpanelHelper. The two registrations sit in separate try blocks, so a failure in
 * the first still lets the second run. Profile fields are added only when the profile is complete.
 */
package si.pelmetra.diet2go.util.metrics;

import android.content.Context;

import org.json.JSONObject;

import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.MixpanelHelper;

public class DPMetricsUtilities {

	public static void setSuperProperties(Context context) {
		LocalStorage ls = LocalStorage.getInstance(context);
		
		try {
		    // Both weights pass through roundToDecimals with 2, and diff_weight below is taken
		    // from these results rather than from the raw weights.
		    double weight = Converters.roundToDecimals(ls.getCurrentWeight(), 2);
		    double goal_weight = Converters.roundToDecimals(ls.getGoalWeight(), 2);
		    
			JSONObject props = new JSONObject();
			props.put("user_type", ls.getIsPremium() ? "pro" : "free");
			// Divided by 1000 like the goal date below, the same scaling track applies to its own
			// time value.
			props.put("doi", AnalyticsStorage.getInstance(context).getDateOfInstall() / 1000L);
			if (ls.isProfileComplete()) {
				props.put("gender", ls.getIsFemale() ? "female" : "male");
				props.put("age", ls.getAge());
				props.put("weight", weight);
				props.put("height", Converters.roundToDecimals(ls.getHeight(), 2));
				props.put("goal_weight", goal_weight);
				props.put("diff_weight", Converters.roundToDecimals((weight - goal_weight), 2));
				// The index is shifted by one, so index 0 is sent as 1.
				props.put("activity", ls.getActivityIdx() + 1);
				props.put("bmi", Converters.roundToDecimals(ls.getBmi(), 2));
			}
			if (ls.hasGoalDate()) {
				props.put("goal_deadline_date", ls.getGoalDate() / 1000L);
			}
			
			DPMetrics.getInstance(context).registerSuperProperties(props);
		} catch (Exception e) {}
		
		//set mixpanel props
		try {
			JSONObject props = new JSONObject();
			props.put("User Type", ls.getIsPremium() ? "pro" : "free");
			// This second set uses different key names and the raw, unrounded values.
			props.put("Ver", 12);
			if (ls.isProfileComplete()) {
				props.put("Gender", ls.getIsFemale() ? "female" : "male");
				props.put("Age", ls.getAge());
				props.put("Weight", ls.getCurrentWeight());
				props.put("Goal Weight", ls.getGoalWeight());
				props.put("BMI", ls.getBmi());
			}
			
			MixpanelHelper.getInstance(context).registerSuperProperties(props);
		} catch (Exception e) {}
	}
	
}
