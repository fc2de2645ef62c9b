package jp.co.quaralia.z3dv.widget;

/** グラフ平面上のタッチ操作による時刻の変化を受け取るインターフェイス
 *
 */
public interface TimeListener {

	/**
	 * タッチ移動によって変化した時刻を通知する。
	 *
	 * @param time 時刻
	 */
	void onTimeChanged(long time);

}// interface TimeListener
