package jp.co.quaralia.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Bluetoothの探索と機器の状態を受け持つサービス。DeviceEnvironmentが起動してバインドする。 */
public class BluetoothDiscoveryService extends Service {
	@Override
	public IBinder onBind(final Intent intent) {
		return new DiscoveryBinder(this);
	}
}
