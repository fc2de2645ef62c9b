/*
 * Builds the repetition of one child node in the shared row-indexed form. getTransitions gives,
 * per row, the moves taken without input; getStateTable gives, per row and column, the moves taken
 * on a symbol; getMarkers gives mark spans as row ranges. Each method wraps the child's rows
 * between a new start row 0 and a new final row, shifting every child row and target by one, so
 * the three results stay aligned.
 */
package jp.co.quaralia.z3android.regex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 正規表現の繰り返し（クリーネ閉包）を表します
 */
public final class ClosureNode extends UnaryOperator {

	/**
	 * コンストラクタ
	 * 
	 * @param e
	 *            繰り返しの中身となるオペレータ
	 */
	public ClosureNode(RegexNode e) {
		super(e);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final NodeSpan[] getMarkers() {
		ArrayList rv = new ArrayList();
		// Starts at 1 because row 0 is the new start row. For example, a child with 3 rows puts a
		// marked closure's span at rows 1 to 4.
		int offset = 1;
		NodeSpan[] child;
		for (RegexNode node : (List<RegexNode>) elements) {
			if (null != (child = node.getMarkers())) {
				for (int i = 0; child.length > i; i++) {
					child[i].start += offset;
					child[i].end += offset;
					rv.add(child[i]);
				}
			}
			offset = offset + node.getTransitions().length;
		}
		if (-1 != index) {
			rv.add(new NodeSpan(1, offset, this));
		}
		return rv.size() == 0 ? null : (NodeSpan[]) rv.toArray(new NodeSpan[rv.size()]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int[][] getTransitions() {
		int[][] tmp = ((RegexNode) elements.get(0)).getTransitions();
		ArrayList rv = new ArrayList(tmp.length + 2);

		for (int i = 0; tmp.length > i; i++) {
			if (tmp[i] == null) {
				rv.add(null);
				continue;
			}
			int[] ch =  Arrays.copyOf(tmp[i], tmp[i].length);
			for (int j = 0; ch.length > j; j++) {
				ch[j]++;
			}
			rv.add(ch);
		}
		// 先頭行と中身の終端行から、中身の先頭と閉包の終端へ遷移させる
		rv.add(0, new int[] { 1, tmp.length + 1 });
		// After the insert at index 0, index tmp.length holds the child's old final row, which now
		// loops back to the child's start at 1 or exits to the new final row. Example: a 2-row
		// child yields rows {1,3}, child row 0, {1,3}, null, where row 0's move to 3 allows zero
		// repetitions.
		rv.set(tmp.length, new int[] { 1, tmp.length + 1 });

		rv.add(null);
		return (int[][]) rv.toArray(new int[rv.size()][]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int[][][] getStateTable() {
		int[][][] tmp = ((RegexNode) elements.get(0)).getStateTable();
		int[] alphabet = ((RegexNode) elements.get(0)).getAlphabet();
		
		ArrayList rv = new ArrayList(tmp.length + 2);

		for (int i = 0; tmp.length > i; i++) {
			int[][] ch = new int[alphabet.length + 1][];
			for (int j = 0; alphabet.length >= j; j++) {
				if (tmp[i][j] == null) {
					ch[j] = null;
					continue;
				}
				ch[j] = new int[tmp[i][j].length];
				for (int k = 0; ch[j].length > k; k++) {
					ch[j][k] = tmp[i][j][k] + 1;
				}
			}
			rv.add(ch);
		}
		int[][] newLine = new int[alphabet.length + 1][];
		for (int i = 0; newLine.length > i; i++) {
			newLine[i] = null;
		}
		// 先頭行は状態遷移なし
		rv.add(0, newLine);

		newLine = new int[alphabet.length + 1][];
		for (int i = 0; newLine.length > i; i++) {
			newLine[i] = null;
		}
		// The empty final row keeps this table at tmp.length + 2 rows, the same length as
		// getTransitions.
		rv.add(newLine);
		return (int[][][])rv.toArray(new int[rv.size()][][]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int[] getAlphabet() {
		// No symbol moves are added, so the child's alphabet is reused as is.
		return ((RegexNode) elements.get(0)).getAlphabet();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final String describe() {
		return "クリーネ閉包";
	}

}
