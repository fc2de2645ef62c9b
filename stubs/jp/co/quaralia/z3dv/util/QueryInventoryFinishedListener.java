/*
 * Stand-in for the in-app billing service's inventory query callback (Google Play in-app billing,
 * not rebuilt).
 */
package jp.co.quaralia.z3dv.util;

public interface QueryInventoryFinishedListener {
	void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
}
