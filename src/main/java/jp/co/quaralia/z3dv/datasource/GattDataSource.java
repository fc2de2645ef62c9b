/*
 * Wraps a GattConnection in a DataSourceController and exposes it through the DataSource
 * interface, while also receiving GATT disconnect broadcasts. State codes are read from the
 * controller: 0 means idle, and 3 or 5 mean busy. start asks the controller to connect. cancel and
 * disconnect stop it according to its state, and a matching disconnect broadcast is forwarded to
 * the controller.
 */
package jp.co.quaralia.z3dv.datasource;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;
import jp.co.quaralia.z3android.regex.RENotAcceptable;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.BluetoothDiscoveryService;
import jp.co.quaralia.bluetooth.ConnectionListener;
import jp.co.quaralia.bluetooth.DataSourceController;
import jp.co.quaralia.bluetooth.GattConnection;
import jp.co.quaralia.bluetooth.WellPreparedGatt;

public final class GattDataSource extends BroadcastReceiver implements DataSource {

	/**
	 * GattConnection may throw either declared exception, and in that case no controller is built.
	 */
	public GattDataSource(BluetoothDiscoveryService profile, BluetoothDevice device, ZGattConfig_V2 config) throws RENotAcceptable, WellPreparedGatt.ZGattError {

		this.connection = null;
	    this.controller = null;

	    this.connection = new GattConnection(profile, device, config);
	    this.controller = new DataSourceController(this.connection);
	    this.device = device;
	}

	public final GattConnection getConnection() {

		return this.connection;
	}

	@Override
	public final void addStateListener(ConnectionListener client) {

		this.controller.addStateListener(client);
	}

	@Override
	public final boolean isBusy() {

		// States 3 and 5 are the only ones cancel accepts.
		return (3 == this.controller.getState()
				|| 5 == this.controller.getState());
	}

	@Override
	public final boolean isIdle() {

		return (0 == this.controller.getState());
	}

	@Override
	public final void start() {

		this.controller.connect();
	}

	@Override
	public final void cancel() {

		// In state 3 the controller is cancelled and the connection is also closed directly, while
		// in state 5 only the scan stops. Any other state throws ApplicationBug, so callers check
		// isBusy first.
		switch (this.controller.getState()) {
		case 3:
			this.controller.cancel();
			this.connection.disconnect();
			break;
		case 5:
			this.controller.stopScan();
			break;
		default:
			throw new ApplicationBug("ステートエラー");
		}
	}

	@Override
	public final void disconnect() {

		// 読み取り中なら切断してREADYへ戻し、接続・待ち受け中の処理は破棄で止める
		this.controller.cancel();
		this.controller.destroy();
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		// Only this disconnect action for this connection's device is handled; any other is ignored.
		if ("jp.co.quaralia.z3dv.datasource.Z3_ACTION_GATT_DISCONNECTED".equals(action)
				&& this.device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
        	this.controller.onDisconnected();
        	return;
    	}
	}

	private GattConnection connection;
	private DataSourceController controller;
	private BluetoothDevice device;
}
