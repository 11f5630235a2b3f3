/*
 * Provides the Mixpanel calls used elsewhere as no-ops: getInstance returns a new object on every
 * call, and none of the methods keep or send anything.
 */
package si.pelmetra.diet2go.util;

import android.content.Context;

import org.json.JSONObject;

/**
 * Mixpanel empty API
 *
 */
public class MixpanelAPI {

	public static MixpanelAPI getInstance(Context applicationContext,
			String mixpanelToken) {
		return new MixpanelAPI();
	}

	public void registerSuperProperties(JSONObject people) {
		// Do nothing
	}

	public void track(String string, JSONObject props) {
	}

	public void flush() {
	}

	public void registerSuperPropertiesOnce(JSONObject addData) {
	}

}
