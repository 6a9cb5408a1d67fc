/*
 * Wraps a Play Billing client for one-time in-app products. It connects to the billing service,
 * loads owned purchases and product details into an Inventory, launches purchase flows, and
 * consumes or acknowledges purchases, reporting each outcome through the listener interfaces at
 * the bottom. As the client's PurchasesUpdatedListener, it receives finished purchases and
 * forwards each one with a result from the signature check against the public key given to the
 * constructor. Queries have two parallel paths, ProductDetails and the older SkuDetails. Callers
 * connect first through connectBillingService; the query and purchase methods call the client
 * without checking readiness.
 */
package dml.iap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsParams.Product;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BillingClientHandler implements PurchasesUpdatedListener {
	
	private final String TAG = "dml-billing-client";
	private final String QUERY_PURCHASE_STATE = "queryPurchases";
	private final String QUERY_SKUDETAIL_STATE = "querySkuDetails";
	/**
	 * One shared OK result, handed out where no service call produces one: already connected,
	 * already acknowledged, or signature verified.
	 */
	private final BillingResult OK_RESULT = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
	
	/**
	 * Response code given to the results that handlePurchase reports when a purchase's signature
	 * check fails.
	 */
	private final int VERIFICATION_PURCHASED_FAILED = -2001;
	
	private boolean mDebugLog = false;
	private boolean mDispose = false;
	/**
	 * True from startConnection until onBillingSetupFinished, so a second connect request in that
	 * window only logs a warning.
	 */
	private boolean mConnecting = false;
	
	private Context mContext;
	private String mSignatureBase64 = null;
	private BillingClient mBillingClient;
	private OnPurchaseFinishedListener mPurchaseListener = null;
	
	public BillingClientHandler(Context context, String base64PublicKey, OnPurchaseFinishedListener purchListener) {
		mContext = context;
		mSignatureBase64 = base64PublicKey;
		mPurchaseListener = purchListener;
		// Registers this object to receive purchase updates, with pending purchases enabled for
		// one-time products.
		mBillingClient = BillingClient.newBuilder(context).setListener(this)
			.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
	}
	
	public boolean isBillingServiceReady() {
		return mBillingClient.isReady();
	}
	
	/**
	 * True only when the feature check returns OK; any other response code gives false.
	 */
	public boolean isProductDetailSupport() {
		return mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingResponseCode.OK;
	}
	
	public void enableDebugLog(boolean flag) {
		mDebugLog = flag;
	}
	
	public void dispose() {
		// The guard makes repeated calls end the connection only once.
		if (mDispose) return;
		mDispose = true;
		mBillingClient.endConnection();
	}
	
	public void connectBillingService(OnBillingClientSetupListener listener) {
		// When the client is already connected, the listener is called at once, synchronously,
		// with OK_RESULT, and no new connection starts.
		if (isBillingServiceReady()) {
			if (listener != null)
				listener.onBillingClientSetupListener(OK_RESULT);
			return;
		}
		if (mConnecting) {
			logWarn("Client is already in the process of connecting to billing service.");
			return;
		}
		mConnecting = true;
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				mConnecting = false;
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
					logDebug("Billing service is connected.");
				}
				if (listener != null) {
					listener.onBillingClientSetupListener(billingResult);
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				logDebug("Billing service is disconnected.");
				// Reconnects with the same listener, so that listener is called again each time a
				// reconnection attempt finishes.
				connectBillingService(listener);
			}
		});
	}
	
	/**
	 * Runs in two stages. First it queries owned in-app purchases and drops any whose signature
	 * fails, then it fetches details for owned plus requested products. If the first stage fails,
	 * the listener gets tag queryPurchases and an empty inventory; otherwise queryProductDetails
	 * reports with tag querySkuDetails.
	 */
	public void queryPurchasesAndProductDetails(List<String> productIdList, OnQueryInventoryFinishedListener queryListener) {
		final Inventory inventory = new Inventory();
		QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
		mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
					for (Purchase purchase : purchases) {
						if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
							continue;
						}
						inventory.addPurchase(purchase);
					}
					queryProductDetails(inventory, BillingClient.ProductType.INAPP, productIdList, queryListener);
				} else {
					queryListener.onQueryInventoryFinished(QUERY_PURCHASE_STATE, billingResult, inventory);
				}
			}
		});
	}
	
	/**
	 * Same two stages as queryPurchasesAndProductDetails, but the second stage uses the SkuDetails
	 * query.
	 */
	public void queryPurchasesAndSkuDetails(List<String> skuList, OnQueryInventoryFinishedListener queryListener) {
		final Inventory inventory = new Inventory();
		QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
		mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
					for (Purchase purchase : purchases) {
						if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
							continue;
						}
						inventory.addPurchase(purchase);
					}
					querySkuDetails(inventory, BillingClient.ProductType.INAPP, skuList, queryListener);
				} else {
					queryListener.onQueryInventoryFinished(QUERY_PURCHASE_STATE, billingResult, inventory);
				}
			}
		});
	}
	
	private void queryProductDetails(final Inventory inv, String type, List<String> productIdList, final OnQueryInventoryFinishedListener queryListener) {
		List<Product> productList = new ArrayList<>();
		// Owned products come first, then requested ones not already owned. Repeats inside
		// productIdList itself are kept: owned [a] and requested [a, b, b] give [a, b, b].
		for (String productId : inv.getAllOwnedProducts(type)) {
			productList.add(Product.newBuilder().setProductId(productId).setProductType(type).build());
		}
		if (productIdList != null) {
			for (String productId : productIdList) {
				if (!inv.getAllOwnedProducts(type).contains(productId)) {
					productList.add(Product.newBuilder().setProductId(productId).setProductType(type).build());
				}
			}
		}
		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
		mBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
					for (ProductDetails productDetails : productDetailsList) {
						inv.addProductDetails(productDetails);
					}
				}
				// On an error the listener still gets the inventory, holding purchases but no
				// details, together with the failing result.
				if (queryListener != null) {
					queryListener.onQueryInventoryFinished(QUERY_SKUDETAIL_STATE, billingResult, inv);
				}
			}
		});
	}
	
	private void querySkuDetails(final Inventory inv, String type, List<String> skuList, final OnQueryInventoryFinishedListener queryListener) {
		List<String> productList = new ArrayList<String>();
		// Each requested sku is checked against the growing list, so repeats in skuList are
		// dropped too: owned [a] and skuList [b, a, b] give [a, b].
		productList.addAll(inv.getAllOwnedSkus(type));
		if (skuList != null) {
			for (String sku : skuList) {
				if (!productList.contains(sku)) {
					productList.add(sku);
				}
			}
		}
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(type).setSkusList(productList).build();
		mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				if (billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null) {
					if (inv != null) {
						for (SkuDetails skuDetails : skuDetailsList) {
							inv.addSkuDetails(skuDetails);
						}
					}
				}
				if (queryListener != null) {
					queryListener.onQueryInventoryFinished(QUERY_SKUDETAIL_STATE, billingResult, inv);
				}
			}
		});
	}
	
	/**
	 * The purchase outcome arrives later through onPurchasesUpdated. accountID must not be null,
	 * and an empty one is left off the flow parameters.
	 */
	public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails, String accountID) {
		BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
		if (!accountID.isEmpty()) {
			builder.setObfuscatedAccountId(accountID);
		}
		BillingFlowParams params = builder.build();
		mBillingClient.launchBillingFlow(activity, params);
	}	

	/**
	 * Same as the SkuDetails overload, but wraps a single ProductDetails into the parameter list.
	 */
	public void launchPurchaseFlow(Activity activity, ProductDetails productDetails, String accountID) {
		List<ProductDetailsParams> paramsList = new ArrayList<>();
		paramsList.add(ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
		BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList);
		if (!accountID.isEmpty()) {
			builder.setObfuscatedAccountId(accountID);
		}
		BillingFlowParams params = builder.build();
		mBillingClient.launchBillingFlow(activity, params);
	}
	
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// On OK with a list, each purchase gets its own listener call through handlePurchase and
		// the method returns. Every other case gives one call with a null purchase. A cancel is
		// logged at debug level and anything else as an error. This includes OK with a null list,
		// which reaches the listener as an OK result with no purchase.
		if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
			return;
		}
		else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED)
			logDebug("Purchase canceled - Response: " + billingResult.getDebugMessage());
		else {
			logError("Purchase failed - Response: " + billingResult.getDebugMessage());
		}
		if (mPurchaseListener != null)
			mPurchaseListener.onIabPurchaseFinished(billingResult, null);
	}
	
	private void handlePurchase(Purchase purchase) {
		// A failed signature check still passes the purchase along, paired with a result carrying
		// VERIFICATION_PURCHASED_FAILED.
		BillingResult result = verifyPurchase(purchase);
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
	}
	
	public void consume(final Purchase purchase, final OnConsumeFinishedListener consumeListener) {
		ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				// The listener receives the original Purchase rather than the returned token, and
				// is called whatever the result code.
				if (consumeListener != null) {
					consumeListener.onConsumeFinished(billingResult, purchase);
				}
			}
		});
	}
	
	public void acknowledgePurchase(final Purchase purchase, final OnAcknowledgeFinishedListener acknowledgeListener) {
		// An already acknowledged purchase gets OK_RESULT synchronously, without a service call.
		if (purchase.isAcknowledged()) {
			if (acknowledgeListener != null) {
				acknowledgeListener.onAcknowledgeFinished(OK_RESULT, purchase);
			}
			return;
		}
		AcknowledgePurchaseParams params= AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken()).build();
		mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
				if (acknowledgeListener != null) {
					acknowledgeListener.onAcknowledgeFinished(billingResult, purchase);
				}
			}
		});
	}
	
	private boolean verifyValidSignature(String signedData, String signature) {
		try {
			// Checks the signed JSON against its signature using the key passed to the
			// constructor; an IOException counts as invalid.
			return Security.verifyPurchase(mSignatureBase64, signedData, signature);
		} catch (IOException e) {
			return false;
		}
	}
	
	private BillingResult verifyPurchase(Purchase purchase) {
		String signedData = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		if (!verifyValidSignature(signedData, signature)) {
			return createBillingResult(VERIFICATION_PURCHASED_FAILED, "Verify purchase signature failed");
		}
		return OK_RESULT;
	}
	
	private BillingResult createBillingResult(int responseCode, String debugMessage) {
		return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
	}
	
	/**
	 * Debug messages appear only after enableDebugLog(true), while warnings and errors are always
	 * logged.
	 */
	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
	
	private void logError(String msg) {
		Log.e(TAG, "In-app billing error: " + msg);
	}
	
	private void logWarn(String msg) {
		Log.w(TAG, "In-app billing warning: " + msg);
	}
	
	public interface OnBillingClientSetupListener {
		public void onBillingClientSetupListener(BillingResult result);
	}
	
	public interface OnPurchaseFinishedListener {
		public void onIabPurchaseFinished(BillingResult result, Purchase info);
	}
	
	/**
	 * The tag names the stage that ended the query: queryPurchases when purchases failed to load,
	 * and querySkuDetails after the details stage on either path.
	 */
	public interface OnQueryInventoryFinishedListener {
		public void onQueryInventoryFinished(String tag, BillingResult result, Inventory inv);
	}
	
	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(BillingResult result, Purchase purchase);
	}
	
	public interface OnAcknowledgeFinishedListener {
		public void onAcknowledgeFinished(BillingResult result, Purchase purchase);
	}
}
