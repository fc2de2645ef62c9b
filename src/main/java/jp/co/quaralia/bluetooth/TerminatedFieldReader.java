/*
 * Splits queued bytes into records at the format's terminator and hands each record to
 * FieldReader.load_buffer. A loaded record stays in the queue until readFloat reads it, so
 * readFloat must follow a hasNext call that returned true. A record that fails to load is dropped
 * inside hasNext.
 */
package jp.co.quaralia.bluetooth;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3android.configuration.Terminator;
import jp.co.quaralia.z3android.regex.RENotAcceptable;

/**
 * ターミネータで区切られたデータのパーサ
 */
public final class TerminatedFieldReader extends FieldReader {
	private BinarySource queue = null;
	private int bufferId = 0;
	private Terminator terminator = null;
	private int length = -1;		// 最後のterminateの戻り値
	/**
	 * スライス設定からパーサを生成する
	 * @param clip 構成ファイルから読み込まれたスライス設定
	 * @param queue スライス対象文字列へのポインタを管理しているキュー
	 * @throws RENotAcceptable スライス設定の構成ファイルに不正な正規表現が渡されている
	 */
	public TerminatedFieldReader(final CustomFormat clip, final BinarySource queue) throws RENotAcceptable {
		super(clip);
		this.terminator = clip.getTerminator();
		this.terminator.set_queue(queue);
		this.queue = queue;
		bufferId = this.queue.register();
	}
	/*
	 * 値を読み取った後、キューから該当データを取り除く
	 */
	@Override
	public float readFloat(final int index) {
		// Text that does not parse as a number yields NaN. The record is consumed either way,
		// using the length from the last hasNext.
		float value = Float.NaN;
		try {
			value = super.readFloat(index);
		} catch (NumberFormatException e) {
		}
		queue.consume(bufferId, length);
		return value;
	}
	@Override
	public boolean hasNext() throws CharacterCodingException {
		length = -1;
		boolean result;
		if ((length = terminator.terminate(101)) == -1) {
			result = false;
		} else {
			final ByteBuffer buffer = queue.getBuffer(bufferId);
			((Buffer) buffer).limit(buffer.position() + length);
			result = super.load_buffer(buffer);
			if (!result) {
				// 解析できなかったデータは読み捨てる
				queue.consume(bufferId, length);
			}
		}
		return result;
	}
}
