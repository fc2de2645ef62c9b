/*
 * Decodes a byte range as UTF-8 and matches the whole text against the slicing format's regular
 * expression, keeping capture group 1 as the field text. readFloat then converts that text
 * according to the format's field type. Subclasses decide which bytes go to parse and when.
 */
package jp.co.quaralia.bluetooth;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.quaralia.z3android.configuration.CustomFormat;

/**
 * 正規表現を用いてパースを行う。
 */
public abstract class FieldValueReader implements ValueReader {
	private CustomFormat format = null;
	private Pattern pattern = null;
	/**
	 * Text of group 1 from the last successful match. A failed match leaves the previous text in
	 * place.
	 */
	private String matched = null;
	private CharBuffer charBuffer = CharBuffer.allocate(BinarySource.BUFFER_SIZE);
	private CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
	/**
	 * スライス設定書式からパーサを生成する。
	 * @param pattern　構成ファイルから読みだされた設定書式
	 */
	public FieldValueReader(final CustomFormat pattern) {
		this.format = pattern;
		this.pattern = pattern.getPattern().getPattern();
	}
	/**
	 * マッチングした文字列をフィールドの型設定に従って数値として読み込む
	 * @param index フィールドの位置
	 * @return 読み込んだ値
	 */
	@Override
	public final float readFloat(final int index) {
		if (matched == null) {
			throw (new ApplicationBug("マッチした文字列がnull"));
		}
		// Field type codes: 1 float, 2 decimal, 3 octal, 4 hex, 5 Integer.decode with its 0x, # or
		// leading-0 prefixes. Example: " 1f " under type 4 trims to "1f" and gives 31.0.
		switch (this.format.get_field_type(index)) {
		case 1:
			return Float.parseFloat(matched);
		case 2:
			return (float)Integer.parseInt(matched.trim(), 10);
		case 3:
			return (float)Integer.parseInt(matched.trim(), 8);
		case 4:
			return (float)Integer.parseInt(matched.trim(), 16);
		case 5:
			return (float)Integer.decode(matched.trim());
		default:
			throw (new ApplicationBug("マッチの解釈を表す定数が不正:" + this.format.get_field_type(index)));
		}
	}
	@Override
	public final int size() {
		// One field per match.
		return 1;
	}
	/**
	 * 正規表現を用いた解析を行う。
	 * hasNextがチェックする範囲は各派生クラスが設定する
	 * マッチング結果の文字列をフィールドとして保持する
	 * @return マッチしたときはtrue
	 */
	protected final boolean parse(final ByteBuffer buffer) {
		boolean result = false;
		if (buffer != null) {
			((Buffer) charBuffer).clear();
			// Decoding advances the byte buffer's position; flip then limits charBuffer to the
			// decoded characters, which matches() must cover in full.
			decoder.decode(buffer, charBuffer, true);
			((Buffer) charBuffer).flip();
			String found;
			Matcher matcher;
			if (charBuffer != null && (matcher = pattern.matcher(charBuffer)).matches()) {
				matched = matcher.group(1);
				found = matched;
			} else {
				found = null;
			}
			if (found != null) {
				result = true;
			}
		}
		return result;
	}
}
