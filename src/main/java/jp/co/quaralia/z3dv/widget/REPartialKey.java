/*
 * Text key bound to one part string and acting as its own click listener; each click passes that
 * part to the registered PartSelectListener's createAtom.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class REPartialKey extends TextView implements View.OnClickListener {
  private PartSelectListener partListener = null;
  private String part = null;

  public REPartialKey(final Context context) {
    super(context);
    // Without XML attributes the key falls back to "#".
    bindPart("#");
  }
  public REPartialKey(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    // A null namespace reads the plain, unprefixed "part" attribute; when it is absent the key
    // uses "#".
    String attributePart = attrs.getAttributeValue(null, "part");
    bindPart((attributePart == null) ? "#" : attributePart);
  }
  public REPartialKey(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    String attributePart = attrs.getAttributeValue(null, "part");
    bindPart((attributePart == null) ? "#" : attributePart);
  }
  private void bindPart(final String newPart) {
    part = newPart;
    setOnClickListener(this);
  }
  public final void setPartListener(final PartSelectListener listener) {
    partListener = listener;
  }
  @Override
  public void onClick(final View view) {
    // partListener is used without a null check, so setPartListener must be called before the key
    // can be clicked.
    partListener.createAtom(part);
  }

}
