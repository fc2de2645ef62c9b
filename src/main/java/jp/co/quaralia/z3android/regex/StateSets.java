package jp.co.quaralia.z3android.regex;

/**
 * マークごとの進入状態と終了状態
 */
public final class StateSets {
	/**
	 * Sorted state indices, filled by buildGroupSets. They share a state only where a closure
	 * leads from the mark's end back into the mark.
	 */
	public int[] enterStates = null;
	public int[] leaveStates = null;
}
