/*
 * Copies a product's display fields from either the newer ProductDetails or the older SkuDetails
 * billing type into one plain object. The price amount is converted from micros to currency units
 * as a double.
 */
package dml.iap;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

public class SkuDetailsHolder {
	/**
	 * Divisor for micros: 1990000 micros / 1000000.0 gives 1.99.
	 */
	private final double MICROS = 1000000.0;
	private String productId;
	private String title;
	private String description;
	private String price;
	private String currencyCode;
	private double priceAmount;

	public SkuDetailsHolder(ProductDetails details) {
		productId = details.getProductId();
		title = details.getTitle();
		description = details.getDescription();
		// All three price fields come from the one-time purchase offer only.
		price = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
		currencyCode = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
		priceAmount = details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / MICROS;
	}

	/**
	 * This is the constructor IAP.getProductDetails uses, reading the price fields straight from
	 * SkuDetails.
	 */
	public SkuDetailsHolder(SkuDetails details) {
		productId = details.getSku();
		title = details.getTitle();
		description = details.getDescription();
		price = details.getPrice();
		currencyCode = details.getPriceCurrencyCode();
		priceAmount = details.getPriceAmountMicros() / MICROS;
	}

	public String getSku() {
		return productId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public double getPriceAmount() {
		return priceAmount;
	}

}
