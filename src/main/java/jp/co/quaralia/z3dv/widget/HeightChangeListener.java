/*
 * Callback that GraphStatusView calls with its new height in pixels whenever its height changes.
 */
package jp.co.quaralia.z3dv.widget;

public interface HeightChangeListener {
  void onHeightChanged(int height);
}
