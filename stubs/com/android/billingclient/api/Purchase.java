// Stand-in for the Play billing library (the store is not on this machine): see BillingClient.
// A purchase as the store signs it: everything is read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final JSONObject json;
	boolean acknowledged;

	public Purchase(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		json = new JSONObject(originalJson);
		acknowledged = json.optBoolean("acknowledged");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public List<String> getProducts() {
		return getSkus();
	}

	public ArrayList<String> getSkus() {
		ArrayList<String> skus = new ArrayList<>();
		if (json.has("productId")) skus.add(json.optString("productId"));
		return skus;
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	public String getOrderId() {
		return json.optString("orderId");
	}

	/** The JSON's purchaseState 4 is a pending purchase; anything else is purchased. */
	public int getPurchaseState() {
		return json.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}

	public @interface PurchaseState {
		int PURCHASED = 1;
		int PENDING = 2;
	}
}
