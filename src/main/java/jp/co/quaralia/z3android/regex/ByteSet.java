/*
 * Regex node for a set of bytes, matched when the input byte is in the set or, when negated, when
 * it is not. freezeFrom admits only ByteLiteral children, getAlphabet rebuilds the byte values
 * from the stored elements on each call, and getStateTable turns them into a two-state table whose
 * extra last column stands for every byte outside the alphabet.
 */
package jp.co.quaralia.z3android.regex;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;

import jp.co.quaralia.z3android.R;
import jp.co.quaralia.bluetooth.DeviceEnvironment;

/**
 * 指定された集合によるオペレータ
 */
public final class ByteSet extends ByteGroup
{
	/**
	 * trueの場合、このクラスが保持するByteLiteralの集合に含まれていない場合にのみ成立
	 */
	private boolean negated = false;

	/**
	 * 遷移表
	 */
	private int[][] groupTable = { null, null };

	/**
	 * コンストラクタ
	 */
	public ByteSet() {
		// With no elements and negation on, the only transition is the other-byte column to state
		// 1, so this form matches any single byte.
		super();
		this.negated = true;
		this.frozen = true;
	}

	/**
	 * 否定フラグによる制御をかけるコンストラクタ
	 * @param positive 条件を肯定する場合true
	 */
	public ByteSet(boolean positive) {
		this.negated = !positive;
	}

	/**
	 * 子ノードから集合の内容をセットする。子ノードはByteLiteralに限る
	 * @param children 対象となる子ノード
	 * @return 構築されたノード
	 * @throws RENotAcceptable
	 */
	@Override
	public final ElementSet freezeFrom(Iterator children)
			throws RENotAcceptable {
		ElementSet e = this;
		// Null children leave the set unchanged; otherwise a non-ByteLiteral child aborts with a
		// localized error before anything reaches the superclass.
		if (null != children) {
			ArrayList al = new ArrayList();
			while (children.hasNext()) {
				RegexNode node = (RegexNode) children.next();
				if (!(node instanceof ByteLiteral)) {
					throw new RENotAcceptable(
							DeviceEnvironment.getResources().getString(
									R.string.regex_error_byteset_value));
				}
				al.add(node);
			}
			e = super.freezeFrom(al.iterator());
		}
		return e;
	}

	/**
	 * 内部インデックスを持つ自分をターゲットとする内部クラスを返すことにより、このノードのインデックスを保持
	 */
	@Override
	public final NodeSpan[] getMarkers() {
		return (-1 != this.index) ? new NodeSpan[] { new NodeSpan(0, 1, this) }
				: null;
	}

	/**
	 * このオブジェクトの遷移表を返す
	 */
	@Override
	public final int[][] getTransitions() {
		return this.groupTable;
	}

	/**
	 * このオブジェクトの状態遷移表を構築して返す
	 */
	@SuppressWarnings("boxing")
	@Override
	public final int[][][] getStateTable() {
		int[][][] table = (int[][][]) Array.newInstance(int.class,
				new int[] { 2, this.getAlphabet().length + 1, 1 });
		int sym;
		for (sym = 0; this.getAlphabet().length > sym; sym++) {
			if (this.negated) {
				table[0][sym] = null;
			}
			else {
				table[0][sym] = new int[1];
				table[0][sym][0] = 1;
			}
			table[1][sym] = null;
		}
		// e.g. a positive set {0x0a, 0x0d} sends columns 0 and 1 to state 1 and leaves column 2
		// null; the negated form inverts this.
		if (this.negated) {
			table[0][sym] = new int[1];
			table[0][sym][0] = 1;
		}
		else {
			table[0][sym] = null;
		}
		// State 1 has no outgoing transition in any column.
		table[1][sym] = null;
		return table;
	}

	/**
	 * 集合に含まれるバイト値を要素として持つ配列を構築してわたす
	 */
	@SuppressWarnings("boxing")
	@Override
	public final int[] getAlphabet() {
		Iterator iter = this.elements.iterator();
		int[] values = new int[this.elements.size()];
		int i = 0;
		while (iter.hasNext()) {
			RegexNode be = (RegexNode) iter.next();
			values[i++] = be.getAlphabet()[0];
		}
		return values;
	}

	/**
	 * @return バイトワイルドカード
	 */
	@Override
	protected final String describe() {
		return "バイトワイルドカード";
	}

}
