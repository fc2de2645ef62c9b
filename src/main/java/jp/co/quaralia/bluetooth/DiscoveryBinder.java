package jp.co.quaralia.bluetooth;

import android.os.Binder;

/**
 * Local binder that gives a bound client the BluetoothDiscoveryService instance to call directly.
 */
public final class DiscoveryBinder extends Binder {
	public DiscoveryBinder(BluetoothDiscoveryService parent) {
		service = parent;
	}

	public final BluetoothDiscoveryService getService() {
		return service;
	}
	
	private BluetoothDiscoveryService service;
}
