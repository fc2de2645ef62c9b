package jp.co.quaralia.bluetooth;

/**
 * Implemented by views the discovery service asks to redraw through refresh.
 */
public interface Refreshable {
	public void refresh();
}
