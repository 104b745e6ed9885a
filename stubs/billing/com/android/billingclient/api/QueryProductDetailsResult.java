// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store:
// only the members that PlayBilling calls. See BillingClient for the store that it plays.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
	private final List<ProductDetails> productDetailsList;

	QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
		this.productDetailsList = productDetailsList;
	}

	public List<ProductDetails> getProductDetailsList() {
		return productDetailsList;
	}
}
