package jp.co.quaralia.bluetooth;

import jp.co.quaralia.z3android.configuration.CustomFormat;

/**
 * Bluetooth LE のGAttプロファイルの値を文字列化して
 * 項目設定(CustomFormat)に応じたフィールドを抽出する
 *
 */
public final class GattLiteReader extends FieldValueReader {
	/** 値を持つGATTのCharacteristicから値を取り出すために必要なバッファを持ったオブジェクト */
	private CharacteristicBuffer characteristic = null;

	public GattLiteReader(CustomFormat fmt, CharacteristicBuffer forCharacteristic) {
		super(fmt);
		characteristic = forCharacteristic;
	}

	/**
	 * バッファをロードして、フィールドを抽出して値を用意する
	 * @return 値が取り出せる場合
	 */
	@Override
	public final boolean hasNext() {
		// Each call re-reads the characteristic's current value. The result comes from
		// parse on that buffer.
		return super.parse(characteristic.getBuffer());
	}
}
