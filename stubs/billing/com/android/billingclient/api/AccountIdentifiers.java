// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store:
// only the members that PlayBilling calls. See BillingClient for the store that it plays.
package com.android.billingclient.api;

public final class AccountIdentifiers {
	private final String obfuscatedAccountId;

	AccountIdentifiers(String obfuscatedAccountId) {
		this.obfuscatedAccountId = obfuscatedAccountId;
	}

	public String getObfuscatedAccountId() {
		return obfuscatedAccountId;
	}
}
