package jp.co.quaralia.bluetooth;

/**
 * Callbacks for the controller's states: ready, connecting, closing, active and scanning; all but
 * onClosing receive the controller.
 */
public interface ConnectionListener {
	void onReady(DataSourceController controller);
	void onClosing();
	void onDataReceived(DataSourceController controller);
	void onConnecting(DataSourceController controller);
	void onScanning(DataSourceController controller);
}
