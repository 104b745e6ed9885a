// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store:
// only the members that PlayBilling calls. See BillingClient for the store that it plays.
package com.android.billingclient.api;

import java.util.List;

/**
 * Carries the account id, product details and subscription update from the builder to
 * BillingClient.launchBillingFlow, which reads them through package-private fields. In this stub
 * every builder only copies values and build never throws, unlike the library, whose builders
 * throw IllegalArgumentException when product details are missing.
 */
public class BillingFlowParams {
	final String obfuscatedAccountId;
	final List<ProductDetailsParams> productDetailsParams;
	final SubscriptionUpdateParams subscriptionUpdate;

	private BillingFlowParams(Builder builder) {
		obfuscatedAccountId = builder.obfuscatedAccountId;
		productDetailsParams = builder.productDetailsParams;
		subscriptionUpdate = builder.subscriptionUpdate;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private String obfuscatedAccountId;
		private List<ProductDetailsParams> productDetailsParams;
		private SubscriptionUpdateParams subscriptionUpdate;

		public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
			this.obfuscatedAccountId = obfuscatedAccountId;
			return this;
		}

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParams) {
			this.productDetailsParams = productDetailsParams;
			return this;
		}

		public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdate) {
			this.subscriptionUpdate = subscriptionUpdate;
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams(this);
		}
	}

	public static final class ProductDetailsParams {
		final ProductDetails productDetails;
		final String offerToken;
		final SubscriptionProductReplacementParams replacement;

		private ProductDetailsParams(Builder builder) {
			productDetails = builder.productDetails;
			offerToken = builder.offerToken;
			replacement = builder.replacement;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {
			private ProductDetails productDetails;
			private String offerToken;
			private SubscriptionProductReplacementParams replacement;

			public Builder setProductDetails(ProductDetails productDetails) {
				this.productDetails = productDetails;
				return this;
			}

			public Builder setOfferToken(String offerToken) {
				this.offerToken = offerToken;
				return this;
			}

			public Builder setSubscriptionProductReplacementParams(
					SubscriptionProductReplacementParams replacement) {
				this.replacement = replacement;
				return this;
			}

			public ProductDetailsParams build() {
				return new ProductDetailsParams(this);
			}
		}

		public static class SubscriptionProductReplacementParams {
			final String oldProductId;
			final int replacementMode;

			private SubscriptionProductReplacementParams(String oldProductId, int replacementMode) {
				this.oldProductId = oldProductId;
				this.replacementMode = replacementMode;
			}

			public static Builder newBuilder() {
				return new Builder();
			}

			public static class Builder {
				private String oldProductId;
				private int replacementMode;

				public Builder setOldProductId(String oldProductId) {
					this.oldProductId = oldProductId;
					return this;
				}

				public Builder setReplacementMode(int replacementMode) {
					this.replacementMode = replacementMode;
					return this;
				}

				public SubscriptionProductReplacementParams build() {
					return new SubscriptionProductReplacementParams(oldProductId, replacementMode);
				}
			}
		}
	}

	public static class SubscriptionUpdateParams {
		final String oldPurchaseToken;

		private SubscriptionUpdateParams(String oldPurchaseToken) {
			this.oldPurchaseToken = oldPurchaseToken;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {
			private String oldPurchaseToken;

			public Builder setOldPurchaseToken(String oldPurchaseToken) {
				this.oldPurchaseToken = oldPurchaseToken;
				return this;
			}

			public SubscriptionUpdateParams build() {
				return new SubscriptionUpdateParams(oldPurchaseToken);
			}
		}
	}
}
