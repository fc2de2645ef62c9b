/*
 * Regex node that accepts exactly one byte, built from an int 0-255 or a two-digit lowercase hex
 * string. Its fixed two-state table moves state 0 to state 1 on its own symbol column, has no
 * transition for the extra column standing for any other byte, and none at all from state 1.
 */
package jp.co.quaralia.z3android.regex;

import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.z3dv.util.BinaryCodec;

/**
 * バイト値を一つ保持するノード
 */
public final class ByteLiteral extends RegexNode
{
	// ------------------------------------------------------------
	// このノードが受理するバイト値
	// ------------------------------------------------------------
	private int[] value = new int[1];

	// ------------------------------------------------------------
	// このノードを受理する為の状態遷移表(状態遷移一覧)
	// ------------------------------------------------------------
	@SuppressWarnings("boxing")
	private int[][][] branchTable = {
						{ { 1 },
						  null
					    },
						{null,
						 null
					    }
					};

	// ------------------------------------------------------------
	// 状態遷移に使う遷移表
	// ------------------------------------------------------------
	private int[][] groupTable = { null, null };

	/**
	 * バイト値からノードを構築する
	 * @param code バイト値(0-255)
	 */
	public ByteLiteral(int code) {
		// Values outside 0-255 are rejected before they can index BinaryCodec.byteTable.
		if (0 > code || 255 < code) {
			throw new ApplicationBug("範囲外の値が渡されている");
		}
		this.byteValue = BinaryCodec.byteTable[code];
		this.value[0] = code;
	}

	/**
	 * 16進2桁の文字列からノードを構築する
	 * 
	 * @param hex
	 *            16進2桁の文字列(小文字)
	 */
	public ByteLiteral(String hex) {

		char[] ca = hex.toCharArray();

		if (2 != ca.length) {
			throw new ApplicationBug("バイトに解釈できる文字列ではない");
		}
		int code = 0;
		// Each digit is decoded by hand, 'a'-'f' as minus 97 plus 10 and '0'-'9' as minus 48; e.g.
		// "3f" gives (3 << 4) + 15 = 63. Uppercase letters reach the error branch.
		if (('a' <= ca[0]) && ('f' >= ca[0])) {
			code = (ca[0] - 97 + 10) << 4;
		}
		else if (('0' <= ca[0]) && ('9' >= ca[0])) {
			code = (ca[0] - 48) << 4;
		}
		else {
			throw new ApplicationBug("バイトに解釈できる文字列ではない");
		}
		if (('a' <= ca[1]) && ('f' >= ca[1])) {
			code += ca[1] - 97 + 10;
		}
		else if (('0' <= ca[1]) && ('9' >= ca[1])) {
			code += ca[1] - 48;
		}
		else {
			throw new ApplicationBug("バイトに解釈できる文字列ではない");
		}

		// 0-255
		this.byteValue = BinaryCodec.byteTable[code];
		// The numeric value is read back from valueTable, offset by 128 so the signed byte range
		// -128..127 indexes 0..255.
		this.value[0] = BinaryCodec.valueTable[this.byteValue + 128];
	}

	/**
	 * 内部インデックスを持つ自分をターゲットとする内部クラスを返すことにより、このノードのインデックスを保持
	 */
	@Override
	public final NodeSpan[] getMarkers() {
		// A one-wide span pointing at this node is returned only when index is not -1; otherwise
		// null.
		return (-1 != this.index) ? new NodeSpan[] { new NodeSpan(0, 1, this) }
				: null;
	}

	/**
	 * このノードのアルゴリズムで用いる数値値をわたす。0-255
	 * @return このノードの値
	 */
	public final int getValue() {
		return this.value[0];
	}

	/**
	 * このオブジェクトの遷移表を返す
	 */
	@Override
	public final int[][] getTransitions() {
		return this.groupTable;
	}

	/**
	 * このオブジェクトの状態遷移表を返す
	 */
	@Override
	public final int[][][] getStateTable() {
		return this.branchTable;
	}

	/**
	 * このノードが受理するバイト値を要素として持つ配列をわたす
	 */
	@SuppressWarnings("boxing")
	@Override
	public final int[] getAlphabet() {
		return this.value;
	}

	// --------------------------------
	// 保持するバイト値
	// --------------------------------
	private final byte byteValue;

	@SuppressWarnings("boxing")
	@Override
	protected final String describe() {
		// Formatter prints a negative byte's %x in unsigned form, so the text is two hex digits in
		// brackets.
		return String.format("[0x%02x]", this.byteValue);
	}

}
