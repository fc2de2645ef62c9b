package jp.co.quaralia.z3android.regex;

/**
 * 正規表現の最低構成要素
 */
public abstract class RegexNode {
	/** マーク番号（マークされていない場合は-1） */
	public int index = -1;
	/** グループ番号 */
	public int groupNumber = -1;
	/**
	 * Set to -1 until assigned.
	 */
	public int sequenceId = -1;

	/**
	 * マークがある際のマーク位置取得
	 * 
	 * @return マーク
	 */
	public abstract NodeSpan[] getMarkers();

	/**
	 * 
	 * @return 遷移表
	 */
	public abstract int[][] getTransitions();

	/**
	 * 
	 * @return 状態遷移表
	 */
	public abstract int[][][] getStateTable();

	/**
	 * アルファベットを取得
	 * 
	 * @return アルファベット
	 */
	public abstract int[] getAlphabet();

	/**
	 * このクラスの説明を取得
	 * 
	 * @return 説明
	 */
	protected String describe() {
		return "正規表現要素(要上書き！！)";
	}

	/**
	 * ＤＥＢＵＧ用文字列
	 * 
	 * @return ＤＥＢＵＧ用文字列
	 */
	@Override
	public final String toString() {
		// The mark number is appended only for marked nodes, that is, when index is not -1.
		return getClass().getName() + " : " + describe() + ((-1 != index) ? " : マーク" + index : "");
	}
}
