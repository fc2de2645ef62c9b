/*
 * Checked exception that carries a message describing binary input which cannot be accepted.
 */
package jp.co.quaralia.z3android.regex;

/**
 * 受け付けられないバイナリ入力に対して投げられる例外
 */
public class BinaryNotAcceptable extends Exception {

	private static final long serialVersionUID = 1L;

	public BinaryNotAcceptable(String mes) {
		super(mes);
	}
}
