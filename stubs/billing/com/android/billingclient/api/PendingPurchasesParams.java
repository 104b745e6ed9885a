// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store:
// only the members that PlayBilling calls. See BillingClient for the store that it plays.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		public Builder enableOneTimeProducts() {
			return this;
		}

		public PendingPurchasesParams build() {
			return new PendingPurchasesParams();
		}
	}
}
