/*
 * Stack marker for an open parenthesis: reduce stops beneath it, and the matching close swaps it
 * for a Parenthesized, so its throwing value and text are not for finished trees.
 */
package jp.co.quaralia.z3android.formula;

import jp.co.quaralia.bluetooth.ApplicationBug;

/**
 * 式の中で出現した開き括弧を表します。
 *
 */
public final class OpenParen extends Node {

    public OpenParen() {
        this.precedence = 2;
    }

    @Override
    public final float value() {
        throw new ApplicationBug("左カッコはテンポラリで使う");
    }

    @Override
    public final String text() {
        throw new ApplicationBug("左カッコはテンポラリで使う");
    }

    /**
     * A plain ( here lets the parse stack be printed without reaching text.
     */
    @Override
    public final String toString() {
        return "(";
    }

}
