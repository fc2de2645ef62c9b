/*
 * Shared leaf nodes for the four formula variables: of hands out one cached instance per index, so
 * every tree that uses a letter reads the same object, and setting its public value changes them
 * all. NaN marks an unset value; value then returns NaN, which carries through the arithmetic,
 * while text shows the letter instead of a number.
 */
package jp.co.quaralia.z3android.formula;

import jp.co.quaralia.bluetooth.ApplicationBug;

/**
 * 変数用インスタンス。α〜δの4つの変数を表し、計算式に当てはめるために使用される。
 * 値は外部から設定され、未設定の間は変数文字として表示される。
 */
public final class Variable extends Node {
    // class ///////////////////////////////////////////////////////////////////
    /**
     * 添字ごとのインスタンスのキャッシュです。格納されていない場合には新しく生成する
     */
    private static Variable[] CACHE = new Variable[]{null, null,
            null, null};
    /**
     * 添字に対応する変数文字です。
     */
    private static char[] SYMBOLS = new char[]{'α', 'β', 'γ', 'δ'};

    // member //////////////////////////////////////////////////////////////////
    /**
     * 変数の値 NaNだと未設定として区別する
     */
    public float value = Float.NaN;
    /**
     * 変数添字を表す番号(1-4)
     */
    private int index = -1;

    // constructor /////////////////////////////////////////////////////////////
    /**
     * 無効化のコンストラクタ
     */
    private Variable() {
        // Construction without an index is refused; instances come only through of.
        throw new ApplicationBug("添字は指定してインスタンス化しなければならない");
    }

    /**
     * @param i 変数の添字を表す番号
     */
    private Variable(final int i) {
        // The index picks both the CACHE slot and the letter that text shows.
        this.precedence = 1;
        this.index = i;
    }

    /**
     * 添字に対応する変数を返す。
     *
     * @param i 変数の添字を表す番号
     * @return 生成済みの変数か、新しくインスタンスを生成して返す。
     */
    public static Variable of(final int i) {
        // Indices 1 to 4 are stored at slots 0 to 3: of(2) fills CACHE[1] on first use and returns
        // that same object on every later call.
        if (0 < i && i <= 4) {
            if (null == CACHE[i - 1]) {
                CACHE[i - 1] = new Variable(i);
            }
            return CACHE[i - 1];
        } else {
            throw new ApplicationBug("変数の添字は1-4まで");
        }
    }

    // override ////////////////////////////////////////////////////////////////

    @Override
    public final float value() {
        return this.value;
    }

    @Override
    public final String text() {
        // An unset index 2 shows β; after value is set to 3 it shows 3.0.
        return Float.isNaN(this.value) ? String.valueOf(SYMBOLS[this.index - 1])
                : Float.toString(this.value);
    }

}
