/*
 * Reads one value per record from a ValueReader and applies the format's optional translate
 * formula, with the value bound to the shared variable α. The formula is parsed once in the
 * constructor. read locks α so that only one thread at a time sets it, evaluates the formula and
 * resets it.
 */
package jp.co.quaralia.bluetooth;

import java.nio.charset.CharacterCodingException;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3android.formula.FormulaNotAcceptable;
import jp.co.quaralia.z3android.formula.FormulaParser;
import jp.co.quaralia.z3android.formula.Node;
import jp.co.quaralia.z3android.formula.Variable;

/**
 * 1つのデータの受け取り先。<br>
 * 書式(CustomFormat)のパーサで1レコードを読み、書式の変換式(α = 読んだ値)を当てはめた値を返す。
 */
public final class DataHub {
	private ValueReader reader = null;
	/** 変換式。無効な場合はnull */
	private Node formula = null;

	public DataHub(final CustomFormat format, final ValueReader reader) {
		this.reader = reader;
		if (format.getTranslateFormula().isEnabled()) {
			try {
				formula = FormulaParser.getInstance().parse(format.getTranslateFormula().toString());
			} catch (final FormulaNotAcceptable e) {
				// An enabled formula that does not parse is treated as a programming error, not a
				// user error.
				throw new ApplicationBug("変換式が不正", e);
			}
		}
	}

	/** 次のレコードがあればtrue */
	public final boolean hasNext() {
		try {
			return reader.hasNext();
		} catch (final CharacterCodingException e) {
			// A decoding error ends the stream as if no records remained.
			return false;
		}
	}

	/**
	 * レコードの先頭フィールドを読み、変換式を当てはめてvalues[channel]に入れる。
	 * (フィールドを読むとレコードが消費されるパーサがあるので、読むのは1回だけ)
	 */
	public final void read(final int channel, final float[] values) {
		float value = Float.NaN;
		try {
			value = reader.readFloat(0);
		} catch (final NumberFormatException e) {
			// 数値として読めないレコードはNaN (TerminatedFieldReaderと同じ)
		}
		if (null != formula) {
			final Variable alpha = Variable.of(1);
			synchronized (alpha) {
				alpha.value = value;
				try {
					value = formula.value();
				} catch (final ApplicationBug e) {
					// ０除算 (Divisionは式の検査では通り、計算の時に例外を出す)
					value = Float.NaN;
				}
				// 式の表示(α)に読み取り値が残らないよう未設定に戻す
				alpha.value = Float.NaN;
			}
		}
		values[channel] = value;
	}
}
