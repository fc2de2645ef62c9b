/*
 * Row view whose static block builds one ByteCell for each of the 256 byte values, each labelled
 * with two lowercase hex digits, measures each with a shared white 32 px anti-aliased text paint
 * and records the widest glyph. onDraw fills the whole canvas black. onMeasure sizes the row to
 * one full text line plus vertical padding.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.co.quaralia.bluetooth.BinarySource;
import jp.co.quaralia.z3android.regex.ByteCell;

public class RawBinaryRow extends TextView {
  private static final int whiteColor = Color.argb(255, 255, 255, 255);
  private static final int blackColor = Color.argb(255, 0, 0, 0);
  private static ByteCell[] glyphs = new ByteCell[256];
  private static float maxGlyphWidth = 0;
  private static Paint textPaint = new Paint();
  private static Paint fillPaint = new Paint();
  private static float lineSpacing = 0;
  static {
    textPaint.setColor(whiteColor);
    textPaint.setTextSize(32);
    textPaint.setAntiAlias(true);
    fillPaint.setColor(blackColor);
    fillPaint.setStyle(Paint.Style.FILL);
    ByteCell glyphCell = null;
    // For example, byte 10 becomes the cell "0a"; a cell's width is the sum of its per-character
    // widths, and the largest sum is kept.
    for (int loop = 0; (256 > loop); loop++) {
      glyphCell = new ByteCell(String.format("%02x", loop));
      glyphCell.measure(textPaint);
      glyphs[loop] = glyphCell;
      float width = 0;
      for (int scan = 0; (glyphCell.length() > scan); scan++) {
        width += glyphCell.getWidths()[scan];
      }
      if (maxGlyphWidth < width) {
        maxGlyphWidth = width;
      }
    }
    lineSpacing = 6;
    glyphCell.getHeight();
  }
  private BinarySource dataSource = null;
  public RawBinaryRow(final Context context) {
    super(context);
  }
  public RawBinaryRow(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }
  public RawBinaryRow(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }
  @Override
  public void onDraw(final Canvas canvas) {
    // 一気に最上部でクリア
    canvas.drawColor(blackColor);
  }
  
  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The top and bottom font metrics are used instead of ascent and descent, so the row also fits
    // glyphs that extend past the normal line; top is negative, so bottom minus top is the full
    // span.
    int desiredHeight = getPaddingTop() + textPaint.getFontMetricsInt().bottom - 
        textPaint.getFontMetricsInt().top + getPaddingBottom();
    setMeasuredDimension(widthMeasureSpec, desiredHeight);
  }
}
