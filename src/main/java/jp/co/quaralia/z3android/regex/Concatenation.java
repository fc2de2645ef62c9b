/*
 * Joins its child nodes in order into one row-indexed automaton by laying each child's rows end to
 * end. The final row of every child but the last gets a single input-free move to the next child's
 * start row. getMarkers and getStateTable use the same running row offset, and getAlphabet merges
 * all child alphabets.
 */
package jp.co.quaralia.z3android.regex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 正規表現の各項目を連結します
 */
public final class Concatenation extends ByteGroup {

	@Override
	public final NodeSpan[] getMarkers() {
		ArrayList rv = new ArrayList();
		int offset = 0;
		NodeSpan[] child;
		for (RegexNode node : (List<RegexNode>) elements) {
			if (null != (child = node.getMarkers())) {
				for (int i = 0; child.length > i; i++) {
					child[i].start += offset;
					child[i].end += offset;
					rv.add(child[i]);
				}
			}
			offset += node.getTransitions().length;
		}
		if (-1 != index) {
			// The pre-decrement makes the span end at the last row, which is the total row count
			// minus one.
			rv.add(new NodeSpan(0, --offset, this));
		}
		return rv.size() == 0 ? null : (NodeSpan[]) rv.toArray(new NodeSpan[rv.size()]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int[][] getTransitions() {
		int[][] child;
		ArrayList rv = new ArrayList();
		int offset = 0;
		for (int i = 0; elements.size() > i; i++) {
			child = ((RegexNode) elements.get(i)).getTransitions();
			for (int j = 0; child.length - 1 > j; j++) {

				if (child[j] == null) {
					rv.add(null);
					continue;
				}
				int[] ch = new int[child[j].length];
				for (int k = 0; ch.length > k; k++) {
					ch[k] = child[j][k] + offset;
				}
				rv.add(ch);
			}
			if (elements.size() - 1 != i) {
				// rv.size() is the index of the row being added, so +1 points to the next child's
				// first row. Example: two 2-row children give rows A0, {2}, B0 shifted by 2, null.
				rv.add(new int[] { rv.size() + 1 });
			} else {
				// 最後の要素の終端行には遷移なし
				rv.add(null);
			}
			offset = rv.size();
		}
		return (int[][]) rv.toArray(new int[rv.size()][]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int[][][] getStateTable() {
		ArrayList rv = new ArrayList();
		int[] alphabet = getAlphabet();
		int offset = 0;
		for (int i = 0; elements.size() > i; i++) {
			// offset equals the number of rows added so far, matching the shift that
			// getTransitions uses.
			rv.addAll(buildTransitions((RegexNode) elements.get(i), alphabet, offset));
			offset = rv.size();
		}
		return (int[][][]) rv.toArray(new int[rv.size()][][]);
	}

	/**
	 * 
	 * @return 連結されたオペレータの持つアルファベットの合計
	 */
	@Override
	public final int[] getAlphabet() {
		int[] alphabet;
		// The TreeSet drops duplicates and sorts ascending; for example, {3,1} and {1,5} give
		// {1,3,5}.
		Set set = new TreeSet();
		for (RegexNode node : (List<RegexNode>) elements) {
			alphabet = node.getAlphabet();
			if (alphabet == null)
				continue;
			for (int i = 0; alphabet.length > i; i++) {
				set.add(alphabet[i]);
			}
		}
		alphabet = new int[set.size()];
		int i = 0;
		for (Iterator iterator = set.iterator(); iterator.hasNext();) {
			alphabet[i] = (Integer) iterator.next();
			i++;
		}
		return alphabet;
	}

	@Override
	protected final String describe() {
		return "連接(要素数:" + elements.size() + ")";
	}

}
