/*
 * Splits a byte stream into chunks by one of three rules: a fixed byte count, a regular expression
 * matched against UTF-8 decoded text, or a binary pattern compiled to a DFA. Only the type, size
 * and two pattern strings are serialized; the compiled Pattern, DFA, source and codec buffers are
 * transient, and readObject recreates only the codecs and buffers. Callers set the rule, run
 * check_validity to compile the pattern or DFA and report errors, attach a BinarySource with
 * set_queue, then call terminate repeatedly. A successful terminate consumes the chunk from the
 * source and returns its byte or character count, or -1 while no chunk is complete.
 */
package jp.co.quaralia.z3android;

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

import jp.co.quaralia.z3android.configuration.ValidationReport;
import jp.co.quaralia.z3android.regex.DfaBuilder;
import jp.co.quaralia.z3android.regex.REDFA;
import jp.co.quaralia.z3android.regex.RENotAcceptable;
import jp.co.quaralia.bluetooth.ApplicationBug;
import jp.co.quaralia.bluetooth.BinarySource;
import jp.co.quaralia.bluetooth.DeviceEnvironment;

public class Z3Terminator implements Serializable {
	private static final String TAG = "Z3:Z3Terminator";

	//区切り種別定数

	public static final int TERMINATOR_TYPE_FIXED_SIZE = 0;
	public static final int TERMINATOR_TYPE_STRING_PATTERN = 1;
	public static final int TERMINATOR_TYPE_BINARY_PATTERN = 2;

	//返り値種別
	public static final int TERMINATE_RETURN_TYPE_NUM_CHARS = 100;
	public static final int TERMINATE_RETURN_TYPE_NUM_BYTES = 101;


	private static final long serialVersionUID = 0;

	private int type = TERMINATOR_TYPE_FIXED_SIZE;
	private int fixed_size = -1;
	private String string_pattern = "";
	private String binary_pattern = "";


	private transient Pattern pattern = null;
	private transient REDFA dfa = null;
	private transient BinarySource queue = null;
	/**
	 * Reader index from BinarySource.register; stays -1 until set_queue runs.
	 */
	private transient int q_idx = -1;
	/**
	 * Decoding stops when this buffer fills, so at most BUFFER_SIZE characters are searched per
	 * call.
	 */
	private transient CharBuffer decoded = CharBuffer.allocate(BinarySource.BUFFER_SIZE);
	private transient CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
	private transient CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
	private transient ByteBuffer encoded = ByteBuffer.allocate(BinarySource.BUFFER_SIZE);

	/**
	 *
	 * 書き込み・読み込み用メソッド
	 *
	 */
	private void readObject(ObjectInputStream in)
	throws IOException,ClassNotFoundException{
		// Transient fields get no initializer values on deserialization, so the codecs and buffers
		// are rebuilt here; pattern and dfa stay null until check_validity runs, and the source
		// until set_queue.
		in.defaultReadObject();
		decoder = Charset.forName("UTF-8").newDecoder();
		encoder = Charset.forName("UTF-8").newEncoder();

		decoded = CharBuffer.allocate(BinarySource.BUFFER_SIZE);
		encoded = ByteBuffer.allocate(BinarySource.BUFFER_SIZE);

	}



	/**
	 * 	OPTION	queueの値が想定値より長い場合の対策を入れる。
	 * @return
	 */
	private int terminate_with_string_pattern(int return_type){

		int result, last_offs;
		int q_size;
		Matcher m;
		result = -1; 		//STRING_PATTERN_FAILURE;

		q_size = queue.available(q_idx);
		if(q_size != 0){

			ByteBuffer buf = queue.getBuffer(q_idx);
			// endOfInput is false, so an incomplete multi-byte sequence at the end of the buffer
			// is left undecoded. The whole unconsumed data is decoded afresh on each call, and the
			// flip makes the matcher read the decoded text from its start.
			decoded.clear();
			decoder.decode(buf, decoded, false);
			decoded.flip();

			//match実行
			m = pattern.matcher(decoded);
			// No match leaves result at -1 and consumes nothing, so the data is searched again on
			// the next call.
			if(!m.find()){

			}else{
				//		マッチLENGTH取得(end()は最後位置を含まないので丁度いい）
				last_offs = m.end();

				//		queueのstring_pattern構成部分はここまで
				decoded.rewind();
				// Re-encoding the text from the buffer start up to the match end gives its exact
				// UTF-8 byte length, and any text before the match is included. Example: "あa"
				// matched through "a" is 2 chars but 3+1 = 4 bytes, so 4 bytes are consumed.
				decoded.limit(last_offs);
				encoded.clear();
				encoder.encode(decoded,encoded,true);
				//actual byte数を取得
				result = encoded.position();

				queue.consume(q_idx, result);

				// The char count is in Java UTF-16 units, so a character outside the Basic
				// Multilingual Plane counts as two.
				if(TERMINATE_RETURN_TYPE_NUM_CHARS == return_type){
					//文字数を返す
					result = last_offs;
				}
			}
		}

		return result;
	}



