/*
 * Draws one byte value as a rounded, outlined box holding its two-digit hex text. measure must run
 * before any drawing, because it records the paint, sizes the box in boxF and captures the text
 * bounds used for centring. draw keeps the measured width, while drawWithWidth lets a caller
 * stretch the box to a wider column; both work on the drawBox copy, so boxF keeps the measured
 * size across draws.
 */
package jp.co.quaralia.z3android.regex;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.DeviceEnvironment;

/**
 * バイト値を表示するセル
 */
public final class ByteCell extends TextUnit
{
	// ------------------------------------------------------------
	// 表示対象のバイト値の文字列表現
	// ------------------------------------------------------------
	private String hex = null;

	// ------------------------------------------------------------
	// 表示矩形領域(拡大再表示の計算を省略するため)
	// ------------------------------------------------------------
	private RectF boxF = new RectF();

	// ------------------------------------------------------------
	// 枠表示矩形領域(同上)
	// ------------------------------------------------------------
	private RectF drawBox = new RectF();

	// ------------------------------------------------------------
	// 文字列のバウンダリ一時格納用
	// ------------------------------------------------------------
	private Rect textBounds = new Rect();

	// ------------------------------------------------------------
	// 文字列幅の取得用
	// ------------------------------------------------------------
	private float width[] = new float[] { 0 };

	// ------------------------------------------------------------
	// 文字表示に使うペイント
	// ------------------------------------------------------------
	private Paint paint = null;

	/**
	 * バイト値の文字列表現を保持したバイトセルクラス
	 */
	public ByteCell(String hex) {
		// The superclass stores the text as both name and display text; the format check can only
		// follow the super call, so a value such as "0A" or "f" is stored and then rejected.
		super(hex, hex);
		if (!hex.matches("[0-9a-f][0-9a-f]")) {
			throw new ApplicationBug("バイト要素の書式が不正:" + hex);
		}
		this.hex = hex;
	}

	/**
	 * キャンバスの指定X,Y座標からこのセルを表示する。セル幅は固定
	 * 
	 * @param canvas
	 *            表示画面のキャンバス
	 * @param to_x
	 *            表示X座標
	 * @param to_y
	 *            表示Y座標
	 */
	public final void draw(Canvas canvas, float to_x, float to_y) {
		this.drawWithWidth(canvas, to_x, to_y, this.boxF.width());
	}

	/**
	 * キャンバスを介して指定X,Y座標から指定幅となる様に拡大してこのセルを表示する
	 * 
	 * @param canvas
	 *            表示画面のキャンバス
	 * @param to_x
	 *            表示X座標
	 * @param to_y
	 *            表示Y座標
	 * @param width
	 *            表示幅
	 */
	public final void drawWithWidth(Canvas canvas, float to_x, float to_y,
			float width) {

		Paint fill = DeviceEnvironment.getFillPaint();
		Paint stroke = DeviceEnvironment.getStrokePaint();

		this.drawBox.set(this.boxF);
		// Only the right edge moves, so the height stays as measured while the width becomes
		// exactly the requested one.
		this.drawBox.right = this.drawBox.left + width;

		this.drawBox.offset(to_x, to_y);

		// Fill is drawn before stroke so the outline stays visible on top of the background.
		canvas.drawRoundRect(this.drawBox, 3, 3, fill);
		canvas.drawRoundRect(this.drawBox, 3, 3, stroke);

		// Centres the text horizontally; e.g. box width 30, bounds width 14, bounds.left 1 gives x
		// = to_x + 15 - 7 - 1 = to_x + 7. Ascent is negative, so subtracting it puts the baseline
		// one ascent below the 3-pixel top padding.
		canvas.drawText(this.hex, to_x + (this.drawBox.width() / 2)
				- (this.textBounds.width() / 2.0F) - this.textBounds.left,
				to_y + 3 - this.paint.getFontMetrics().ascent, this.paint);
	}

	/**
	 * この要素文字列の文字サイズを測る
	 * 
	 * @param paint
	 *            測定用のペイント
	 */
	@Override
	public final void measure(Paint paint) {
		super.measure(paint);

		this.paint = paint;

		this.boxF.left = 0;
		this.boxF.top = 0;
		// Width is the text width plus 3 padding on each side, and height adds 3 above and below
		// the descent-minus-ascent span.
		this.boxF.right = this.paint.measureText(this.hex)
				+ 3 + 3;
		this.boxF.bottom = this.paint.getFontMetrics().descent
				- this.paint.getFontMetrics().ascent + 6;

		width[0] = this.boxF.width();

		this.paint.getTextBounds(this.hex, 0, this.hex.length(), this.textBounds);
	}

	/**
	 * 計測された幅を返す
	 * @return 計測された幅の入った配列
	 */
	@Override
	public final float[] getWidths() {
		// Returns the internal single-element array itself, so callers see the width written by
		// later measure calls.
		return this.width;
	}

	/**
	 * 計測された幅の合計値を渡す。文字列に幅は１つなので、その幅の値
	 * @return 計測された幅の合計値
	 */
	@Override
	public final float getTotalWidth() {
		return this.width[0];
	}

	/**
	 * この要素文字列のY軸上の表示サイズを返す
	 * @return 計測された高さのサイズ
	 */
	@Override
	public final float getHeight() {
		return this.boxF.height();
	}

	/**
	 * 文字列の長さはこのクラスでは１固定
	 * @return 文字列の長さ(すなわち、1)
	 */
	@Override
	public final int length() {
		// The cell counts as one unit even though its text has two characters.
		return 1;
	}

	/**
	 * このセルの持つバイト値を返す
	 * @return バイト値の文字列
	 */
	@Override
	public final String toString() {
		return this.hex;
	}
}
