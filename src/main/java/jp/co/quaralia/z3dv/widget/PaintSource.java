package jp.co.quaralia.z3dv.widget;

import android.graphics.Paint;

import jp.co.quaralia.z3android.regex.TextUnit;

/**
 * Implementers return a Paint and accept the TextUnit registered with them.
 */
public interface PaintSource {
    /**
     * ペイントを取得すること。
     * @return ペイント
     */
    Paint getPaint();

    /**
     * TextUnitを登録すること。
     * @param source TextUnit
     */
    void setSource(TextUnit source);
}
