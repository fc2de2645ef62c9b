/*
 * Multiplies two floats for the parser's × node; precedence 4 matches Division and binds tighter
 * than Addition and Subtraction.
 */
package jp.co.quaralia.z3android.formula;

/**
 * 掛け算を使用する場合のノードです。
 *
 */
public final class Multiplication extends BinaryOperator {
    /**
     *優先順位はかけ算のみに対応したレベルに
     */
    public Multiplication() {
        super("×");
        this.precedence = 4;
    }

    @Override
    protected final float compute(final float left, final float right) {
        return left * right;
    }

}
