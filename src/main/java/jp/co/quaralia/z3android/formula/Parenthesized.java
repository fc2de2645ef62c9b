/*
 * Wraps a group closed by a parenthesis or by the parser's precedence handling. value passes the
 * operand's value through, and text brackets it, e.g. (1.0＋2.0).
 */
package jp.co.quaralia.z3android.formula;

import jp.co.quaralia.bluetooth.ApplicationBug;

/**
 * 式の中の括弧の中を表す。括弧の中にある値をそのまま返すだけ。
 *
 */
public final class Parenthesized extends UnaryOperator {

    public Parenthesized() {
        super("()");
        this.precedence = 2;
    }

    @Override
    public final float value() {
        return this.operand.value();
    }

    @Override
    public final String text() {
        String parsed = "";

        if (this.operand != null) {
            parsed = "(" + this.operand.text() + ")";
        } else {
            throw new ApplicationBug("Operand is null");
        }

        return parsed;
    }

}
