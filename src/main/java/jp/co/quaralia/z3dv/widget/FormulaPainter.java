/*
 * Receives formula key presses and supplies the Paint used for drawing.
 */
package jp.co.quaralia.z3dv.widget;

import android.graphics.Paint;

public interface FormulaPainter {
  void onFormulaKey(FormulaKey key);
  Paint getPaint();
}
