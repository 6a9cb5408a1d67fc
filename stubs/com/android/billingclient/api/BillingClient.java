// Stand-in for the Play billing library's BillingClient and the Play Store behind it, which no
// machine here has. The store's in-app products come from the JSON array in the file that the
// system property billing.catalog names (none without it), each with productId, type, title,
// description, price, price_amount_micros and price_currency_code. It answers unpaid: the account
// owns nothing, and a billing flow takes no payment. Listeners are answered at once; the
// purchases query before startConnection or after endConnection answers SERVICE_DISCONNECTED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	/**
	 * The account's purchases, empty at the start. Only test code adds to it, to play a paid
	 * purchase.
	 */
	public static final List<Purchase> ownedPurchases = new ArrayList<>();

	private final PurchasesUpdatedListener listener;
	private boolean ready = false;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public boolean isReady() {
		return ready;
	}

	public BillingResult isFeatureSupported(String feature) {
		return result(BillingResponseCode.OK);
	}

	public void startConnection(BillingClientStateListener stateListener) {
		ready = true;
		stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
	}

	public void endConnection() {
		ready = false;
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
		int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
		responseListener.onQueryPurchasesResponse(result(code), ready ? new ArrayList<>(ownedPurchases) : new ArrayList<>());
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		List<SkuDetails> found = new ArrayList<>();
		JSONArray catalog = catalog();
		for (String sku : params.skus) {
			JSONObject product = findProduct(catalog, sku, params.type);
			if (product != null) found.add(new SkuDetails(product));
		}
		responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
		List<ProductDetails> found = new ArrayList<>();
		JSONArray catalog = catalog();
		for (QueryProductDetailsParams.Product asked : params.productList) {
			JSONObject product = findProduct(catalog, asked.productId, asked.productType);
			if (product != null) found.add(new ProductDetails(product));
		}
		responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
	}

	/** Takes no payment: the user cancels a product of the catalogue; any other is unavailable. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		boolean known = findProduct(catalog(), params.productId, ProductType.INAPP) != null;
		listener.onPurchasesUpdated(result(known ? BillingResponseCode.USER_CANCELED : BillingResponseCode.ITEM_UNAVAILABLE), null);
		return result(known ? BillingResponseCode.OK : BillingResponseCode.ITEM_UNAVAILABLE);
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		Purchase purchase = findOwned(params.purchaseToken);
		if (purchase != null) ownedPurchases.remove(purchase);
		responseListener.onConsumeResponse(ownedResult(purchase), params.purchaseToken);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
		Purchase purchase = findOwned(params.purchaseToken);
		if (purchase != null) purchase.acknowledged = true;
		responseListener.onAcknowledgePurchaseResponse(ownedResult(purchase));
	}

	private static Purchase findOwned(String purchaseToken) {
		for (Purchase purchase : ownedPurchases) {
			if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
		}
		return null;
	}

	private static BillingResult ownedResult(Purchase purchase) {
		return result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
	}

	/** The store's products, read once a call; empty without billing.catalog. */
	private static JSONArray catalog() {
		String catalog = System.getProperty("billing.catalog");
		if (catalog == null) return new JSONArray();
		try {
			return new JSONArray(new String(Files.readAllBytes(Paths.get(catalog)), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Unreadable billing catalog " + catalog, e);
		}
	}

	private static JSONObject findProduct(JSONArray products, String productId, String type) {
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.optJSONObject(i);
			if (product.optString("productId").equals(productId) && product.optString("type").equals(type)) return product;
		}
		return null;
	}

	private static BillingResult result(int responseCode) {
		return BillingResult.newBuilder().setResponseCode(responseCode).build();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases(PendingPurchasesParams params) {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public @interface BillingResponseCode {
		int SERVICE_TIMEOUT = -3;
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int SERVICE_UNAVAILABLE = 2;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_UNAVAILABLE = 4;
		int ERROR = 6;
		int ITEM_NOT_OWNED = 8;
	}

	public @interface FeatureType {
		String PRODUCT_DETAILS = "fff";
	}

	public @interface ProductType {
		String INAPP = "inapp";
	}
}
