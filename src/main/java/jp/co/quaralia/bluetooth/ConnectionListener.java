package jp.co.quaralia.bluetooth;

/**
 * Callbacks for status, connection, data arrival, errors and closing; all but onConnected receive
 * the controller.
 */
public interface ConnectionListener {
	void onStatus(DataSourceController controller);
	void onConnected();
	void onDataReceived(DataSourceController controller);
	void onError(DataSourceController controller);
	void onClosed(DataSourceController controller);
}
