/*
 * Layout that hides itself when it receives a toggle; it sets GONE whatever the new state is, so
 * toggling back does not show it again.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MarkInterpretation extends LinearLayout implements OnToggleListener {
  public MarkInterpretation(final Context context) {
    super(context);
  }
  public MarkInterpretation(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }
  @Override
  public final void onToggled(final boolean newState) {
    setVisibility(GONE);
  }
}
