/*
 * Stand-in for the in-app billing helper (Google Play in-app billing, not rebuilt). It answers
 * unpaid: the billing service is unavailable, so the setup fails and the edition stays free.
 */
package jp.co.quaralia.z3dv.util;

import android.content.Context;

public class BillingHelper {
	/** The billing service's "billing unavailable" response. */
	public static final int BILLING_UNAVAILABLE = 3;

	public BillingHelper(final Context context) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
	}

	public void setDebugLogging(final boolean enable, final String tag) {
	}

	public void queryInventory(final QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable"),
				new BillingInventory());
	}
}
