package jp.co.quaralia.z3android.regex;

/**
 * マークの位置と対象要素
 */
public final class NodeSpan {
	/**
	 * マークの開始位置
	 */
	public int start = -1;
	/**
	 * マークの終端位置
	 */
	public int end = -1;
	/**
	 * 当該マークとなっている要素
	 */
	public RegexNode node = null;

	/**
	 * 初期化済みコンストラクタ
	 * 
	 * @param start
	 *            開始
	 * @param end
	 *            終了
	 * @param node
	 *            当該要素
	 */
	public NodeSpan(int start, int end, RegexNode node) {
		// start and end are row indices in the producing node's transition table. Enclosing nodes
		// shift them in place.
		this.start = start;
		this.end = end;
		this.node = node;
	}
}
