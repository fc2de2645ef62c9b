/*
 * Adds two floats for the parser's plus node; precedence 5 is shared with Subtraction and binds
 * looser than the 4 of Multiplication and Division.
 */
package jp.co.quaralia.z3android.formula;

/**
 * 式の中で＋演算子が出てきた時に使用するだけのクラス。
 */
public final class Addition extends BinaryOperator {
    /**
     * 優先順位をAdditionクラスに見合ったものに設定
     */
    public Addition() {
        super("\uff0b");
        this.precedence = 5;
    }

    @Override
    protected final float compute(final float left, final float right) {
        return left + right;
    }

}
