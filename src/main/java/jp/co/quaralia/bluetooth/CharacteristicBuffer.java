/*
 * Keeps one ByteBuffer wrapper over a GATT characteristic's value array and builds a new wrapper
 * only when getValue returns a different array object.
 */
package jp.co.quaralia.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;

/**
 * Characteristicの値の配列と、フィールドの抽出で使うバイトバッファを
 * 対応付けて管理する
 *
 */
public class CharacteristicBuffer {
	private BluetoothGattCharacteristic characteristic = null;
	private ByteBuffer buffer = null;
	private byte[] rawBytes = null;
	
	public CharacteristicBuffer(BluetoothGattCharacteristic forCharacteristic) {
		characteristic = forCharacteristic;
	}
	/**
	 * Characteristicの値をバイトバッファとして取り出す。
	 * getValueが返す配列が前回と異なる場合は新しくラップする
	 * @return 読み込んだバイトバッファ、値が無い場合はnull
	 */
	public ByteBuffer getBuffer() {
		ByteBuffer result = null;
		if(characteristic.getValue() == null) {
			result = null;
		} else {
			if(rawBytes != characteristic.getValue()) {
				rawBytes = characteristic.getValue();
				buffer = ByteBuffer.wrap(rawBytes);
			}
			// Readers move the shared buffer's position and limit, so both are reset here and
			// every caller starts from byte 0 of the whole value.
			buffer.rewind();
			buffer.limit(rawBytes.length);
			result = buffer;
		}
		return result;
	}
}
