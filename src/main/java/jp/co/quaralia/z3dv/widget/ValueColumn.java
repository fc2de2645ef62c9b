/*
 * Mutable x position and paint for one value column of GraphStatusView.
 */
package jp.co.quaralia.z3dv.widget;

import android.graphics.Paint;

final class ValueColumn {
  public int xPosition = 0;
  public Paint paint = new Paint();
}
