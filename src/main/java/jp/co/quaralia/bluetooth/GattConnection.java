/*
 * Connects to a GATT device and turns its characteristics into numbered channels. connect gets a
 * WellPreparedGatt from the discovery service, reloads the config's characteristics and registers
 * this object as the gatt's listener. It then enables notifications for characteristics marked
 * notify-on-start. openStreams builds up to four DataHubs, one per characteristic that has a
 * slicing format. When values arrive, the gatt sets the changed flag through notifyChanged, and
 * readData consumes that flag and reads each hub into reading.values by channel index. The calls
 * must come in order: connect, then openStreams, then readData, because hubs is null until
 * openStreams runs.
 */
package jp.co.quaralia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3android.configuration.ZGattConfig_V2;
import jp.co.quaralia.z3android.regex.RENotAcceptable;

/************************************************************************************************************/
/*                                                                                                          */
/* GATT接続                                                                                                 */
/*                                                                                                          */
/************************************************************************************************************/
public final class GattConnection extends DeviceConnection {
	private BluetoothDiscoveryService service = null;
	private BluetoothDevice device = null;
	private ZGattConfig_V2 config = null;
	private WellPreparedGatt gatt = null;
	/** スライス設定を持つCharacteristicごとの受け取り先(チャンネル順) */
	private DataHub[] hubs = null;
	/** Characteristicの値が通知されてからまだ読んでいない場合true */
	private boolean changed = false;
	/**
	 * Stays -1 until setErrorCode or stop sets it.
	 */
	private int errorCode = -1;

	/**
	 * コンストラクタ。接続はconnectで行う
	 * @param service GATTの接続を持つサービス
	 * @param device 接続するデバイス
	 * @param config デバイスに対して行う設定
	 */
	public GattConnection(final BluetoothDiscoveryService service, final BluetoothDevice device, final ZGattConfig_V2 config) {
		this.service = service;
		this.device = device;
		this.config = config;
	}

	public final ZGattConfig_V2 getConfig() {
		return config;
	}

	public final WellPreparedGatt getGatt() {
		return gatt;
	}

	/** 読み取るチャンネル数(スライス設定を持つCharacteristicの数) */
	public final int getValueCount() {
		// Gives 0 before openStreams has run.
		return null == hubs ? 0 : hubs.length;
	}

	/** Characteristicごとの拡張プロパティ。取得していないのでnull */
	public final Map getAdvancedProperties() {
		return null;
	}

	/** WellPreparedGattから値の変化を受け取る */
	final synchronized void notifyChanged(final boolean flag) {
		// Uses this object's lock, like the block in readData that tests and clears the flag, so
		// setting the flag never lands between that test and the clear.
		changed = flag;
	}

	/*****************************************************************************************************************************/
	/*                                              このクラスのベースクラスの処理オーバーライド                                   */
	/*****************************************************************************************************************************/
	/*
	 * GATTに接続し(サービス検出まで待つ)、接続開始時にNotifyするCharacteristicの通知を有効にする。
	 * 1:接続できない 2:通知を有効にできない
	 */
	@Override
	public final int connect() {
		try {
			// If getGatt throws ZGattError, connect returns 1 before any listener is set or
			// notification enabled.
			gatt = service.getGatt(device);
			// この接続のCharacteristicで取り直す(値はそのCharacteristicに届く)
			config.loadCharacteristics();
		} catch (final WellPreparedGatt.ZGattError e) {
			return 1;
		}
		// Set before the notification loop, so this connection is already the gatt's listener when
		// the first notification is enabled.
		gatt.setListener(this);
		try {
			for (final Iterator i = config.getCharaUuids().iterator(); i.hasNext();) {
				final UUID uuid = (UUID) i.next();
				final BluetoothGattCharacteristic chara = (BluetoothGattCharacteristic) config.getCharaMap().get(uuid);
				// Characteristics with no entry in the map are skipped. A ZGattError from any one
				// of them ends the loop and connect returns 2, and notifications enabled earlier
				// in the loop stay enabled.
				if (null != chara && config.get_chara_info(uuid).isNotifyOnStart()) {
					service.setNotification(gatt, chara, true);
				}
			}
		} catch (final WellPreparedGatt.ZGattError e) {
			return 2;
		}
		return 0;
	}
	/*
	 * スライス設定を持つCharacteristicごとに受け取り先を作る(SensorReadingのチャンネル数まで)。
	 */
	@Override
	public final DataHub[] openStreams() throws RENotAcceptable {
		final List list = new ArrayList();
		// Stops at four hubs, taken in getCharaUuids order. For example, six sliced
		// characteristics give hubs for the first four only.
		for (final Iterator i = config.getCharaUuids().iterator(); i.hasNext() && list.size() < 4;) {
			final UUID uuid = (UUID) i.next();
			final BluetoothGattCharacteristic chara = (BluetoothGattCharacteristic) config.getCharaMap().get(uuid);
			final CustomFormat format = config.get_chara_info(uuid).getSlicingConfig();
			// A hub is made only when there is both a characteristic in the map and a slicing
			// format for it.
			if (null != chara && null != format) {
				list.add(new DataHub(format, ParserFactory.create(format, new CharacteristicBuffer(chara))));
			}
		}
		// Clears any flag left from earlier, so readData waits for a fresh notification after the
		// streams open.
		notifyChanged(false);
		hubs = (DataHub[]) list.toArray(new DataHub[list.size()]);
		// When no characteristic qualifies, this returns null but keeps hubs as an empty array, so
		// getValueCount gives 0 and readData loops over nothing.
		return 0 == hubs.length ? null : hubs;
	}
	/*
	 * 通知があった場合に、各Characteristicの現在の値を読み取る
	 */
	@Override
	public final boolean readData(final SensorReading reading) {
		// The flag is tested and cleared under the lock, but the hubs are read outside it. A
		// notification during the reads sets the flag again for the next call.
		synchronized (this) {
			if (!changed) {
				return false;
			}
			changed = false;
		}
		for (int i = 0; i < hubs.length; ++i) {
			if (hubs[i].hasNext()) {
				// The channel number is the hub's position in hubs. A hub with nothing pending
				// leaves its slot in reading.values unchanged.
				hubs[i].read(i, reading.values);
			}
		}
		return true;
	}
	@Override
	public final void disconnect() {
		// gatt is null if connect never obtained one or close has already run; in that case
		// nothing happens.
		if (null != gatt) {
			gatt.clearListener();
			gatt.disconnect();
		}
	}
	@Override
	public final void close() {
		// Only drops the reference. disconnect is the method that clears the listener and calls
		// gatt.disconnect.
		gatt = null;
	}
	@Override
	public final int listen(final ScanThread scanThread) {
		// GATTは待ち受けをしない
		return 1;
	}
	@Override
	public final void onCancelled(final int resultCode) {
	}
	@Override
	public final void cancelConnection() {
		disconnect();
	}
	@Override
	public final void logScanError(final int errorCode) {
	}
	@Override
	public final void stop() {
		// Does not disconnect; it only records code 5, which getErrorCode then returns.
		errorCode = 5;
	}
	@Override
	public final void setErrorCode(final int errorCode) {
		this.errorCode = errorCode;
	}
	@Override
	public final int getErrorCode() {
		return errorCode;
	}
	@Override
	public final void logConnectError(final int errorCode) {
	}
	@Override
	public final void logDisconnectError(final int errorCode) {
	}
}
