/*
 * Lazily created single instance that builds GATT and SPP data sources and holds one
 * LocalSensorSource. It also holds one BinarySource session, which is passed to every SPP source
 * it creates, and it maps category codes to display labels. getInstance builds the instance from
 * the first context it receives, and later contexts are ignored. After reset clears the instance
 * and releases the session, the next getInstance builds a fresh factory.
 */
package jp.co.quaralia.z3dv.datasource;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;

import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;
import jp.co.quaralia.z3android.configuration.ZSppConfig_V2;
import jp.co.quaralia.z3android.regex.RENotAcceptable;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.BinarySource;
import jp.co.quaralia.bluetooth.BluetoothDiscoveryService;
import jp.co.quaralia.bluetooth.R;
import jp.co.quaralia.bluetooth.WellPreparedGatt;

public final class DataSourceFactory {

	/**
	 * Private, so instances come only through getInstance.
	 */
	private DataSourceFactory(Context context) {

		this.localSensorSource = null;
		this.resources = null;
		this.session = new BinarySource();

		this.localSensorSource = new LocalSensorSource(context);
		this.resources = context.getResources();
	}

	/**
	 * Static, so it needs no factory instance and does not touch the shared session.
	 */
	public static GattDataSource createGattDataSource(BluetoothDiscoveryService profile,
			BluetoothDevice device, ZGattConfig_V2 config)
			throws RENotAcceptable,
			WellPreparedGatt.ZGattError {

		return new GattDataSource(profile, device, config);
	}

	public final SppDataSource createSppDataSource(BluetoothDevice device, ZSppConfig_V2 config) {

		return new SppDataSource(device, config, this.session);
	}

	public final LocalSensorSource getLocalSensorSource() {

		return this.localSensorSource;
	}

	public static DataSourceFactory getInstance(Context context) {

		if (null == instance) {
			instance = new DataSourceFactory(context);
		}
		return instance;
	}

	public final String getLabel(int categoryInt) {

		String categoryString = null;

		// Only codes 0 to 3 are accepted; any other value throws ApplicationBug. Codes 1 to 3
		// match the keys that LocalSensorSource uses in its sensor map.
		switch (categoryInt) {
		case 0:
			categoryString = this.resources.getString(R.string.device_list_category_z3_data);
			break;
		case 1:
			categoryString = this.resources.getString(R.string.device_list_category_acceleration);
			break;
		case 2:
			categoryString = this.resources.getString(R.string.device_list_category_linear_acceleration);
			break;
		case 3:
			categoryString = this.resources.getString(R.string.device_list_category_light);
			break;
		default:
			throw new ApplicationBug("ローカルセンサーの識別子が不正");
		}

		return categoryString;
	}

	/**
	 * The old factory keeps a reference to its released session, so SPP sources should be created
	 * from a factory obtained after this call.
	 */
	public final void reset() {

        instance = null;
        this.session.release();
	}

	public final BinarySource getSession() {

		return this.session;
	}

	private LocalSensorSource localSensorSource;

	private Resources resources;

	private static DataSourceFactory instance = null;

	private BinarySource session;
}
