package jp.co.quaralia.z3android.regex;

/**
 * マークごとの進入状態と終了状態
 */
public final class StateSets {
	/**
	 * Sorted state indices, filled by buildGroupSets. The two arrays never share a state.
	 */
	public int[] enterStates = null;
	public int[] leaveStates = null;
}
