// Stand-in for the Play billing library (the store is not on this machine): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

/**
 * Only one product id is kept; the library keeps the whole list.
 */
public class BillingFlowParams {
	/** The one product of the flow. */
	String productId;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final BillingFlowParams params = new BillingFlowParams();

		public Builder setSkuDetails(SkuDetails skuDetails) {
			params.productId = skuDetails.getSku();
			return this;
		}

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
			params.productId = list.get(0).productDetails.getProductId();
			return this;
		}

		/**
		 * Ignored here; the library keeps the account id.
		 */
		public Builder setObfuscatedAccountId(String accountId) {
			return this;
		}

		public BillingFlowParams build() {
			return params;
		}
	}

	public static class ProductDetailsParams {
		ProductDetails productDetails;

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {
			private final ProductDetailsParams params = new ProductDetailsParams();

			public Builder setProductDetails(ProductDetails productDetails) {
				params.productDetails = productDetails;
				return this;
			}

			public ProductDetailsParams build() {
				return params;
			}
		}
	}
}
