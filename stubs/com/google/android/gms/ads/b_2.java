/*
 * Stand-in for the ads library's (Google Mobile Ads, not rebuilt) constant that
 * com.google.ads.AdRequest reads: no test device.
 */
package com.google.android.gms.ads;

public class b_2 {
	public static String a;
}
