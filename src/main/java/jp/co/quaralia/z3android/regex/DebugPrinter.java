/*
 * A PrintWriter subclass; RegexMatcher writes match traces to it only when its debugWriter field
 * is non-null.
 */
package jp.co.quaralia.z3android.regex;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * DFA,マッチオブジェクトのデバッグプリンタ
 */
public final class DebugPrinter extends PrintWriter {

	private static int DEFAULT_LIMIT = 15;

	/**
	 * デフォルトコンストラクタ
	 */
	protected DebugPrinter() {
		super((Writer) null);
	}
}