	//////////////setter/getterファミリー////////////////////////
	public final String getStringPattern() {
		return string_pattern;
	}





	public final String getBinaryPattern() {
		return binary_pattern;
	}






	public final int getType() {
		return type;
	}


	/**
	 * Besides reporting problems, this compiles pattern or dfa, which terminate needs, so it must
	 * run after each type or pattern change.
	 */
	public void check_validity(ValidationReport report){

		Resources res = DeviceEnvironment.getResources();
		try{
			switch(this.type){
			case TERMINATOR_TYPE_FIXED_SIZE:
				// Zero or the default -1 is reported as an invalid size.
				if(fixed_size <= 0){
					report.addMessage("ERROR_CATEGORY_TERMINATE_FIXED",res.getString(R.string.rule_fixed_size_category_warning));
				}
				break;
			case TERMINATOR_TYPE_STRING_PATTERN:
				// An empty pattern is thrown as RENotAcceptable so it is reported in the string
				// category below, not as a regex syntax error.
				if(string_pattern == null || "".equals(string_pattern)){
					throw new RENotAcceptable(DeviceEnvironment.getResources().getString(R.string.rule_empty_pattern_category_warning));
				}
				pattern = Pattern.compile(string_pattern);
				break;
			case TERMINATOR_TYPE_BINARY_PATTERN:
				dfa = DfaBuilder.compile(binary_pattern).toDfa();
				dfa.reset();
				break;
			default:
				//設定系ミス
				throw new ApplicationBug("区切りのタイプが不正です");
			}

		}catch(RENotAcceptable e){
			// The category follows the configured type, since both the DFA build and the
			// empty-string check raise RENotAcceptable.
			if(this.type == TERMINATOR_TYPE_BINARY_PATTERN){
				report.addMessage("ERROR_CATEGORY_TERMINATE_BINARY",res.getString(R.string.rule_binary_pattern_category_warning));
			}else{
				report.addMessage("ERROR_CATEGORY_TERMINATE_STRING",res.getString(R.string.rule_detailed_string_category_warning));
			}
		}catch(PatternSyntaxException e){
			// Invalid regex syntax from Pattern.compile.
			report.addMessage("ERROR_CATEGORY_TERMINATE_STRING",res.getString(R.string.rule_regex_category_warning));
		}


		return;
	}

	/**
	 * Copies only the persisted settings; the copy still needs check_validity and set_queue before
	 * terminate can run.
	 */
	public void copy_from(Z3Terminator src){
		type = src.type;
		fixed_size = src.fixed_size;
		string_pattern = src.string_pattern;
		binary_pattern = src.binary_pattern;
	}

	public final int getFixedSize() {
		return fixed_size;
	}





	public boolean same_contents(Z3Terminator to_check){
		boolean ret = true;
		ret = ret && (to_check.type == this.type);
		ret = ret && (to_check.fixed_size == this.fixed_size);
		// The pattern strings must be non-null, or equals throws.
		ret = ret && (to_check.string_pattern.equals(this.string_pattern));
		ret = ret && (to_check.binary_pattern.equals(this.binary_pattern));

		return ret;
	}










	public void set_binary_pattern_string(String pattern){
		this.binary_pattern = pattern;
	}


