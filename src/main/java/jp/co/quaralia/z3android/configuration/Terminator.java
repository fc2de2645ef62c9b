/*
 * Finds where one record ends in the unconsumed bytes of a registered BinarySource queue, using
 * one of three rules: a fixed byte count, a regular expression over the UTF-8 decoded text, or a
 * binary pattern compiled to a DFA. The type, size and both pattern strings are serialized. The
 * compiled Pattern, the DFA, the queue link and the codec buffers are transient. Callers set the
 * queue with set_queue and run check_validity, which builds the Pattern or DFA, before calling
 * terminate. terminate consumes the matched bytes from the queue and returns the length, or -1
 * when no end is found yet.
 */
package jp.co.quaralia.z3android.configuration;

import android.content.res.Resources;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.quaralia.z3android.R;
import jp.co.quaralia.z3android.Z3Terminator;
import jp.co.quaralia.z3android.regex.DfaBuilder;
import jp.co.quaralia.z3android.regex.REDFA;
import jp.co.quaralia.z3android.regex.RENotAcceptable;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.BinarySource;
import jp.co.quaralia.bluetooth.DeviceEnvironment;

/**
 *	区切り
 */
public class Terminator
	implements Serializable
{
	private static final String TAG = "Z:CONF:Terminator";
	private static final long serialVersionUID = 1L;

	/**
	 * 終端検出処理での、戻り値のタイプ
	 */
	public static final int TERMINATE_RETURN_TYPE_NUM_CHARS  = 100; // 文字列に変換し、変換後の文字数を返します
	/**
	 * Both codes are checked at the top of terminate; for the fixed-size rule the result is the
	 * byte count either way.
	 */
	public static final int TERMINATE_RETURN_TYPE_NUM_BYTES  = 101; // byte[]に変換し、変換後のサイズを返します

	/**
	 *	区切りのタイプ: 固定サイズ
	 */
	public static final int TERMINATOR_TYPE_FIXED_SIZE        = 0;

	/**
	 *	区切りのタイプ: 文字列パターンにマッチ
	 */
	public static final int TERMINATOR_TYPE_STRING_PATTERN    = 1;

	/**
	 *	区切りのタイプ: バイナリパターンにマッチ
	 */
	public static final int TERMINATOR_TYPE_BINARY_PATTERN    = 2;

	private void dump(String s) {

	}

	/**
	 * set_type accepts only the three TERMINATOR_TYPE constants, while copy_from copies the value
	 * as given.
	 */
	private int type = TERMINATOR_TYPE_FIXED_SIZE; // 区切りのタイプ
	/**
	 * -1 is the unset value that isDefault expects; check_validity reports any value of zero or
	 * below for the fixed-size type.
	 */
	private int fixed_size = -1;
	private String string_pattern = "";
	private String binary_pattern = "";

	/**
	 * Default deserialization leaves transient fields at null or zero without running their
	 * initializers, so the UTF-8 codecs and work buffers are rebuilt here. pattern, dfa and queue
	 * stay null, and q_idx stays 0, until check_validity and set_queue run again.
	 */
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		decoder = Charset.forName("UTF-8").newDecoder();
		encoder = Charset.forName("UTF-8").newEncoder();
		decoded = CharBuffer.allocate(BinarySource.BUFFER_SIZE);
		encoded = ByteBuffer.allocate(BinarySource.BUFFER_SIZE);
	}

	//
	//	以下、コンパイル結果(transient)
	//
	private transient Pattern pattern = null;                                // 区切りパターン(文字列版)のコンパイル済み表現
	private transient REDFA dfa = null;                                      // 区切りパターン(バイナリ版)のDFA表現
	private transient BinarySource queue = null;
	/**
	 * Index returned by queue.register(); it is passed to every queue call in this class.
	 */
	private transient int q_idx = -1;
	/**
	 * Work buffers of BinarySource.BUFFER_SIZE, reused by every terminate call on this object and
	 * cleared at the start of each use.
	 */
	private transient CharBuffer decoded = CharBuffer.allocate(BinarySource.BUFFER_SIZE);  /* 作業用 */
	private transient CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
	private transient CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
	private transient ByteBuffer encoded = ByteBuffer.allocate(BinarySource.BUFFER_SIZE);  /* 作業用 */

	/**
	 * True only when all four serialized fields still hold their initial values: fixed-size type,
	 * size -1, and both patterns empty.
	 */
	public final boolean isDefault() {
		if (TERMINATOR_TYPE_FIXED_SIZE != type) return false;
		if (-1 != fixed_size) return false;
		if (!("".equals(string_pattern))) return false;
		if (!("".equals(binary_pattern))) return false;
		return true;
	}

	public final String getStringPattern() { return string_pattern; }
	public final String getBinaryPattern() { return binary_pattern; }

	/**
	 * Builds the compiled form that terminate uses and records problems in vr instead of throwing;
	 * only an unknown type throws ApplicationBug.
	 */
	public void check_validity(ValidationReport vr) {
		Resources res = DeviceEnvironment.getResources();
		switch(type) {
		case TERMINATOR_TYPE_FIXED_SIZE: {
			if (0 >= fixed_size) vr.addMessage("ERROR_CATEGORY_TERMINATE_FIXED", res.getString(R.string.Terminator_invalidFixedSize));
			return;
		}

		case TERMINATOR_TYPE_STRING_PATTERN: {
			try {
				// An empty or null pattern is raised as RENotAcceptable so it reaches its own
				// catch and gets the null-string message rather than the syntax-error one.
				if (null == string_pattern || "".equals(string_pattern)) throw new RENotAcceptable(DeviceEnvironment.getResources().getString(R.string.Terminator_requiresStringPattern));
				this.pattern = Pattern.compile(string_pattern);
			} catch (PatternSyntaxException pse1) {
				vr.addMessage("ERROR_CATEGORY_TERMINATE_STRING", res.getString(R.string.Terminator_invalidPattern));
			} catch (RENotAcceptable re) { // null pointer or ""
				vr.addMessage("ERROR_CATEGORY_TERMINATE_STRING", res.getString(R.string.Terminator_null_string));
			}
			return;
		}

		case TERMINATOR_TYPE_BINARY_PATTERN: {
			try {
				this.dfa = DfaBuilder.compile(binary_pattern).toDfa();
				this.dfa.reset();
			} catch (RENotAcceptable re) {
				vr.addMessage("ERROR_CATEGORY_TERMINATE_BINARY", res.getString(R.string.Terminator_invalidBinaryPattern));
			}
			return;
		}

		default:
			throw new ApplicationBug("区切りのタイプが不正です");
		}
	}

	/**
	 * Copies only the four persisted settings; the transient Pattern, DFA and queue link are
	 * untouched, so check_validity must run again before terminate uses new patterns.
	 */
	public void copy_from(Z3Terminator src) {
		this.type           = src.getType();
		this.fixed_size     = src.getFixedSize();
		this.string_pattern = src.getStringPattern();
		this.binary_pattern = src.getBinaryPattern();
	}
	public void copy_from(Terminator src) { // ディープコピー
		this.type           = src.type;
		this.fixed_size     = src.fixed_size;
		this.string_pattern = src.string_pattern;
		this.binary_pattern = src.binary_pattern;
	}
	public final int getType() { return this.type; }
	public final int getFixedSize() { return this.fixed_size; }
	/**
	 * Compares the same four fields as isDefault, ignoring compiled and queue state; t must be
	 * non-null.
	 */
	public boolean same_contents(Terminator t) {
		if (t.type != type) return false;
		if (t.fixed_size != fixed_size) return false;
		if (!t.string_pattern.equals(string_pattern)) return false;
		if (!t.binary_pattern.equals(binary_pattern)) return false;
		return true;
	}
	public void set_binary_pattern_string(String s) { this.binary_pattern = s; }
	public void set_fixed_size(int fs) { this.fixed_size = fs; }
	/**
	 * Registers with q on every call and keeps the returned index for the later available, peek
	 * and consume calls.
	 */
	public void set_queue(BinarySource q) { this.queue = q; this.q_idx = this.queue.register(); }
	public void set_string_pattern_string(String s) { this.string_pattern = s; }
	public void set_type(int tt) {
		switch(tt) {
		case TERMINATOR_TYPE_FIXED_SIZE:
		case TERMINATOR_TYPE_STRING_PATTERN:
		case TERMINATOR_TYPE_BINARY_PATTERN:
			this.type = tt;
			return;
		default:
			throw new ApplicationBug("区切りのタイプが不正です");
		}
	}

	// queueの内容に対して、区切りパターンを適用し、
	// 該当した場合、queueから区切り位置までを消費し、
	// その長さ(rtntypeに応じて文字数またはバイト数)を返します。
	//
	// 区切り位置が見つからない場合は、-1を返します。
	// パターンマッチング処理の結果は、queueのデータの変化として
	// 表現されています。
	//
	public int terminate(int rtntype)
		throws CharacterCodingException
	{
		// -1 means no terminator was found, and in that case nothing is consumed from the queue.
		int rtn  = -1;

		if (TERMINATE_RETURN_TYPE_NUM_BYTES != rtntype
			&& TERMINATE_RETURN_TYPE_NUM_CHARS != rtntype) throw new ApplicationBug("戻り値のタイプが不正");

		switch (type) {

		case TERMINATOR_TYPE_FIXED_SIZE: {
			// 区切り文字数が指定されたタイプの終端検出
			// 指定バイト数があれば、そのバイト数を返す。
			// 指定バイト数に満たない場合は-1。
			if (fixed_size <= queue.available(q_idx)) {
				// With fixed_size 8, five available bytes give -1 and leave the queue alone;
				// twelve available bytes consume the first 8 and return 8 for either return type.
				queue.consume(q_idx, this.fixed_size);
				rtn = this.fixed_size;
			} else {
				// なにもしない
			}
			break;
		}

		case TERMINATOR_TYPE_STRING_PATTERN: {
			rtn = terminate_with_string_pattern(rtntype);
			break;
		}

		// バイナリパターンを指定した場合(直前2バイトが0d0aのような場合)
		case TERMINATOR_TYPE_BINARY_PATTERN: {
			// 文字列に変換し、変換後の文字数を返します
			if (TERMINATE_RETURN_TYPE_NUM_CHARS == rtntype) {
				// The scan restarts from the first unconsumed byte on every call, so the DFA is
				// reset first and each byte is also copied into encoded so it can be decoded on a
				// match.
				int q_used = queue.available(q_idx);
				if (0 != q_used) {
					dfa.reset();
					encoded.clear();
					for (int i = 0; q_used > i; i += 1) {
						// addStartPath runs before each byte is fed to the DFA; a match counts
						// only when consume reports one and getMatchStart() is below
						// BinarySource.BUFFER_SIZE.
						dfa.addStartPath();
						byte b = queue.peek(q_idx, i);
						encoded.put(b);
						if (dfa.consume(b) && BinarySource.BUFFER_SIZE > dfa.getMatchStart()) {
							// getStepCount() gives the number of bytes to consume from the queue;
							// the DFA is reset before consuming so the next call starts fresh.
							int plen = dfa.getStepCount();
							dfa.reset();
							encoded.flip();
							// The bytes copied so far are decoded as UTF-8 and their character
							// count returned: for AB followed by 0d0a that is 4 bytes and 4
							// characters. A malformed sequence throws CharacterCodingException out
							// of terminate.
							rtn = decoder.decode(encoded).remaining();
							queue.consume(q_idx, plen);
							break;
						}
					}
				}
				break;
			}
			else { // TERMINATE_RETURN_TYPE_NUM_BYTES == rtntype
				int q_used = queue.available(q_idx);
				if (0 != q_used) {
					dfa.reset();
					// Same scan as above but without decoding; the result is the byte count from
					// getStepCount().
					for (int i = 0; q_used > i; i += 1) {
						dfa.addStartPath();
						if (dfa.consume(queue.peek(q_idx, i)) && BinarySource.BUFFER_SIZE > dfa.getMatchStart()) {
							int plen = dfa.getStepCount();
	     					dfa.reset();
	     					queue.consume(q_idx, plen);
	     					rtn = plen;
		     				break;
						}
					}
				}
				break;
			}
		}

		default:
			throw new ApplicationBug("区切りのタイプが不正");
		}
		return rtn;
	}

	//
	//	文字列パターンを使った区切り検出
	//
	private int terminate_with_string_pattern(int rtntype)
	{
		// Both outcomes are -1, so callers see the same value whether or not a later call might
		// still find the end.
		final int TERMINATE_IN_PROGRESS  = -1; // 処理中
		final int TERMINATE_NOT_TERMINED = -1; // 区切れなかった(区切れる可能性もなし)

		int rtn = TERMINATE_IN_PROGRESS;

		if (0 == queue.available(q_idx)) return TERMINATE_NOT_TERMINED; // 未消費分無し

		// Decoding stops at the first malformed sequence or when decoded is full, and only the
		// text before that point is searched.
		ByteBuffer bb = queue.getBuffer(q_idx);

		decoded.clear();
		decoder.reset();
		decoder.decode(bb, decoded, true);
		int last_pos = decoded.position();
		decoded.flip(); // 【注意】decoded.limitがセットされるのは、flip()の後。

		// find() takes the first match anywhere in the text. Everything up to its end, including
		// any text before the match, is treated as the record.
		Matcher matcher = pattern.matcher(decoded);
		if (matcher.find()) {
			int mend = matcher.end();
			decoded.rewind();
			decoded.limit(mend);
			// The matched prefix is re-encoded to UTF-8 to turn the character end into a byte
			// count to consume. For é followed by a newline and the pattern \n, mend is 2
			// characters but mlen is 3 bytes, since é takes two bytes.
			encoded.clear();
			encoder.encode(decoded, encoded, true);
			int mlen = encoded.position();
			queue.consume(q_idx, mlen);
			rtn = (TERMINATE_RETURN_TYPE_NUM_CHARS == rtntype) ? mend : mlen;
		} else {
			//
			// 終端検出結果なし。
			//
		}
		return rtn;
	}
}
