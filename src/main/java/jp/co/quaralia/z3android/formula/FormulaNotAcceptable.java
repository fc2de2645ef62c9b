/*
 * Checked exception thrown by the parser for rejected input, carrying a localized resource message
 * that names the reason.
 */
package jp.co.quaralia.z3android.formula;

/**
 * 扱える計算式でなかった場合に発行するエラー。理由はエラーメッセージ文字列に書き込まれる。
 */
public class FormulaNotAcceptable extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * インスタンスを初期化する。
     *
     * @param reason 扱えない理由。
     */
    public FormulaNotAcceptable(String reason) {
        super(reason);
    }

}
