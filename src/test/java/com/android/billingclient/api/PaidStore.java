package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tests alone set the Play stand-in to paid, and read the flow that it saw. */
public final class PaidStore {
	private PaidStore() {}

	public static void reset() {
		BillingClient.held.clear();
		BillingClient.paying = false;
		BillingClient.launched = null;
	}

	/** Each purchase flow from now on ends paid. */
	public static void pay() {
		BillingClient.paying = true;
	}

	public static Purchase hold(String productId, int state, String token, String account) throws Exception {
		Purchase purchase = new Purchase(new JSONObject().put("productIds", new JSONArray().put(productId))
				.put("purchaseState", state).put("purchaseToken", token)
				.put("obfuscatedAccountId", account).toString(), "");
		BillingClient.held.add(purchase);
		return purchase;
	}

	/** The last flow: account, product, offer token, and for a plan change old token, old product, mode. */
	public static List<Object> flow() {
		BillingFlowParams flow = BillingClient.launched;
		if (flow == null) return null;
		BillingFlowParams.ProductDetailsParams product = flow.productDetailsParams.get(0);
		List<Object> seen = new ArrayList<>(Arrays.asList(flow.obfuscatedAccountId,
				product.productDetails.getProductId(), product.offerToken));
		if (flow.subscriptionUpdate != null)
			seen.addAll(Arrays.asList(flow.subscriptionUpdate.oldPurchaseToken,
					product.replacement.oldProductId, product.replacement.replacementMode));
		return seen;
	}

	/** Purchases that change outside a flow, such as a pending one completed later. */
	public static void update(BillingClient client, Purchase purchase) {
		new Handler(Looper.getMainLooper()).post(() -> client.listener.onPurchasesUpdated(
				new BillingResult(BillingClient.BillingResponseCode.OK), Arrays.asList(purchase)));
	}

	/** A plan whose offers are a base plan id, billing period, recurrence mode and price in micros each. */
	public static ProductDetails plan(Object[]... offers) {
		List<ProductDetails.SubscriptionOfferDetails> details = new ArrayList<>();
		for (Object[] offer : offers)
			details.add(new ProductDetails.SubscriptionOfferDetails((String) offer[0], "token" + details.size(),
					new ProductDetails.PricingPhases(Arrays.asList(new ProductDetails.PricingPhase(
							(String) offer[1], (Integer) offer[2], (Long) offer[3], "R1")))));
		return new ProductDetails("britefen_starter_monthly", null, details);
	}
}
