/*
 * Wraps an SppConnection in a DataSourceController behind the DataSource interface, using the
 * BinarySource session passed in, and receives ACL disconnect broadcasts. start prepares the
 * session and then connects or waits for the peer, depending on the configuration's master flag.
 * State 0 counts as idle and 3 or 5 as busy. cancel stops a connection attempt in state 3 or a
 * wait in state 5.
 */
package jp.co.quaralia.z3dv.datasource;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.co.quaralia.z3android.configuration.ZSppConfig_V2;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.BinarySource;
import jp.co.quaralia.bluetooth.ConnectionListener;
import jp.co.quaralia.bluetooth.DataSourceController;
import jp.co.quaralia.bluetooth.SppConnection;

public final class SppDataSource extends BroadcastReceiver implements DataSource {

	public SppDataSource(BluetoothDevice device, ZSppConfig_V2 config, BinarySource session) {

		this.connection = null;
	    this.controller = null;
	    this.session = null;

        this.connection = new SppConnection(device, config, session);
        this.controller = new DataSourceController(this.connection);

        this.session = session;
        this.device = device;
	}

	@Override
	public final void addStateListener(ConnectionListener client) {

		this.controller.addStateListener(client);
	}

	@Override
	public final boolean isBusy() {

		return (3 == this.controller.getState()
				|| 5 == this.controller.getState());
	}

	@Override
	public final boolean isIdle() {

		return (0 == this.controller.getState());
	}

	@Override
	public final void start() {

		// The session is prepared on every start, before either connecting or waiting.
		this.session.prepare();

        // The master side connects; otherwise wait for the peer
        if (this.connection.getConfig().master) {
        	this.controller.connect();
        } else {
        	this.controller.startScan();
        }
	}

	@Override
	public final void cancel() {

		// Unlike the GATT source, state 3 only cancels the controller, without closing the
		// connection directly. Any state other than 3 or 5 throws ApplicationBug.
		switch (this.controller.getState()) {
		case 3:
			this.controller.cancel();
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

        // Only an ACL disconnect of this connection's device triggers onDisconnected.
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
        	final Bundle bundle = intent.getExtras();
        	final BluetoothDevice device =
        			(BluetoothDevice) bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
        	// BluetoothDevice equality compares hardware addresses, so only this source's device
        	// matches.
        	if (this.device.equals(device)) {
        		this.controller.onDisconnected();
        	}
        }
	}

    private SppConnection connection;
    private DataSourceController controller;
    private BinarySource session;
    private BluetoothDevice device;
}
