// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store:
// only the members that PlayBilling calls. It plays a Play Store that holds the app's catalogue
// and takes no payment: each purchase flow ends with USER_CANCELED and no purchase is held.
// Callbacks arrive on the main thread, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BillingClient {
	/** The app's catalogue, as the Play Console holds it: product id, type and price in micros. */
	private static final Object[][] CATALOGUE = {
			{ "britefen_credits_100", ProductType.INAPP, 99_000_000L },
			{ "britefen_starter_monthly", ProductType.SUBS, 149_000_000L },
			{ "britefen_standard_monthly", ProductType.SUBS, 299_000_000L },
			{ "britefen_business_monthly", ProductType.SUBS, 599_000_000L } };

	/** The purchases that the store holds for this device's account: none, as none is paid. */
	static final List<Purchase> held = new ArrayList<>();
	/** Whether a flow ends paid. Only tests set it; here every flow ends unpaid. */
	static boolean paying;
	/** The flow last launched, as the store saw it. */
	static BillingFlowParams launched;

	private final Handler main = new Handler(Looper.getMainLooper());
	final PurchasesUpdatedListener listener;
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public void startConnection(BillingClientStateListener setup) {
		main.post(() -> {
			ready = true;
			setup.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void endConnection() {
		ready = false;
	}

	/** Answers the requested products of the requested type that the catalogue holds. */
	public void queryProductDetailsAsync(QueryProductDetailsParams params,
			ProductDetailsResponseListener response) {
		List<ProductDetails> details = new ArrayList<>();
		for (QueryProductDetailsParams.Product product : params.products)
			for (Object[] entry : CATALOGUE)
				if (entry[0].equals(product.productId) && entry[1].equals(product.productType))
					details.add(details(entry));
		main.post(() -> response.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
				new QueryProductDetailsResult(details)));
	}

	private static ProductDetails details(Object[] entry) {
		String productId = (String) entry[0];
		long micros = (Long) entry[2];
		String price = String.format(Locale.ROOT, "R%.2f", micros / 1e6);
		if (ProductType.INAPP.equals(entry[1]))
			return new ProductDetails(productId, Collections.singletonList(
					new ProductDetails.OneTimePurchaseOfferDetails(price, productId + ":offer")), null);
		return new ProductDetails(productId, null, Collections.singletonList(
				new ProductDetails.SubscriptionOfferDetails("monthly", productId + ":monthly",
						new ProductDetails.PricingPhases(Collections.singletonList(
								new ProductDetails.PricingPhase("P1M",
										ProductDetails.RecurrenceMode.INFINITE_RECURRING, micros,
										price))))));
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener response) {
		List<Purchase> purchases = new ArrayList<>();
		for (Purchase purchase : held)
			if (params.productType.equals(typeOf(purchase.getProducts().get(0))))
				purchases.add(purchase);
		main.post(() -> response.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK),
				purchases));
	}

	private static String typeOf(String productId) {
		for (Object[] entry : CATALOGUE)
			if (entry[0].equals(productId)) return (String) entry[1];
		return null;
	}

	/**
	 * Opens the flow. A product that the store already holds ends it with ITEM_ALREADY_OWNED; a
	 * paid flow holds the new purchase, in place of the plan it changes; an unpaid one is cancelled.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		launched = params;
		BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams replacement =
				params.productDetailsParams.get(0).replacement;
		// Play refuses a replacement mode that the library does not define.
		if (replacement != null && !Arrays.asList(1, 2, 3, 5, 6).contains(replacement.replacementMode))
			return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
		String productId = params.productDetailsParams.get(0).productDetails.getProductId();
		for (Purchase purchase : held)
			if (purchase.getProducts().contains(productId)) {
				finishFlow(BillingResponseCode.ITEM_ALREADY_OWNED, null);
				return new BillingResult(BillingResponseCode.OK);
			}
		if (!paying) {
			finishFlow(BillingResponseCode.USER_CANCELED, null);
			return new BillingResult(BillingResponseCode.OK);
		}
		try {
			if (params.subscriptionUpdate != null)
				held.removeIf(purchase -> purchase.getPurchaseToken()
						.equals(params.subscriptionUpdate.oldPurchaseToken));
			Purchase purchase = new Purchase(new JSONObject()
					.put("productIds", new JSONArray().put(productId))
					.put("purchaseState", Purchase.PurchaseState.PURCHASED)
					.put("purchaseToken", UUID.randomUUID().toString())
					.put("obfuscatedAccountId", params.obfuscatedAccountId).toString(), "");
			held.add(purchase);
			finishFlow(BillingResponseCode.OK, Collections.singletonList(purchase));
		} catch (Exception error) {
			finishFlow(BillingResponseCode.ERROR, null);
		}
		return new BillingResult(BillingResponseCode.OK);
	}

	private void finishFlow(int responseCode, List<Purchase> purchases) {
		main.post(() -> listener.onPurchasesUpdated(new BillingResult(responseCode), purchases));
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases(PendingPurchasesParams params) {
			return this;
		}

		public Builder enableAutoServiceReconnection() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public @interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
		int DEVELOPER_ERROR = 5;
		int ERROR = 6;
		int ITEM_ALREADY_OWNED = 7;
	}

	public @interface ProductType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}
}
