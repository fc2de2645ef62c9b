/*
 * Draws three right-aligned lines in the bottom-right corner of the view: the lattice string, vMax
 * and vMin. onPlaneInfo rebuilds the texts, colours vMax and vMin with the alarm colour when their
 * restrict flag is set, recomputes positions and redraws. Positions depend on the view size and on
 * the text widths, so layoutText runs both from onSizeChanged and after every text change. The
 * constructors fill default texts from a fresh PlaneInfo_V2, so a layout pass before the first
 * onPlaneInfo already has text to measure.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import jp.co.quaralia.bluetooth.DeviceEnvironment;
import jp.co.quaralia.bluetooth.PlaneInfoReceiver;
import jp.co.quaralia.z3dv.widget.R;
import jp.co.quaralia.z3android.configuration.PlaneInfo_V2;

public class GraphPlaneInfoView extends View implements PlaneInfoReceiver {
  /**
   * Vertical gap in pixels between two lines; it is used both for the baselines and for the
   * measured height.
   */
  private static int verticalMargin = 10;

  /**
   * Prints at most six fraction digits and drops trailing zeros, so 1.5 becomes "1.5" and 2.0
   * becomes "2".
   */
  private final NumberFormat numberFormat = new DecimalFormat("#######.######");
  private Paint labelPaint = new Paint();
  private Paint maxPaint = new Paint();
  private Paint minPaint = new Paint();
  private String labelText = "";
  private String maxText = "";
  private String minText = "";
  /**
   * Set once in initPaints from labelPaint and used as the height of all three lines, since all
   * three paints use text size 22.
   */
  private int lineHeight = -1;
  private float labelX = 0;
  private float labelY = 0;
  private float maxX = 0;
  private float maxY = 0;
  private float minX = 0;
  private float minY = 0;
  private Resources resources = null;
  
  public GraphPlaneInfoView(final Context context) {
    super(context);
    initPaints(context);
  }
  public GraphPlaneInfoView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initPaints(context);
  }
  public GraphPlaneInfoView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    initPaints(context);
  }

  /**
   * Right-aligns each text against the right padding, using its measured width, and stacks the
   * baselines upward from the bottom padding: vMin on the bottom edge, vMax one line and one
   * margin above it, the label two lines and two margins above it.
   */
  private void layoutText() {
    Rect labelRect = new Rect();
    Rect maxRect = new Rect();
    Rect minRect = new Rect();

    labelPaint.getTextBounds(labelText, 0, labelText.length(), labelRect);
    maxPaint.getTextBounds(maxText, 0, maxText.length(), maxRect);
    minPaint.getTextBounds(minText, 0, minText.length(), minRect);
    // The mask keeps the low 30 bits, which leaves any ordinary width unchanged; for example,
    // width 300, text width 100 and padding 0 give x = 200.
    labelX = ((getWidth() & 0x3fffffff) - (labelRect.right - labelRect.left) - getPaddingRight());
    // For example, height 120, lineHeight 26, margin 10 and padding 0 give label y 48, vMax y 84
    // and vMin y 120.
    labelY = ((getHeight() & 0x3fffffff) - (lineHeight << 1) - (verticalMargin << 1) - getPaddingBottom());
    maxX = ((getWidth() & 0x3fffffff) - (maxRect.right - maxRect.left) - getPaddingRight());
    maxY = ((getHeight() & 0x3fffffff) - lineHeight - verticalMargin - getPaddingBottom());
    minX = ((getWidth() & 0x3fffffff) - (minRect.right - minRect.left) - getPaddingRight());
    minY = ((getHeight() & 0x3fffffff) - getPaddingBottom());
  }
  
  private void initPaints(final Context context) {
    resources = context.getApplicationContext().getResources();
    labelPaint.setTextSize(22);
    labelPaint.setColor(DeviceEnvironment.getColor(resources, R.color.planeinfo_value));
    labelPaint.setAntiAlias(true);

    maxPaint.setTextSize(22);
    maxPaint.setColor(DeviceEnvironment.getColor(resources, R.color.planeinfo_threshold));
    maxPaint.setAntiAlias(true);
    minPaint.setTextSize(22);
    minPaint.setColor(DeviceEnvironment.getColor(resources, R.color.planeinfo_threshold));
    minPaint.setAntiAlias(true);

    // Font ascent is negative, so descent minus ascent is the full line height.
    lineHeight = labelPaint.getFontMetricsInt().descent - labelPaint.getFontMetricsInt().ascent;

    // Fills the texts with defaults so onSizeChanged can lay them out before the first
    // onPlaneInfo.
    updateTexts(new PlaneInfo_V2());
  }

  private void updateTexts(final PlaneInfo_V2 planeInfo) {
    labelText = "M:" + planeInfo.getLatticeString();
    // vMax and vMin use the shared numberFormat; the label uses the plane info's own lattice
    // string.
    maxText = "vMax:" + numberFormat.format(planeInfo.value_max);
    minText = "vMin:" + numberFormat.format(planeInfo.value_min);
  }

  @Override
  public final void onPlaneInfo(final PlaneInfo_V2 planeInfo) {
    updateTexts(planeInfo);
    // The restrict flags are checked on every update, so the colour returns to the threshold
    // colour once a flag is cleared.
    if (planeInfo.restrict_max) {
      maxPaint.setColor(DeviceEnvironment.getColor(resources, R.color.planeinfo_alarm));
    } else {
      maxPaint.setColor(DeviceEnvironment.getColor(resources, R.color.planeinfo_threshold));
    }
    if (planeInfo.restrict_min) {
      minPaint.setColor(DeviceEnvironment.getColor(resources, R.color.planeinfo_alarm));
    } else {
      minPaint.setColor(DeviceEnvironment.getColor(resources, R.color.planeinfo_threshold));
    }
    // New texts can change width, so the positions must be recomputed before invalidate() asks for
    // a redraw.
    layoutText();
    invalidate();
  }
  
  @Override
  public void onDraw(final Canvas canvas) {
    canvas.drawText(labelText, labelX, labelY, labelPaint);
    canvas.drawText(maxText, maxX, maxY, maxPaint);
    canvas.drawText(minText, minX, minY, minPaint);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
 
    int desiredWidth = getMeasuredWidth();
    // The width comes from the default measurement; the height fits three lines and two margins,
    // for example 26 * 3 + 20 = 98 plus padding.
    int desiredHeight = getPaddingTop() + (lineHeight * 3) + (verticalMargin << 1) + getPaddingBottom();
    
    setMeasuredDimension(desiredWidth, desiredHeight);
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    // Positions depend on getWidth() and getHeight(), so they are recomputed whenever the size
    // changes.
    layoutText();
  }
}
