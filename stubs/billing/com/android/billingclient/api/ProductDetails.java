// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs the Play Store:
// only the members that PlayBilling calls. See BillingClient for the store that it plays.
package com.android.billingclient.api;

import java.util.List;

/**
 * Holds only the id and offer lists set by BillingClient's catalogue through package-private
 * constructors. Unlike the library's ProductDetails, it has no product type, name, title or
 * description.
 */
public final class ProductDetails {
	private final String productId;
	private final List<OneTimePurchaseOfferDetails> oneTimeOffers;
	private final List<SubscriptionOfferDetails> subscriptionOffers;

	ProductDetails(String productId, List<OneTimePurchaseOfferDetails> oneTimeOffers,
			List<SubscriptionOfferDetails> subscriptionOffers) {
		this.productId = productId;
		this.oneTimeOffers = oneTimeOffers;
		this.subscriptionOffers = subscriptionOffers;
	}

	public String getProductId() {
		return productId;
	}

	/** Null for a subscription. */
	public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
		return oneTimeOffers;
	}

	/** Null for a one-time product. */
	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
		return subscriptionOffers;
	}

	/** A plain offer: the store has no rentals or preorders. */
	public static final class OneTimePurchaseOfferDetails {
		private final String formattedPrice;
		private final String offerToken;

		OneTimePurchaseOfferDetails(String formattedPrice, String offerToken) {
			this.formattedPrice = formattedPrice;
			this.offerToken = offerToken;
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}

		public String getOfferToken() {
			return offerToken;
		}

		public RentalDetails getRentalDetails() {
			return null;
		}

		public PreorderDetails getPreorderDetails() {
			return null;
		}

		public static final class RentalDetails {}

		public static final class PreorderDetails {}
	}

	/** A base plan with no offer id and no instalments. */
	public static final class SubscriptionOfferDetails {
		private final String basePlanId;
		private final String offerToken;
		private final PricingPhases pricingPhases;

		SubscriptionOfferDetails(String basePlanId, String offerToken, PricingPhases pricingPhases) {
			this.basePlanId = basePlanId;
			this.offerToken = offerToken;
			this.pricingPhases = pricingPhases;
		}

		public String getBasePlanId() {
			return basePlanId;
		}

		public String getOfferId() {
			return null;
		}

		public String getOfferToken() {
			return offerToken;
		}

		public InstallmentPlanDetails getInstallmentPlanDetails() {
			return null;
		}

		public PricingPhases getPricingPhases() {
			return pricingPhases;
		}
	}

	public static final class InstallmentPlanDetails {}

	public static class PricingPhases {
		private final List<PricingPhase> pricingPhases;

		PricingPhases(List<PricingPhase> pricingPhases) {
			this.pricingPhases = pricingPhases;
		}

		public List<PricingPhase> getPricingPhaseList() {
			return pricingPhases;
		}
	}

	public static final class PricingPhase {
		private final String billingPeriod;
		private final int recurrenceMode;
		private final long priceAmountMicros;
		private final String formattedPrice;

		PricingPhase(String billingPeriod, int recurrenceMode, long priceAmountMicros,
				String formattedPrice) {
			this.billingPeriod = billingPeriod;
			this.recurrenceMode = recurrenceMode;
			this.priceAmountMicros = priceAmountMicros;
			this.formattedPrice = formattedPrice;
		}

		public String getBillingPeriod() {
			return billingPeriod;
		}

		public int getRecurrenceMode() {
			return recurrenceMode;
		}

		public long getPriceAmountMicros() {
			return priceAmountMicros;
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}
	}

	/**
	 * Only INFINITE_RECURRING is defined, with the library's value 1. The library's
	 * FINITE_RECURRING and NON_RECURRING are absent here.
	 */
	public @interface RecurrenceMode {
		int INFINITE_RECURRING = 1;
	}
}
