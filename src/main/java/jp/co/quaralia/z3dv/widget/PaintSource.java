package jp.co.quaralia.z3dv.widget;

import android.graphics.Paint;

import jp.co.quaralia.z3android.regex.TextUnit;

/**
 * Implementers return a Paint and insert the TextUnit handed to them.
 */
public interface PaintSource {
    /**
     * ペイントを取得すること。
     * @return ペイント
     */
    Paint getPaint();

    /**
     * TextUnitを登録すること。
     * @param atom TextUnit
     */
    void insertAtom(TextUnit atom);
}
