/*
 * Divides left by right for the parser's division node at precedence 4, like Multiplication; a
 * zero divisor throws instead of yielding infinity.
 */
package jp.co.quaralia.z3android.formula;

import jp.co.quaralia.bluetooth.ApplicationBug;

/**
 * 除算式を受け持ちます。
 */
public final class Division extends BinaryOperator {
    /**
     * Constructor
     */
    public Division() {
        super("\u00f7");
        this.precedence = 4;
    }

    @Override
    protected final float compute(final float left, final float right) {
        // -0.0 also compares equal to 0; every fold step is checked, so 8÷2÷0 fails on its second
        // step.
        if (0 == right) {
            throw new ApplicationBug("０除算が発生");
        }
        return left / right;
    }

}
