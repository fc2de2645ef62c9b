package jp.co.quaralia.z3android.regex;

import java.util.Comparator;

import jp.co.quaralia.bluetooth.ApplicationBug;

/**
 * DFA状態の比較クラス<br>
 * 属性値で比較し、同じ属性値の場合は名前の文字列順とする
 */
public final class DfaStateComparator implements Comparator {

	/**
	 * 比較
	 * 
	 * @param arg0
	 *            比較対象項１
	 * @param arg1
	 *            比較対象項２
	 * @return 負: arg0&lt;arg1, 0: arg0=arg1, 正: arg0&gt;arg1
	 * @throws ApplicationBug
	 *             引数がnull、または状態の設定が完了していない場合
	 */
	@Override
	public final int compare(Object arg0, Object arg1) {
		REDFA.dfa_state_t a = (REDFA.dfa_state_t) arg0;
		REDFA.dfa_state_t b = (REDFA.dfa_state_t) arg1;

		if (a == null)
			throw new ApplicationBug("比較対象の第１項がnull");
		if (b == null)
			throw new ApplicationBug("比較対象の第２項がnull");
		// 100 means the attribute was never set, so comparing a state before initialize is
		// treated as a bug.
		if (REDFA.dfa_state_t.STATE_ATTR_INVALID == a.attribute_as_sort_key)
			throw new ApplicationBug("第１のDFAの状態オブジェクトの設定が完了していない");
		if (REDFA.dfa_state_t.STATE_ATTR_INVALID == b.attribute_as_sort_key)
			throw new ApplicationBug("第２のDFAの状態オブジェクトの設定が完了していない");
		// Attribute 0 (the start state) sorts before 1. Ties fall back to the name's string order.
		int i = Integer.valueOf(a.attribute_as_sort_key).compareTo(Integer.valueOf(b.attribute_as_sort_key));
		if (i == 0)
			return a.name.compareTo(b.name);
		return i;
	}

}
