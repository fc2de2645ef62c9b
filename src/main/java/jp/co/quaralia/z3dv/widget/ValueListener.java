package jp.co.quaralia.z3dv.widget;

import jp.co.quaralia.bluetooth.SensorReading;

/** グラフ上で選択された値を受け取るリスナ
 */
public interface ValueListener {

	/**
	 * 選択値の表示を取り消すよう要求する。
	 */
	void onDeselect();


	/**
	 * 値通知リスナに対して、データ値を通知する。
	 * @param value データ値(値がなければnull)
	 */
	void onValueSelected( SensorReading value );

}// interface ValueListener
