package si.pelmetra.diet2go.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it: {"productId": "...", "title": "...", ...}.
 */
public class SkuDetails {
	private final String itemType;
	private final String sku;
	private final String title;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		this.itemType = itemType;
		this.sku = o.getString("productId");
		this.title = o.optString("title");
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}
}