	public void set_fixed_size(int size){
		this.fixed_size = size;
	}

	public void set_queue(BinarySource source){
		this.queue = source;
		// Each call registers a new reader with the source, and only the latest index is kept.
		this.q_idx = this.queue.register();
	}

	public void set_string_pattern_string(String pattern){
		this.string_pattern = pattern;
	}



	/**
	 * Rejects values other than the three type constants with ApplicationBug, so an invalid type
	 * can only arrive through deserialization.
	 */
	public void set_type(int check_id){
		switch(check_id){
		case TERMINATOR_TYPE_FIXED_SIZE:
		case TERMINATOR_TYPE_STRING_PATTERN:
		case TERMINATOR_TYPE_BINARY_PATTERN:
			type = check_id;
			break;
		default:
			throw new ApplicationBug("区切りのタイプが不正です");
		}

	}


	public int terminate(int return_type)throws CharacterCodingException{

		int q_size, source_position;
		int ret = -1;

		// Only the two return-type constants are accepted.
		if(TERMINATE_RETURN_TYPE_NUM_BYTES != return_type && TERMINATE_RETURN_TYPE_NUM_CHARS != return_type){
			throw new ApplicationBug("戻り値のタイプが不正");
		}

		switch(type){
		case TERMINATOR_TYPE_FIXED_SIZE:
			q_size = queue.available(q_idx);
			// Example: fixed_size 16 with 20 bytes available consumes 16 and returns 16; with 10
			// available it returns -1 and consumes nothing.
			if(fixed_size <= q_size){
				source_position = fixed_size;
				queue.consume(q_idx,source_position);
				ret = source_position;
			}else{
				//queueにfixed分のデータが無い
			}
			//すべてのTERMINATOR_TYPE_FIXED_SIZEは実バイト数を返す。
			break;
		case TERMINATOR_TYPE_STRING_PATTERN:
			ret = terminate_with_string_pattern(return_type);
			break;
		case TERMINATOR_TYPE_BINARY_PATTERN:
			if((TERMINATE_RETURN_TYPE_NUM_CHARS) == return_type){
				//文字数を扱う場合は仕方ないので改めてcodingする。
				//byte数はわかっているので、キャラクタを１バイトづつ再度与えて状態変化を見る
				int i;
				q_size = queue.available(q_idx);
				if(q_size == 0) break;
				// The DFA restarts on every call and scans the source from offset 0.
				dfa.reset();
				encoded.clear();

				for(i=0;q_size>i;i++){
					// A new start path for each byte lets a match begin at any offset.
					dfa.addStartPath();
					byte ch = queue.peek(q_idx,i);
					// Every byte from offset 0 is kept so the char count below covers all bytes up
					// to the match end, including those before the match.
					encoded.put(ch);
					if(dfa.consume(ch)){
						//		valid command type
						if(BinarySource.BUFFER_SIZE > dfa.getMatchStart()){
							//		valid_command_type
							int step_count = dfa.getStepCount();
							dfa.reset();
							//decoderに再度流して文字数を結果にする。
							encoded.flip();
							// The decoder reports malformed UTF-8 by throwing
							// CharacterCodingException, which terminate passes to its caller.
							ret = decoder.decode(encoded).remaining();
							// The bytes are consumed, and the char count only returned.
							queue.consume(q_idx,step_count);

							break;
						}
					}
				}

			}else{
				q_size = queue.available(q_idx);
				if(q_size == 0) break;
				dfa.reset();

				// The DFA's step count at the match is both the number consumed from the source
				// and the returned byte count.
				for(source_position = 0;q_size>source_position;source_position++){
					dfa.addStartPath();
					if(dfa.consume(queue.peek(q_idx,source_position))){
						//		valid command type
						if(BinarySource.BUFFER_SIZE > dfa.getMatchStart()){
							//		valid_command_type
							ret = dfa.getStepCount();
							// Resetting keeps no match state for the next call.
							dfa.reset();
							queue.consume(q_idx,ret);

							break;
						}
					}
				}
			}
			break;
		default:
			//設定系ミス
			throw new ApplicationBug("区切りのタイプが不正");
		}

		return ret;

	}


	private void dump(String m){
	}
}
