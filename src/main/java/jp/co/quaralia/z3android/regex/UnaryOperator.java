/*
 * Base for nodes with exactly one operand, kept as the only entry in the inherited elements list.
 * The constructor stores it and freezes at once, and freezeFrom does the same from an iterator
 * that must yield exactly one node.
 */
package jp.co.quaralia.z3android.regex;

import java.util.Iterator;

import jp.co.quaralia.bluetooth.ApplicationBug;

/**
 * 単項演算子クラス
 * オペランドを1つだけ持つ要素を表す。
 */
public abstract class UnaryOperator
		extends ElementSet {
	/**
	 * コンストラクタ
	 * オペランドを1つ受け取り、確定済みの状態で生成する。
	 */
	public UnaryOperator(RegexNode operand) {
		super();
		elements.add(operand);
		frozen = true;
	}
	/**
	 * イテレータから唯一のオペランドを取り出して確定する。
	 */
	@Override
	public final ElementSet freezeFrom(Iterator iterator)
			throws RENotAcceptable {
		if(frozen) {
			throw new ApplicationBug("演算子はすでに閉じている");
		}
		if(!iterator.hasNext()) {
			throw new RENotAcceptable("単項演算子のオペランドがない");
		}
		elements.add(iterator.next());
		if(iterator.hasNext()) {
			throw new RENotAcceptable("単項演算子に複数のオペランドと追加しようとした");
		}
		frozen = true;
		return this;
	}
}
