/*
 * Adapts FieldReader to a GATT characteristic. Each hasNext call fetches the characteristic's
 * current value as a rewound ByteBuffer and loads it, after which readFloat reads that value's
 * fields.
 */
package jp.co.quaralia.bluetooth;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3android.regex.RENotAcceptable;

/**
 * Bluetooth LE(Gatt)のデータに対して、既存のバイナリ/文字列のフィールド形式と同じように
 * 項目設定CustomFormatに基づいて、データをフィールド形式で参照するためのクラス
 *
 */
public final class GattFieldReader extends FieldReader {
 
	/** 値を取り出すのに必要なバイトバッファを持っているオブジェクト */
	private CharacteristicBuffer characteristic = null;

	/**
	 * 作成
	 * @param fmt 項目設定
	 * @param forCharacteristic GATTの値表現を生成したCharacteristicのバイトバッファ
	 * @throws RENotAcceptable 
	 */
	public GattFieldReader(CustomFormat fmt, CharacteristicBuffer forCharacteristic) throws RENotAcceptable {
		super(fmt);
		characteristic = forCharacteristic;
	}
	/**
	 * 外部の値を持つGATTバッファをロードして、値をフィールドの対応する項目に抽出する
	 * @return 値の取り出しができればtrue
	 */
	@Override
	public final boolean hasNext() {
		// A characteristic without a value yields null, which load_buffer reports as false.
		return super.load_buffer(characteristic.getBuffer());
	}
}
