/*
 * Serves Google Play Billing requests that arrive as JSON messages from a web page, and answers
 * each one on its reply proxy. `handle` validates a message, then runs it at once or queues it
 * until one shared connection attempt finishes. The queued action goes to `restore`,
 * `subscription` or `catalog`, and their async queries end in `success` or `fail`. Those send a
 * "playReply" keyed by the request id on the UI thread. `launch` stores the reply, request and
 * account of the single checkout in progress, and `purchasesUpdated` takes them back when Play
 * reports the outcome.
 */
package za.co.britefen.mobile;

import android.app.Activity;

import androidx.webkit.JavaScriptReplyProxy;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlayBilling {
	static final String PRODUCT = "britefen_credits_100";
	static final List<String> PLANS = Arrays.asList(
			"britefen_starter_monthly",
			"britefen_standard_monthly",
			"britefen_business_monthly");

	private final Activity activity;
	private final BillingClient client;
	private final Runnable purchasesChanged;
	/**
	 * Actions waiting for the connection to come up; the queue is capped at eight in `handle`.
	 */
	private final ArrayList<Consumer<Boolean>> waiting = new ArrayList<>();
	/**
	 * Non-null while a checkout started by `launch` awaits its result; this blocks a second
	 * checkout.
	 */
	private JavaScriptReplyProxy purchaseReply;
	private String purchaseRequest;
	private String purchaseAccount;
	/**
	 * Set while a connection attempt is in flight so later requests only queue instead of starting
	 * another.
	 */
	private boolean connecting;

	PlayBilling(Activity activity, Runnable purchasesChanged) {
		this.activity = activity;
		this.purchasesChanged = purchasesChanged;
		// Purchase results go to `purchasesUpdated`, and pending purchases are enabled for
		// one-time products.
		client = BillingClient.newBuilder(activity)
				.setListener(this::purchasesUpdated)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder()
						.enableOneTimeProducts().build())
				.enableAutoServiceReconnection()
				.build();
	}

	/**
	 * Dropping the pending reply and queued actions means those requests get no answer after
	 * close.
	 */
	void close() {
		client.endConnection();
		purchaseReply = null;
		waiting.clear();
	}
	void handle(JSONObject message, JavaScriptReplyProxy reply) throws Exception {
		// `getString` throws when id, accountId or type is absent, and the exception reaches the
		// caller without any reply. `optString` gives "" for missing old-plan fields, which means
		// a new purchase.
		String requestId = message.getString("id");
		String accountId = message.getString("accountId");
		String type = message.getString("type");
		String productId = message.optString("productId", PRODUCT);
		String oldPurchaseToken = message.optString("oldPurchaseToken");
		String oldProductId = message.optString("oldProductId");

		// The request id must be "play-" plus 1 to 12 digits, and the account id 64 lowercase hex
		// characters. A non-empty old token marks a plan change, which needs both products to be
		// different plans.
		if (!requestId.matches("play-[0-9]{1,12}")
				|| !accountId.matches("[0-9a-f]{64}")
				|| !(PRODUCT.equals(productId) || PLANS.contains(productId))
				|| oldPurchaseToken.length() > 4096
				|| !oldPurchaseToken.isEmpty() && (
						!PLANS.contains(oldProductId)
						|| !PLANS.contains(productId)
						|| oldProductId.equals(productId)))
			throw new IllegalArgumentException();

		// Any type other than restore or a plan purchase lists the catalogue. A "playPurchase" of
		// the credit pack reaches `catalog` with launch set.
		Runnable action = () -> {
			if ("playRestore".equals(type)) restore(reply, requestId, accountId);
			else if ("playPurchase".equals(type) && PLANS.contains(productId)) {
				subscription(reply, requestId, accountId, productId,
						oldPurchaseToken, oldProductId);
			} else catalog(reply, requestId, accountId, "playPurchase".equals(type));
		};

		if (client.isReady()) {
			action.run();
			return;
		}
		if (waiting.size() >= 8) {
			fail(reply, requestId, "Google Play is busy. Please retry.");
			return;
		}

		// Each queued action replies on its own request, so a failed connection fails every queued
		// request.
		waiting.add(connected -> {
			if (connected) action.run();
			else fail(reply, requestId,
					"Google Play is unavailable. Sign into Play Store and retry.");
		});
		if (connecting) return;

		connecting = true;
		client.startConnection(new BillingClientStateListener() {
			@Override public void onBillingSetupFinished(BillingResult result) {
				connecting = false;
				// The list is copied and cleared before the callbacks run, so actions queued
				// during the loop wait for the next connection. Only an OK setup result counts as
				// connected.
				ArrayList<Consumer<Boolean>> ready = new ArrayList<>(waiting);
				waiting.clear();
				for (Consumer<Boolean> consumer : ready)
					consumer.accept(result.getResponseCode() ==
							BillingClient.BillingResponseCode.OK);
			}
			@Override public void onBillingServiceDisconnected() {
				// Only the in-flight flag is cleared; already queued actions stay until a later
				// setup finishes.
				connecting = false;
			}
		});
	}
	private void catalog(JavaScriptReplyProxy reply, String requestId,
			String accountId, boolean launch) {
		QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
				.setProductId(PRODUCT).setProductType(BillingClient.ProductType.INAPP)
				.build();

		client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
				.setProductList(Collections.singletonList(product)).build(),
				(result, details) -> {
					List<ProductDetails> list = details.getProductDetailsList();
					// The credit pack must come back as the only product, with exactly one plain
					// offer and no rental or preorder terms.
					ProductDetails productDetails = list.size() == 1
							&& PRODUCT.equals(list.get(0).getProductId())
							? list.get(0) : null;
					List<ProductDetails.OneTimePurchaseOfferDetails> offers = productDetails == null
							? null : productDetails.getOneTimePurchaseOfferDetailsList();

					if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
							|| productDetails == null) {
						fail(reply, requestId, "This credit pack is not available from Google Play yet.");
						return;
					}
					if (offers == null || offers.size() != 1
							|| offers.get(0).getRentalDetails() != null
							|| offers.get(0).getPreorderDetails() != null) {
						fail(reply, requestId, "This credit pack needs a catalogue update. Please retry later.");
						return;
					}
					// A catalogue request passes the pack price on so the plan prices are added to
					// the same reply.
					if (!launch) {
						try {
							subscriptionCatalog(reply, requestId, new JSONObject()
									.put("price", offers.get(0).getFormattedPrice())
									.put("productId", PRODUCT));
						} catch (Exception ignored) {
							fail(reply, requestId, "The credit pack could not be loaded.");
						}
						return;
					}
					// Empty old token and product mean no subscription replacement.
					launch(reply, requestId, accountId, productDetails,
							offers.get(0).getOfferToken(), "", "");
				});
	}
	/**
	 * Picks the first base plan "monthly" that is not a promotional offer and has no instalments.
	 * It must also have exactly one phase that bills every month without end at a positive price;
	 * otherwise it returns null.
	 */
	private ProductDetails.SubscriptionOfferDetails monthlyOffer(ProductDetails product) {
		if (product.getSubscriptionOfferDetails() == null) return null;

		for (ProductDetails.SubscriptionOfferDetails offer
				: product.getSubscriptionOfferDetails()) {
			List<ProductDetails.PricingPhase> phases =
					offer.getPricingPhases().getPricingPhaseList();

			if ("monthly".equals(offer.getBasePlanId())
					&& offer.getOfferId() == null
					&& offer.getInstallmentPlanDetails() == null
					&& phases.size() == 1
					&& "P1M".equals(phases.get(0).getBillingPeriod())
					&& phases.get(0).getRecurrenceMode()
					== ProductDetails.RecurrenceMode.INFINITE_RECURRING
					&& phases.get(0).getPriceAmountMicros() > 0)
				return offer;
		}

		return null;
	}
	private void subscriptionCatalog(JavaScriptReplyProxy reply, String requestId,
			JSONObject base) {
		ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();

		for (String productId : PLANS)
			products.add(QueryProductDetailsParams.Product.newBuilder()
					.setProductId(productId)
					.setProductType(BillingClient.ProductType.SUBS).build());

		// A failed plan query still succeeds, with an empty "subscriptions" array. The reply then
		// looks like {"price":…, "productId":"britefen_credits_100",
		// "subscriptions":[{"productId":…, "price":…}], "subscriptionsSupported":true}.
		client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
				.setProductList(products).build(), (result, details) -> {
					try {
						JSONArray plans = new JSONArray();

						if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							for (ProductDetails product : details.getProductDetailsList()) {
								ProductDetails.SubscriptionOfferDetails offer =
										monthlyOffer(product);
								// Unknown products and plans without a valid monthly offer are
								// left out rather than failing the reply.
								if (!PLANS.contains(product.getProductId()) || offer == null)
									continue;
								plans.put(new JSONObject()
										.put("productId", product.getProductId())
										.put("price", offer.getPricingPhases()
												.getPricingPhaseList().get(0)
												.getFormattedPrice()));
							}
						}

						success(reply, requestId, base.put("subscriptions", plans)
								.put("subscriptionsSupported", true));
					} catch (Exception ignored) {
						fail(reply, requestId, "Google Play plans could not be loaded.");
					}
				});
	}
	private void subscription(JavaScriptReplyProxy reply, String requestId,
			String accountId, String productId, String oldPurchaseToken,
			String oldProductId) {
		QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
				.setProductId(productId)
				.setProductType(BillingClient.ProductType.SUBS).build();

		client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
				.setProductList(Collections.singletonList(product)).build(),
				(result, details) -> {
					for (ProductDetails productDetails : details.getProductDetailsList()) {
						// A non-OK result or a mismatched product gives no offer, so the loop
						// falls through to the failure reply.
						ProductDetails.SubscriptionOfferDetails offer = productId
								.equals(productDetails.getProductId()) && result.getResponseCode()
								== BillingClient.BillingResponseCode.OK
								? monthlyOffer(productDetails) : null;
						if (offer != null) {
							launch(reply, requestId, accountId, productDetails,
									offer.getOfferToken(), oldPurchaseToken, oldProductId);
							return;
						}
					}

					fail(reply, requestId, "This monthly plan is not available from Google Play yet.");
				});
	}
	private void launch(JavaScriptReplyProxy reply, String requestId, String accountId,
			ProductDetails product, String offerToken, String oldPurchaseToken,
			String oldProductId) {
		// The single-checkout guard and the stored request state are read and written on the UI
		// thread.
		activity.runOnUiThread(() -> {
			if (purchaseReply != null) {
				fail(reply, requestId, "Finish the current Google Play purchase first.");
				return;
			}
			if (activity.isFinishing() || activity.isDestroyed()) return;

			purchaseReply = reply;
			purchaseRequest = requestId;
			purchaseAccount = accountId;

			BillingFlowParams.ProductDetailsParams.Builder productParams =
					BillingFlowParams.ProductDetailsParams.newBuilder()
							.setProductDetails(product).setOfferToken(offerToken);
			// The account id is attached to the purchase so `canVerifyPurchase` can match it on
			// later restores.
			BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
					.setObfuscatedAccountId(accountId);

			if (!oldPurchaseToken.isEmpty()) {
				// Upgrades to a higher plan use replacement mode 2 (CHARGE_PRORATED_PRICE), other
				// changes mode 5 (CHARGE_FULL_PRICE)
				int mode = PLANS.indexOf(product.getProductId())
						> PLANS.indexOf(oldProductId) ? 2 : 5;

				productParams.setSubscriptionProductReplacementParams(
						BillingFlowParams.ProductDetailsParams
								.SubscriptionProductReplacementParams.newBuilder()
								.setOldProductId(oldProductId)
								.setReplacementMode(mode).build());
				params.setSubscriptionUpdateParams(BillingFlowParams
						.SubscriptionUpdateParams.newBuilder()
						.setOldPurchaseToken(oldPurchaseToken).build());
			}

			BillingResult launched = client.launchBillingFlow(activity,
					params.setProductDetailsParamsList(Collections.singletonList(
							productParams.build())).build());

			// A failed launch clears the in-progress marker so the page can try again.
			if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				purchaseReply = null;
				fail(reply, requestId,
						"Google Play could not open checkout. Use Restore purchases if already paid.");
			}
		});
	}
	static boolean canVerifyPurchase(String productId, String obfuscatedAccountId,
			String accountId) {
		// A known product is needed. A purchase matches when its stored account id equals the
		// caller's, and plans are also accepted when no account id was stored. A credit pack
		// without one is rejected.
		if (!PRODUCT.equals(productId) && !PLANS.contains(productId)) return false;
		return accountId.equals(obfuscatedAccountId)
				|| PLANS.contains(productId)
				&& (obfuscatedAccountId == null || obfuscatedAccountId.isEmpty());
	}
	private JSONArray purchases(List<Purchase> input, String accountId) throws Exception {
		JSONArray output = new JSONArray();
		for (Purchase purchase : input) {
			String account = null;
			AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
			if (identifiers != null) account = identifiers.getObfuscatedAccountId();

			// Purchases spanning several products are skipped.
			if (purchase.getProducts().size() != 1) continue;
			String productId = purchase.getProducts().get(0);

			if (!canVerifyPurchase(productId, account, accountId)) continue;
			// Any state other than purchased is reported as "pending". Tokens go out for purchased
			// items and for every plan, but not for a pending credit pack.
			JSONObject entry = new JSONObject()
					.put("state", purchase.getPurchaseState()
							== Purchase.PurchaseState.PURCHASED ? "purchased" : "pending")
					.put("productId", productId)
					.put("productType", PLANS.contains(productId) ? "subs" : "inapp");
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
					|| PLANS.contains(productId))
				entry.put("token", purchase.getPurchaseToken());
			output.put(entry);
		}

		return output;
	}
	private void restore(JavaScriptReplyProxy reply, String requestId, String accountId) {
		// One-time purchases are queried first, then subscriptions; either failure fails the whole
		// restore. The reply lists credit packs before plans.
		client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.ProductType.INAPP).build(),
				(result, purchases) -> {
					if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						fail(reply, requestId, "Google Play could not restore purchases. Please retry.");
						return;
					}
					try {
						JSONArray output = purchases(purchases, accountId);
						client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
								.setProductType(BillingClient.ProductType.SUBS).build(),
								(subResult, subPurchases) -> {
									if (subResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
										fail(reply, requestId,
												"Google Play could not restore monthly plans. Please retry.");
										return;
									}
									try {
										JSONArray subscriptions = purchases(subPurchases, accountId);
										for (int index = 0; index < subscriptions.length(); index++)
											output.put(subscriptions.getJSONObject(index));
										success(reply, requestId, new JSONObject()
												.put("purchases", output));
									} catch (Exception ignored) {
										fail(reply, requestId, "Subscriptions could not be restored.");
									}
								});
					} catch (Exception ignored) {
						fail(reply, requestId, "The purchases could not be restored.");
					}
				});
	}
	private void purchasesUpdated(BillingResult result, List<Purchase> purchases) {
		JavaScriptReplyProxy reply = purchaseReply;

		// With no checkout waiting, an OK update still signals the page through
		// `purchasesChanged`.
		if (reply == null) {
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
				activity.runOnUiThread(purchasesChanged);
			return;
		}

		String requestId = purchaseRequest;
		String accountId = purchaseAccount;
		// State is cleared before replying so the next checkout can start.
		purchaseReply = null;

		try {
			if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
				success(reply, requestId, new JSONObject().put("state", "cancelled"));
			else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
				restore(reply, requestId, accountId);
			else if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
				success(reply, requestId,
						new JSONObject().put("purchases", purchases(purchases, accountId)));
			else fail(reply, requestId,
					"Google Play did not complete checkout. Use Restore purchases if already paid.");
		} catch (Exception ignored) {
			fail(reply, requestId, "The purchase needs verification. Use Restore purchases.");
		}
	}
	private void success(JavaScriptReplyProxy reply, String requestId, JSONObject result) {
		respond(reply, requestId, result, null);
	}
	private void fail(JavaScriptReplyProxy reply, String requestId, String message) {
		respond(reply, requestId, null, message);
	}
	private void respond(JavaScriptReplyProxy reply, String requestId,
			JSONObject result, String error) {
		activity.runOnUiThread(() -> {
			// Replies are dropped once the activity is finishing. org.json drops a null value from
			// `put`, so a success carries no "error" key and a failure no "result" key.
			if (activity.isFinishing() || activity.isDestroyed()) return;
			try {
				reply.postMessage(new JSONObject()
						.put("type", "playReply")
						.put("id", requestId)
						.put("result", result)
						.put("error", error)
						.toString());
			} catch (Exception ignored) {}
		});
	}
}
