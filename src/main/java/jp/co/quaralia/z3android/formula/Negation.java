/*
 * Sign node the parser creates for a minus in operand position; value flips the sign of the single
 * operand that reduce sets.
 */
package jp.co.quaralia.z3android.formula;

/**
 * マークアップの中で使用されている数字が負の数だという場合に使用される
 * ノードだったりする
 * @see FormulaParser#parse(String)
 */
public final class Negation extends UnaryOperator {

    /**
     * 負符号を設定し、返値ではオペランドの符号を反転します。
     */
    public Negation() {
        super("−");
    }

    @Override
    public final float value() {
        return -this.operand.value();
    }

}
