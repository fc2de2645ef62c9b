/*
 * Subtracts for the parser's minus operator node at precedence 5, like Addition; several operands
 * fold left, so 10−3−2 gives 5.
 */
package jp.co.quaralia.z3android.formula;

/**
 * NodeにおいてSubtractionクラスは減算の計算を担当します
 */
public final class Subtraction extends BinaryOperator {

    /**
     * 優先順位は加算と同じ低めの値になります．
     */
    public Subtraction() {
        super("\u2212");
        this.precedence = 5;
    }

    @Override
    protected final float compute(final float left, final float right) {
        return left - right;
    }

}
