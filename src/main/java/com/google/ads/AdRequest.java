/*
 * Final class whose static initializer reads b_2.a once, when the class first loads.
 */
package com.google.ads;

import com.google.android.gms.ads.b_2;

public final class AdRequest {
    static {
        String testDeviceID = b_2.a;
    }
}
