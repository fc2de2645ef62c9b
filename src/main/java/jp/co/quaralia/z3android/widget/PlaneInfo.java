package jp.co.quaralia.z3android.widget;

import java.io.Serializable;

/**
 * 旧版(V1)のグラフ表示設定。保存済みファイルを読み込んで PlaneInfo_V2 へ変換するためだけに残す。
 */
public class PlaneInfo implements Serializable {
	private static final long serialVersionUID = 0x00000000;

	public boolean restrict_max = false; /*!< 最大値を表示させるか（否か） */
	public boolean restrict_min = false; /*!< 最小値を表示させるか（否か） */
	public float value_max; /*!< 最大値 */
	public float value_min; /*!< 最小値 */
	private int range_idx; /*!< 表示範囲はどれか */

	public final int getRangeIdx() {
		return range_idx;
	}
}
