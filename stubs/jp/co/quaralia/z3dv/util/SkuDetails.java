/*
 * Stand-in for the in-app billing service's item details (Google Play in-app billing, not rebuilt).
 */
package jp.co.quaralia.z3dv.util;

public class SkuDetails {
}
