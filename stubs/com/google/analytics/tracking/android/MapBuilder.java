/*
 * Stand-in for Google Analytics v3's MapBuilder (com.google.analytics.tracking.android), with only
 * the members the app calls: builds the parameter map of an e-commerce transaction or item hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder
{
	private final Map<String, String> map = new HashMap<String, String>();

	private MapBuilder set(String key, Object value)
	{
		map.put(key, String.valueOf(value));
		return this;
	}

	public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue,
	        Double tax, Double shipping, String currencyCode)
	{
		// The keys here are plain field names such as "hitType", unlike the real MapBuilder, whose
		// keys are "&"-prefixed, such as "&t".
		return new MapBuilder().set("hitType", "transaction").set("transactionId", transactionId)
		        .set("affiliation", affiliation).set("revenue", revenue).set("tax", tax)
		        .set("shipping", shipping).set("currencyCode", currencyCode);
	}

	public static MapBuilder createItem(String transactionId, String name, String sku, String category,
	        Double price, Long quantity, String currencyCode)
	{
		return new MapBuilder().set("hitType", "item").set("transactionId", transactionId)
		        .set("name", name).set("sku", sku).set("category", category).set("price", price)
		        .set("quantity", quantity).set("currencyCode", currencyCode);
	}

	public Map<String, String> build()
	{
		return new HashMap<String, String>(map);
	}
}
