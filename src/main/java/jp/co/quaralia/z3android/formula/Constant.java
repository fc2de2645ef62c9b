/*
 * Leaf node holding a fixed float from a number token; signs are never stored here but come from a
 * surrounding Negation node.
 */
package jp.co.quaralia.z3android.formula;

import jp.co.quaralia.bluetooth.ApplicationBug;

/**
 * 計算式に定数を組み込んだ場合に使用するクラスがこれです．
 * メンバーとして具体的な計算の数値をフィールド変数として持ちます。
 */
public final class Constant extends Node {
    // member //////////////////////////////////////////////////////////////////
    private float value;

    // constructor /////////////////////////////////////////////////////////////
    /**
     * 値付きでインスタンスを初期化する。
     *
     * @param val 定数の値。
     */
    public Constant(final float val) {
        // Number tokens hold only digits and a dot, so the parser never passes a negative; other
        // callers get ApplicationBug.
        if (val < 0) {
            throw new ApplicationBug("定数は正の数だけ受け付ける");
        }

        this.value = val;
        this.precedence = 1;
    }

    // override ////////////////////////////////////////////////////////////////
    @Override
    public final float value() {
        return this.value;
    }

    @Override
    public final String text() {
        // Float.toString adds a fractional part, so the token 5 is rebuilt as 5.0.
        return Float.toString(this.value);
    }
}
