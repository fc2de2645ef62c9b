/*
 * Sorts DfaState values with accepting states before non-accepting ones, then by ascending
 * stateId; the constructor's REDFA argument is not kept.
 */
package jp.co.quaralia.z3android.regex;

import java.util.Comparator;

/**
 * 受理状態を先に、次に状態ID順に並べる
 */
final class DfaStateOrder implements Comparator {
	DfaStateOrder(REDFA dfa) {
	}

	@Override
	public final int compare(Object arg0, Object arg1) {
		DfaState a = (DfaState) arg0;
		DfaState b = (DfaState) arg1;
		if (a.accepting) {
			if (!b.accepting)
				return -1;
		} else {
			if (b.accepting)
				return 1;
		}
		return a.stateId - b.stateId;
	}
}
