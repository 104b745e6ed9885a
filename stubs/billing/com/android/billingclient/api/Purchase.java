// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store:
// only the members that PlayBilling calls. See BillingClient for the store that it plays.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from its JSON: productIds, purchaseState (a PurchaseState value),
 * purchaseToken and obfuscatedAccountId.
 */
public class Purchase {
	private final JSONObject json;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		json = new JSONObject(jsonPurchaseInfo);
	}

	public List<String> getProducts() {
		List<String> products = new ArrayList<>();
		JSONArray ids = json.optJSONArray("productIds");
		for (int index = 0; ids != null && index < ids.length(); index++)
			products.add(ids.optString(index));
		return products;
	}

	public int getPurchaseState() {
		return json.optInt("purchaseState", PurchaseState.PURCHASED);
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	public AccountIdentifiers getAccountIdentifiers() {
		String account = json.optString("obfuscatedAccountId", null);
		return account == null ? null : new AccountIdentifiers(account);
	}

	public @interface PurchaseState {
		int PURCHASED = 1;
		int PENDING = 2;
	}
}
