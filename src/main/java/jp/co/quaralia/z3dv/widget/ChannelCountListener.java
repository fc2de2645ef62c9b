/*
 * Callback through which GraphStatusView learns how many channel values it should draw.
 */
package jp.co.quaralia.z3dv.widget;

public interface ChannelCountListener {
  void onChannelCountChanged(int channels);
}
