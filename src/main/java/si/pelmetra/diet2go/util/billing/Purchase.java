package si.pelmetra.diet2go.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON ("productId", ...) and the store's signature of
 * that JSON.
 */
public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String sku;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.sku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
