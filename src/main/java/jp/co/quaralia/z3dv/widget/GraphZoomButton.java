/*
 * Text button that registers itself as its own click listener in both constructors and, on each
 * click, sends its stored zoom level to the registered ZoomListener.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class GraphZoomButton extends TextView implements View.OnClickListener {
  private ZoomListener zoomListener = null;
  /**
   * Stays -1 until setZoomLevel is called, so clicks made before that send -1.
   */
  private int zoomLevel = -1;

  public GraphZoomButton(final Context context) {
    super(context);
    setOnClickListener(this);
  }
  public GraphZoomButton(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    setOnClickListener(this);
  }
  public final void setZoomLevel(final int level) {
    zoomLevel = level;
  }
  public final void setZoomListener(final ZoomListener listener) {
    zoomListener = listener;
  }

  @Override
  public void onClick(final View view) {
    // With no listener registered, a click has no effect.
    if (zoomListener != null) {
      zoomListener.onZoomChanged(zoomLevel);
    }
  }

}
