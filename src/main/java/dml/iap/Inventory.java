package dml.iap;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache of product details, sku details and purchases, each keyed by product id. It does no
 * locking itself; IAP synchronizes on the instance.
 */
public class Inventory {
	// Public
	// Get a ProductDetails whose sku matches the one found
	public ProductDetails getProductDetails(String sku) {
		return mProductMap.get(sku);
	}

	// Get a SkuDetails whose sku matches the one found
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	// Get the purchase whose sku matches the one found
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	// Returns whether we have an owned sku.
	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	// Returns whether we have a product details.
	public boolean hasProductDetails(String sku) {
		return mProductMap.containsKey(sku);
	}

	// Returns whether we have a sku details.
	public boolean hasSkuDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	// Erase a purchase (locally) from the inventory, by product id. This should
	// only be used locally to remove a purchase from the local cache.
	public void erasePurchase(String sku) {
		// Erasing an id that is not present does nothing.
		if (mPurchaseMap.containsKey(sku)) mPurchaseMap.remove(sku);
	}

	// Get owned skus
	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}


	Map<String, ProductDetails> mProductMap = new HashMap<>();
	Map<String, SkuDetails> mSkuMap = new HashMap<>();
	Map<String, Purchase> mPurchaseMap = new HashMap<>();


	// Get owned product ids of the given product type
	List<String> getAllOwnedProducts(String productType) {
		List<String> result = new ArrayList<>();
		for (Purchase p : mPurchaseMap.values()) {
			if (p.getProducts().isEmpty()) continue;
			ProductDetails productDetails = getProductDetails(p.getProducts().get(0));
			if (productDetails != null && productDetails.getProductType().equals(productType))
				result.add(productDetails.getProductId());
		}
		return result;
	}

	// Get owned skus
	List<String> getAllOwnedSkus(String skuType) {
		List<String> result = new ArrayList<>();
		for (Purchase p : mPurchaseMap.values()) {
			if (p.getSkus().isEmpty()) continue;
			SkuDetails skuDetails = getSkuDetails(p.getSkus().get(0));
			if (skuDetails != null && skuDetails.getType().equals(skuType))
				result.add(skuDetails.getSku());
		}
		return result;
	}

	// Get all purchases.
	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(mPurchaseMap.values());
	}

	// Execute this method when query finished.
	void addProductDetails(ProductDetails productDetails) {
		mProductMap.put(productDetails.getProductId(), productDetails);
	}

	// Execute this method when query finished.
	void addSkuDetails(SkuDetails skuDetails) {
		mSkuMap.put(skuDetails.getSku(), skuDetails);
	}

	// Add a purchase to inventory.
	public void addPurchase(Purchase p) {
		// Purchases with no products are ignored. A later purchase for the same first product id
		// replaces the earlier one.
		if (p.getProducts().isEmpty()) return;
		mPurchaseMap.put(p.getProducts().get(0), p);
	}
}
