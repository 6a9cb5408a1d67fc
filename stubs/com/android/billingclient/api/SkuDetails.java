// Stand-in for the Play billing library (the store is not on this machine): see BillingClient.
// Reads one product of the store's catalogue.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
	private final JSONObject json;

	SkuDetails(JSONObject json) {
		this.json = json;
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getType() {
		return json.optString("type");
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getDescription() {
		return json.optString("description");
	}

	public String getPrice() {
		return json.optString("price");
	}

	public long getPriceAmountMicros() {
		return json.optLong("price_amount_micros");
	}

	public String getPriceCurrencyCode() {
		return json.optString("price_currency_code");
	}
}
