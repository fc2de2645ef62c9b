/*
 * Stand-in for the in-app billing service's inventory (Google Play in-app billing, not rebuilt):
 * the stand-in knows no item.
 */
package jp.co.quaralia.z3dv.util;

public class BillingInventory {
	public SkuDetails getSkuDetails(final String sku) {
		return null;
	}
}
