package jp.co.quaralia.bluetooth;

import jp.co.quaralia.z3android.configuration.PlaneInfo_V2;

/**
 * グラフ平面の表示設定の変更を受け取るインターフェイス
 */
public interface PlaneInfoReceiver {

	/**
	 * 表示設定の変更を通知する。
	 *
	 * @param info 表示設定
	 */
	void onPlaneInfo(PlaneInfo_V2 info);

}
