/*
 * Callback that GraphZoomButton calls with its stored zoom level on each click.
 */
package jp.co.quaralia.z3dv.widget;

public interface ZoomListener {
  void onZoomChanged(int divisor);
}
