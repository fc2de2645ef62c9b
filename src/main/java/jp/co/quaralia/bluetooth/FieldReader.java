/*
 * Extracts numeric field values from a device's byte buffer according to a CustomFormat. With
 * terminator type 0 and no regex, the buffer holds one field, read from its current position.
 * Otherwise a RegexMatcher built from the format's pattern matches each loaded buffer, and the
 * chosen MatchPath gives each field's start and end offsets. A subclass calls load_buffer with
 * fresh data, and readFloat is then called with indices below size.
 */
package jp.co.quaralia.bluetooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Collection;
import java.util.Iterator;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3android.regex.MatchPath;
import jp.co.quaralia.z3android.regex.RENotAcceptable;
import jp.co.quaralia.z3android.regex.RegexMatcher;

/**
 * STRM_FORMAT_CUSTOM形式でのデータ取得に必要な設定及びデータバッファ。
 * それぞれの数値型と文字コードで読み取れるようにする。
 */
public abstract class FieldReader implements ValueReader {
	/** バイナリ型のデータバッファ */
	private ByteBuffer buffer = null;

	/** 文字コードに変換した場合のデータを読み込むためのバッファ */
	private CharBuffer charBuffer
							= CharBuffer.allocate(BinarySource.BUFFER_SIZE);

	/** UTF-8のデコーダー */
	private CharsetDecoder decoder
							= Charset.forName("UTF-8").newDecoder();

	/** 正規表現マッチャー*/
	private RegexMatcher records = null;
	/** マッチしたフィールド情報 */
	private MatchPath currentRecord = null;

	/** データのフォーマットフィールドの設定 */
	private CustomFormat format = null;

	/**
	 * The matcher is built only for terminated or regex formats. In single-field mode records
	 * stays null, which is why size and load_buffer test the same condition before using it.
	 */
	public FieldReader(CustomFormat fmt) throws RENotAcceptable {
		format = fmt;
		// 文字型、あるいは正規表現指定の場合行/フィールド情報の処理を行う
		if(format.getTerminator().getType() != 0 || format.isUseRegex())
			records = format.getPattern().getParsed();
	}

