/*
 * Holds a DFA state's id, a mark start position and an accepting flag; equality compares stateId
 * alone, and toString prints all three.
 */
package jp.co.quaralia.z3android.regex;

import java.util.Arrays;

/**
 * ＤＦＡの状態とマーク開始位置
 */
final class DfaState {

	boolean accepting = false;
	int stateId = 0;
	int startPos = -1;

	/**
	 * Arrays.binarySearch needs dfa.acceptStates sorted ascending to give a meaningful result.
	 */
	DfaState(REDFA dfa, int state) {
		startPos = state;
		if (0 <= Arrays.binarySearch(dfa.acceptStates, 0)) {
			accepting = true;
		}
	}

	@Override
	public final boolean equals(Object another) {
		if (another == null)
			return false;
		if (!(another instanceof DfaState))
			return false;
		return stateId == ((DfaState) another).stateId;
	}

	/**
	 * 
	 * @return 状態IDとマーク開始インデックスの文字表現
	 */
	@Override
	public final String toString() {
		return "ST:" + stateId + ",START:" + startPos + (accepting ? ",ACCEPT" : "");
	}
}
