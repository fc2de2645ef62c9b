package jp.co.quaralia.z3dv.util;

import android.app.Activity;
import android.graphics.Rect;

import jp.co.quaralia.z3android.formula.Addition;
import jp.co.quaralia.z3android.formula.BinaryOperator;
import jp.co.quaralia.z3android.formula.Division;
import jp.co.quaralia.z3android.formula.Multiplication;
import jp.co.quaralia.z3android.formula.Subtraction;

/**
 * アプリの補助関数群
 */
public final class AppHelper {

    /**
     * 演算子の記号から新しい二項演算子を作る。ノードはそれぞれのオペランドを持つので毎回新しく作る。
     *
     * @param symbol 演算子の記号（＋ − × ÷）
     * @return 二項演算子。演算子でない記号の場合はnull
     */
    public static BinaryOperator newBinaryOperator(final String symbol) {
        if ("\uff0b".equals(symbol)) {
            return new Addition();
        } else if ("\u2212".equals(symbol)) {
            return new Subtraction();
        } else if ("\u00d7".equals(symbol)) {
            return new Multiplication();
        } else if ("\u00f7".equals(symbol)) {
            return new Division();
        }
        return null;
    }

    /** ステータスバーの高さ (px) */
    private static int statusBarHeight = 0;

    /**
     * 画面のステータスバーの高さを測り直す。レイアウトし直す前に呼ぶ。
     *
     * @param activity 対象の画面
     */
    public static void measureStatusBarHeight(final Activity activity) {
        final Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        statusBarHeight = frame.top;
    }

    /**
     * @return 最後に測ったステータスバーの高さ (px)
     */
    public static int getStatusBarHeight() {
        return statusBarHeight;
    }
}