	/**
	 * データバッファから項目番号に対応する値を取り出す。<br>
	 * 配列インデックスと設定ファイルの項目番号は一致することが前提。<br>
	 * @return 配列インデックスに対応する位置から取り出したデータ
	 */
	@Override
	public float readFloat(int n) {
		if(buffer == null)
			throw new ApplicationBug("\u5024\u3092\u53d6\u308a\u51fa\u3059\u305f\u3081\u306e\u30d0\u30c3\u30d5\u30a1\u304cnull");
		// once marks single-field mode. Binary fields are then read at the buffer's current
		// position, and text fields are decoded from there up to the limit.
		boolean once = format.getTerminator().getType() == 0 && !format.isUseRegex();
		float value = 0f;
		// Binary types 1 to 6 use absolute gets, so the buffer position does not move. Types 4 and
		// 6 read a long or a double and narrow it to float, so large values are rounded.
		switch(format.get_binary_field_def(n).type) {
		case 6: {
			int position =  once? buffer.position(): currentRecord.slots[n].start;
			// order() changes the shared buffer itself, so each multi-byte branch sets the byte
			// order explicitly before reading.
			if(format.get_binary_field_def(n).little_endian)
				value = (float)buffer.order(ByteOrder.LITTLE_ENDIAN).getDouble(position);
			else
				value = (float)buffer.order(ByteOrder.BIG_ENDIAN).getDouble(position);
			} break;
		case 5: {
			int position =  once? buffer.position(): currentRecord.slots[n].start;
			if(format.get_binary_field_def(n).little_endian)
				value = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat(position);
			else
				value = buffer.order(ByteOrder.BIG_ENDIAN).getFloat(position);
			} break;
		case 4: {
			int position =  once? buffer.position(): currentRecord.slots[n].start;
			if(format.get_binary_field_def(n).little_endian) 
				value = (float)buffer.order(ByteOrder.LITTLE_ENDIAN).getLong(position);
			else
				value = (float)buffer.order(ByteOrder.BIG_ENDIAN).getLong(position);
			} break;
		case 3: {
			int position =  once? buffer.position(): currentRecord.slots[n].start;
			long raw;
			// Example: the bytes FF FF FF FE read as int -2. For an unsigned field, -2 +
			// 4294967296 gives 4294967294, and converting that to float rounds it to 4294967296.
			if(format.get_binary_field_def(n).little_endian)
				raw = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(position);
			else
				raw = buffer.order(ByteOrder.BIG_ENDIAN).getInt(position);
			// 符号なし指定の場合は32ビット符号なしとして扱う
			value = !format.get_binary_field_def(n).signed && raw < 0 ? raw + 4294967296L : raw;
			} break;
		case 2: {
			int position =  once? buffer.position(): currentRecord.slots[n].start;
			int raw;
			// Example: little-endian bytes 34 12 give 0x1234 = 4660. The bytes FF FF give -1, or
			// 65535 when the field is unsigned.
			if(format.get_binary_field_def(n).little_endian)
				raw = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort(position);
			else
				raw = buffer.order(ByteOrder.BIG_ENDIAN).getShort(position);
			// 符号なし指定の場合は16ビット符号なしとして扱う
			value = !format.get_binary_field_def(n).signed && raw < 0 ? raw + 65536 : raw;
			} break;
		case 1: {
			int position =  once? buffer.position(): currentRecord.slots[n].start;
			// get returns a signed byte, so 0xFF arrives as -1 and becomes 255 for an unsigned
			// field.
			int raw = buffer.get(position);
			// 符号なし指定の場合は8ビット符号なしとして扱う
			if(!format.get_binary_field_def(n).signed && raw < 0)
				raw += 256;
			value = raw;
			} break;
		case 7:
			// Text types 7 to 11 decode UTF-8 into charBuffer, which is cleared first so no
			// earlier characters remain. For matched records the position and limit are narrowed
			// to the slot and restored afterwards, so later fields still see the whole buffer. In
			// single-field mode decoding consumes the buffer from its position.
			charBuffer.clear();
			if(!once) {
				int mark = buffer.position();
				int limit = buffer.limit();
				buffer.position(currentRecord.slots[n].start);
				buffer.limit(currentRecord.slots[n].end);
				decoder.decode(buffer, charBuffer, true);
				charBuffer.flip();
				buffer.limit(limit); 
				buffer.position(mark);
			} else {
				decoder.decode(buffer, charBuffer, true);
				charBuffer.flip();
			}
			value = Float.parseFloat(charBuffer.toString());
			break;
		case 8:
			charBuffer.clear();
			if(!once) {
				int mark = buffer.position();
				int limit = buffer.limit();
				buffer.position(currentRecord.slots[n].start);
				buffer.limit(currentRecord.slots[n].end);
				decoder.decode(buffer, charBuffer, true);
				charBuffer.flip();
				buffer.limit(limit); 
				buffer.position(mark);
			} else {
				decoder.decode(buffer, charBuffer, true);
				charBuffer.flip();
			}
			value = Integer.parseInt(charBuffer.toString().trim(), 10);
			break;
		case 9:
			charBuffer.clear();
			if(!once) {
				int mark = buffer.position();
				int limit = buffer.limit();
				buffer.position(currentRecord.slots[n].start);
				buffer.limit(currentRecord.slots[n].end);
				decoder.decode(buffer, charBuffer, true);
				charBuffer.flip();
				buffer.limit(limit); 
				buffer.position(mark);
			} else {
				decoder.decode(buffer, charBuffer, true);
				charBuffer.flip();
			}
			// Octal example: "17" parses as 15, and surrounding whitespace is trimmed first.
			value = Integer.parseInt(charBuffer.toString().trim(), 8);
			break;
		case 10:
			charBuffer.clear();
			if(!once) {
				int mark = buffer.position();
				int limit = buffer.limit();
				buffer.position(currentRecord.slots[n].start);
				buffer.limit(currentRecord.slots[n].end);
				decoder.decode(buffer, charBuffer, true);
				charBuffer.flip();
				buffer.limit(limit); 
				buffer.position(mark);
			} else {
				decoder.decode(buffer, charBuffer, true);
				charBuffer.flip();
			}
			// Hex example: "ff" parses as 255. A "0x" prefix is not accepted by parseInt here.
			value = Integer.parseInt(charBuffer.toString().trim(), 16);
			break;
		case 11:
			charBuffer.clear();
			if(!once) {
				int mark = buffer.position();
				int limit = buffer.limit();
				buffer.position(currentRecord.slots[n].start);
				buffer.limit(currentRecord.slots[n].end);
				decoder.decode(buffer, charBuffer, true);
				charBuffer.flip();
				buffer.limit(limit); 
				buffer.position(mark);
			} else {
				decoder.decode(buffer, charBuffer, true);
				charBuffer.flip();
			}
			// Integer.decode takes the radix from the text: "0x1F" gives 31, "017" gives 15 and
			// "17" gives 17.
			value = Integer.decode(charBuffer.toString().trim());
			break;
		default:
			// Any other type code throws ApplicationBug with the code appended.
			throw new ApplicationBug("\u30de\u30c3\u30c1\u306e\u89e3\u91c8\u3092\u8868\u3059\u5b9a\u6570\u304c\u4e0d\u6b63:"
										+format.get_binary_field_def(n).type);
		}
		return value;
	}
	/**
	 * バイナリデータ形式の項目定義数を取得
	 * @return 項目定義数
	 */
	@Override
	public final int size() {
		// Single-field mode always reports one field. Otherwise the count is the matcher's group
		// count.
		return format.getTerminator().getType() == 0 && !format.isUseRegex()?
					1: records.getGroupCount();
	}

	/**
	 * バイトバッファ上のバイナリデータを読み込んで、フィールドと項目定義とマッチさせ、
	 * 読み取りデータの抽出範囲を設定し、データ値の参照を許可させる
	 * @param newBuffer デバイスから取得したデータのバイトバッファ
	 * @return 再生するデータが有ればtrue
	 */
	protected final boolean load_buffer(ByteBuffer newBuffer) {
		// A null buffer returns false, meaning there is no value yet. In single-field mode any
		// non-null buffer is accepted without inspection.
		if(newBuffer != null) {
			buffer = newBuffer;
			if(format.getTerminator().getType() != 0 || format.isUseRegex()) {
				// Matching restarts at the buffer's current position. A null match result makes
				// load_buffer return false.
				records.restart(newBuffer.position());
				Collection matches = records.match(newBuffer);
				if(matches != null) {
					// Each pass builds a fresh iterator, so currentRecord ends as the first
					// MatchPath in the collection. With zero groups currentRecord is left as it
					// was.
					for(int i = 0;records.getGroupCount() > i;i++) {
						Iterator it = matches.iterator();
						if(it.hasNext())
							currentRecord = (MatchPath) it.next();
					}
					return true;
				}
			} else return true;
		}
		return false;
	}
}
