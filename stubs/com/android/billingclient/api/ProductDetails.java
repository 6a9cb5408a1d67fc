// Stand-in for the Play billing library (the store is not on this machine): see BillingClient.
// Reads one product of the store's catalogue; its one-time offer carries the price.
package com.android.billingclient.api;

import org.json.JSONObject;

public class ProductDetails {
	private final SkuDetails details;

	ProductDetails(JSONObject json) {
		details = new SkuDetails(json);
	}

	public String getProductId() {
		return details.getSku();
	}

	public String getProductType() {
		return details.getType();
	}

	public String getTitle() {
		return details.getTitle();
	}

	public String getDescription() {
		return details.getDescription();
	}

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return new OneTimePurchaseOfferDetails();
	}

	public class OneTimePurchaseOfferDetails {
		public String getFormattedPrice() {
			return details.getPrice();
		}

		public String getPriceCurrencyCode() {
			return details.getPriceCurrencyCode();
		}

		public long getPriceAmountMicros() {
			return details.getPriceAmountMicros();
		}
	}
}
