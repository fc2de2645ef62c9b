/*
 * Base for single-operand nodes: the parser pushes one before its operand exists, and reduce fills
 * it later through setOperand. Precedence 3 is set here, and a subclass may overwrite it after
 * calling this constructor, as Parenthesized does.
 */
package jp.co.quaralia.z3android.formula;

import jp.co.quaralia.bluetooth.ApplicationBug;

/**
 * unary operator is a monadic operator,
 */
public abstract class UnaryOperator extends Node {

    /**
     * 単項演算子のオペランドを格納する変数です．
     */
    protected Node operand = null;
    /**
     * 演算子を表す文字です．
     */
    private String symbol = "#";

    /**
     * 引数の演算子を表す文字を初期化子により設定します．
     *
     * @param sym 演算子文字です．
     */
    public UnaryOperator(final String sym) {
        this.symbol = sym;
        this.precedence = 3;
    }

    /**
     * 単項演算子のオペランドを設定します。
     *
     * @param op オペランドとなる子ノード。
     */
    public final void setOperand(final Node op) {
        // Overwrites any earlier operand; text throws until this has been called.
        this.operand = op;
    }

    @Override
    public String text() {
        String parsed = "";

        if (this.operand != null) {
            // The symbol is prefixed with no space, so a Negation over 5 gives −5.0.
            parsed = this.symbol + this.operand.text();
        } else {
            throw new ApplicationBug("Operand is null");
        }

        return parsed;
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Unlike text, this does not throw while the operand is missing, so a half-built parse
        // stack can still be printed.
        String str;
        if (this.operand == null) {
            str = this.symbol + " <with no operand>";
        } else {
            str = this.text();
        }
        return str;
    }

}
