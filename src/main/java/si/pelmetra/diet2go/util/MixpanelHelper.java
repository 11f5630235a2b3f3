/*
 * Hands out a MixpanelAPI built from the application context and the fixed token constant; each
 * call returns whatever MixpanelAPI.getInstance returns.
 */
package si.pelmetra.diet2go.util;

import android.content.Context;

/**
 * Helper used to create Mixpanel singleton
 */
public class MixpanelHelper {

	private static final String
			PROD_TOKEN = "YOUR_MIXPANEL_TOKEN";

	public static synchronized MixpanelAPI getInstance(Context context) {
        return MixpanelAPI.getInstance(context.getApplicationContext(), PROD_TOKEN);
	}

}
