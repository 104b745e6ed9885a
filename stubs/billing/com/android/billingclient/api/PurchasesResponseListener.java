// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store:
// only the members that PlayBilling calls. See BillingClient for the store that it plays.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
	void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
