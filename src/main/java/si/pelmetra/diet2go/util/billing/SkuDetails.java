/*
 * Parses a store product JSON string into its id and title.
 */
package si.pelmetra.diet2go.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it: {"productId": "...", "title": "...", ...}.
 */
public class SkuDetails {
	private final String sku;
	private final String title;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		// A missing productId makes the constructor throw JSONException, while a missing title
		// does not.
		this.sku = o.getString("productId");
		this.title = o.optString("title");
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}
}
