/*
 * Marker interface adding no members beyond android.os.Parcelable, whose contract implementers
 * must still fulfil.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public interface a extends Parcelable {
}
