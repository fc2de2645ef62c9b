/*
 * Common controls for a data source: state listening, busy and idle checks, start, cancel and
 * disconnect.
 */
package jp.co.quaralia.z3dv.datasource;

import jp.co.quaralia.bluetooth.ConnectionListener;

public interface DataSource {

	void addStateListener(ConnectionListener client);

	boolean isBusy();

	boolean isIdle();

	void start();

	void cancel();

	void disconnect();
}
