/*
 * Stand-in for the in-app billing service's setup callback (Google Play in-app billing, not
 * rebuilt).
 */
package jp.co.quaralia.z3dv.util;

public interface OnIabSetupFinishedListener {
	void onIabSetupFinished(BillingResult result);
}
