/*
 * Drives the Play Billing bridge with BriteFenNative messages and checks the single playReply each
 * request gets, using PaidStore to hold purchases, make flows end paid and read back the last flow
 * launched. Every request carries an id and a 64-character account id; a request that fails
 * validation gets no reply, shows the generic failure toast and launches no flow. A plan change
 * sends the old purchase token and product, and the launched flow records a replacement mode that
 * differs between upgrade and downgrade. PaidStore keeps its state in static fields, so start
 * resets it before each Page is built.
 */
package za.co.britefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaidStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingTest {
	/**
	 * Lowercase; the bad-request test shows that an uppercase account of the same length is
	 * refused.
	 */
	private static final String ACCOUNT = "a".repeat(64);
	private static final String CREDITS = "britefen_credits_100";
	private static final String STARTER = "britefen_starter_monthly";
	private static final String STANDARD = "britefen_standard_monthly";
	private static final String BUSINESS = "britefen_business_monthly";

	private Page page;

	@Before
	public void start() throws Exception {
		PaidStore.reset();
		page = new Page();
	}

	/**
	 * Splices fields in just before the closing brace, so a non-empty fields must begin with a
	 * comma; message("playCatalog", "") gives
	 * {"type":"playCatalog","id":"play-7","accountId":"aaa…"}.
	 */
	private static String message(String type, String fields) {
		return "{\"type\":\"" + type + "\",\"id\":\"play-7\",\"accountId\":\"" + ACCOUNT + "\"" + fields + "}";
	}

	/** Sends a Play request and returns the result of its playReply, or its error. */
	private Object play(String type, String fields) throws Exception {
		List<String> replies = page.post(message(type, fields));
		// Exactly one reply, echoing the request id; callers cast the result to a JSONObject or
		// compare the error string.
		assertEquals(1, replies.size());
		JSONObject reply = new JSONObject(replies.get(0));
		assertEquals("playReply", reply.getString("type"));
		assertEquals("play-7", reply.getString("id"));
		return reply.has("error") ? reply.getString("error") : reply.getJSONObject("result");
	}

	@Test
	public void theCatalogueHasTheCreditPackAndThePlans() throws Exception {
		// Prices come from the product details the billing client returns; plans are listed
		// starter, standard, then business.
		JSONObject catalogue = (JSONObject) play("playCatalog", "");
		assertEquals(CREDITS, catalogue.getString("productId"));
		assertEquals("R99.00", catalogue.getString("price"));
		assertTrue(catalogue.getBoolean("subscriptionsSupported"));
		assertEquals("[{\"productId\":\"britefen_starter_monthly\",\"price\":\"R149.00\"},"
				+ "{\"productId\":\"britefen_standard_monthly\",\"price\":\"R299.00\"},"
				+ "{\"productId\":\"britefen_business_monthly\",\"price\":\"R599.00\"}]",
				catalogue.getJSONArray("subscriptions").toString());
	}

	@Test
	public void anUnpaidPurchaseIsCancelled() throws Exception {
		// A purchase without productId buys the credit pack through its CREDITS:offer token; the
		// flow is not paid, so the reply is cancelled.
		assertEquals("{\"state\":\"cancelled\"}", play("playPurchase", "").toString());
		assertEquals(Arrays.asList(ACCOUNT, CREDITS, CREDITS + ":offer"), PaidStore.flow());

		// Starter to business launches with the business monthly offer and replacement mode 2;
		// standard to starter uses mode 5.
		assertEquals("{\"state\":\"cancelled\"}", play("playPurchase",
				",\"productId\":\"" + BUSINESS + "\",\"oldPurchaseToken\":\"t1\",\"oldProductId\":\"" + STARTER + "\"").toString());
		assertEquals(Arrays.asList(ACCOUNT, BUSINESS, BUSINESS + ":monthly", "t1", STARTER, 2), PaidStore.flow());
		assertEquals("{\"state\":\"cancelled\"}", play("playPurchase",
				",\"productId\":\"" + STARTER + "\",\"oldPurchaseToken\":\"t2\",\"oldProductId\":\"" + STANDARD + "\"").toString());
		assertEquals(Arrays.asList(ACCOUNT, STARTER, STARTER + ":monthly", "t2", STANDARD, 5), PaidStore.flow());
	}

	@Test
	public void aPaidOrOwnedPurchaseAnswersThePurchases() throws Exception {
		// After pay() the flow ends purchased, and the reply lists the subscription with its
		// product type and a token.
		PaidStore.pay();
		JSONObject paid = ((JSONObject) play("playPurchase", ",\"productId\":\"" + STANDARD + "\""))
				.getJSONArray("purchases").getJSONObject(0);
		assertEquals("purchased", paid.getString("state"));
		assertEquals(STANDARD, paid.getString("productId"));
		assertEquals("subs", paid.getString("productType"));

		// A later purchase call answers with both held purchases, the inapp credit pack before the
		// subscription bought above.
		PaidStore.hold(CREDITS, Purchase.PurchaseState.PURCHASED, "owned", ACCOUNT);
		assertEquals("[{\"state\":\"purchased\",\"productId\":\"britefen_credits_100\",\"productType\":\"inapp\","
				+ "\"token\":\"owned\"},{\"state\":\"purchased\",\"productId\":\"britefen_standard_monthly\","
				+ "\"productType\":\"subs\",\"token\":\"" + paid.getString("token") + "\"}]",
				((JSONObject) play("playPurchase", "")).getJSONArray("purchases").toString());
	}

	@Test
	public void aSecondFlowWaitsForTheFirst() throws Exception {
		// The first request is posted without settle, so its flow is still open when the second
		// arrives; the second gets the busy error and the first still resolves as cancelled.
		List<String> first = SupportLibReflectionUtil.post(page.web, "BriteFenNative",
				message("playPurchase", ""), Page.APP, true);
		List<String> second = page.post(message("playPurchase", ",\"productId\":\"" + STARTER + "\""));
		assertTrue(first.get(0).contains("\"result\":{\"state\":\"cancelled\"}"));
		assertTrue(second.get(0).contains("\"error\":\"Finish the current Google Play purchase first.\""));
	}

	@Test
	public void restoreAnswersThisAccountsPurchases() throws Exception {
		// With nothing held, restore answers an empty list; held purchases of another account are
		// left out, and the pending credit pack is listed without a token while the pending plan
		// with no account id keeps its token.
		assertEquals("{\"purchases\":[]}", play("playRestore", "").toString());
		PaidStore.hold(CREDITS, Purchase.PurchaseState.PENDING, "p1", ACCOUNT);
		PaidStore.hold(CREDITS, Purchase.PurchaseState.PURCHASED, "other", "b".repeat(64));
		PaidStore.hold(STARTER, Purchase.PurchaseState.PENDING, "p2", null);
		assertEquals("{\"purchases\":[{\"state\":\"pending\",\"productId\":\"britefen_credits_100\","
				+ "\"productType\":\"inapp\"},{\"state\":\"pending\",\"productId\":\"britefen_starter_monthly\","
				+ "\"productType\":\"subs\",\"token\":\"p2\"}]}", play("playRestore", "").toString());
	}

	@Test
	public void purchasesChangedOutsideAFlowTellThePage() throws Exception {
		SupportLibReflectionUtil.renderer(page.web).ran.clear();
		// Reaches the activity's private playBilling and its client by reflection, so
		// PaidStore.update can call the purchases listener outside a flow; the page must then get
		// britefen-play-resume.
		Object playBilling = ReflectionHelpers.getField(page.activity, "playBilling");
		PaidStore.update(ReflectionHelpers.getField(playBilling, "client"),
				PaidStore.hold(CREDITS, Purchase.PurchaseState.PURCHASED, "t", ACCOUNT));
		Page.settle();
		assertEquals(Arrays.asList("britefen-play-resume"), page.events());
	}

	@Test
	public void badRequestsFailBeforePlayIsAsked() throws Exception {
		// Refused in turn: an id without the play- prefix, an uppercase account, an unknown
		// product, a plan change without productId, a change to the same product, and a
		// 4097-character old token.
		String[] bad = { "{\"type\":\"playCatalog\",\"id\":\"7\",\"accountId\":\"" + ACCOUNT + "\"}",
				"{\"type\":\"playCatalog\",\"id\":\"play-7\",\"accountId\":\"" + "A".repeat(64) + "\"}",
				message("playPurchase", ",\"productId\":\"britefen_credits_500\""),
				message("playPurchase", ",\"oldPurchaseToken\":\"t\",\"oldProductId\":\"" + STARTER + "\""),
				message("playPurchase", ",\"productId\":\"" + STARTER + "\",\"oldPurchaseToken\":\"t\",\"oldProductId\":\"" + STARTER + "\""),
				message("playPurchase", ",\"productId\":\"" + STARTER + "\",\"oldPurchaseToken\":\"" + "t".repeat(4097) + "\",\"oldProductId\":\"" + STANDARD + "\"") };
		for (String request : bad) {
			// Posting checkout first leaves a different toast, so the assertion below proves each
			// bad request showed its own notice.
			page.post("{\"type\":\"checkout\"}");
			assertTrue(page.post(request).isEmpty());
			assertEquals("BriteFen could not complete this Android action. Please try again.", Page.notice());
		}
		// No bad request reached a purchase flow.
		assertNull(PaidStore.flow());
	}

	@Test
	public void onlyThePlainMonthlyBasePlanIsOffered() throws Exception {
		// Calls the private monthlyOffer by reflection.
		Method monthlyOffer = PlayBilling.class.getDeclaredMethod("monthlyOffer", ProductDetails.class);
		monthlyOffer.setAccessible(true);
		Object playBilling = ReflectionHelpers.getField(page.activity, "playBilling");
		int infinite = ProductDetails.RecurrenceMode.INFINITE_RECURRING;
		// The yearly id, the P1W period, recurrence mode 2 and the zero price each rule an offer
		// out; token4 is picked over token5, which differs only by its price of 2.
		ProductDetails plan = PaidStore.plan(new Object[] { "yearly", "P1Y", infinite, 1L },
				new Object[] { "monthly", "P1W", infinite, 1L }, new Object[] { "monthly", "P1M", 2, 1L },
				new Object[] { "monthly", "P1M", infinite, 0L }, new Object[] { "monthly", "P1M", infinite, 1L },
				new Object[] { "monthly", "P1M", infinite, 2L });
		assertEquals("token4", ((ProductDetails.SubscriptionOfferDetails) monthlyOffer.invoke(playBilling, plan))
				.getOfferToken());
		// A plan whose only offer has recurrence mode 2 gives null.
		assertNull(monthlyOffer.invoke(playBilling, PaidStore.plan(new Object[] { "monthly", "P1M", 2, 1L })));
	}

	@Test
	public void aPurchaseVerifiesForItsAccountOrAnUnmarkedPlan() {
		// Arguments are product, the purchase's account marking and the current account: the
		// credit pack needs a matching marking, a plan fails with another account but passes
		// unmarked, and an unknown product always fails.
		assertTrue(PlayBilling.canVerifyPurchase(CREDITS, ACCOUNT, ACCOUNT));
		assertFalse(PlayBilling.canVerifyPurchase(CREDITS, null, ACCOUNT));
		assertFalse(PlayBilling.canVerifyPurchase(STARTER, "b".repeat(64), ACCOUNT));
		assertTrue(PlayBilling.canVerifyPurchase(STARTER, "", ACCOUNT));
		assertFalse(PlayBilling.canVerifyPurchase("britefen_credits_500", ACCOUNT, ACCOUNT));
	}
}
