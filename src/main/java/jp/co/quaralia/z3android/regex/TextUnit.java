/*
 * Holds a named piece of text and, after measure, its per-character widths, their sum and its
 * pixel bounds for layout with an Android Paint.
 */
package jp.co.quaralia.z3android.regex;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 
 * 個々の要素文字列と幅などを持つ単位クラス
 */
public class TextUnit {
	private float[] widths = null;
	private float totalWidth = 0;
	private Rect bounds = new Rect();
	private String name = null;
	private CharSequence text = null;

	public TextUnit(String name, CharSequence operator) {
		this.name = name;
		this.text = operator;
	}

	public void measure(Paint paint) {
		// Until measure runs, getWidths returns null and getHeight returns 0 from the empty Rect.
		this.widths = new float[this.text.length()];
		paint.getTextWidths(text, 0, text.length(), this.widths);
		paint.getTextBounds(text.toString(), 0, text.length(), this.bounds);
		// totalWidth is reset before summing so measuring again with another paint does not add to
		// the old total.
		this.totalWidth = 0;
		for (int i = 0; widths.length > i; i++) {
			totalWidth += widths[i];
		}
	}

	/**
	 * 計測された幅を返す
	 * @return 計測された幅の入った配列
	 */
	public float[] getWidths() {
		return this.widths;
	}

	/**
	 * 計測された幅の合計値
	 * @return 計測された幅の合計
	 */
	public float getTotalWidth() {
		return this.totalWidth;
	}

	/**
	 * 文字列の高さを返す。
	 * 
	 * @return 計測された高さのサイズ
	 */
	public float getHeight() {
		return this.bounds.height();
	}

	/**
	 * 要素文字の長さ
	 * @return 文字の長さ
	 */
	public int length() {
		return this.text.length();
	}

	/**
	 * この要素文字列名を返す
	 * @return 名前の文字列
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * この要素文字列を返す
	 * @return 要素文字列
	 */
	public final String getText() {
		return text.toString();
	}
}
