/*
 * Records only a group number, and all four tree queries throw ApplicationBug. Because of that, no
 * tree that DfaBuilder queries through getMarkers, getTransitions, getStateTable or getAlphabet
 * may still contain one.
 */
package jp.co.quaralia.z3android.regex;

import jp.co.quaralia.bluetooth.ApplicationBug;

/**
 * 正規表現のグルーピング
 */
public final class GroupNode extends RegexNode {
	/**
	 * コンストラクタ
	 * 
	 * @param groupNumber
	 *            グループ番号を指定します
	 */
	public GroupNode(int groupNumber) {
		// index stays -1, so the node is never a mark.
		this.groupNumber = groupNumber;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final NodeSpan[] getMarkers() {
		throw new ApplicationBug("REGroupingオブジェクトにマークはない");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int[][] getTransitions() {
		throw new ApplicationBug("REGroupingオブジェクトに遷移はない");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int[][][] getStateTable() {
		throw new ApplicationBug("REGroupingオブジェクトに遷移はない");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int[] getAlphabet() {
		throw new ApplicationBug("REGroupingオブジェクトに遷移はない");
	}
}
