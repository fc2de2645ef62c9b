/*
 * Reads one delimited record per hasNext call. The terminator gives the record length, the
 * registered queue buffer is limited to it, the text is matched, and the record is consumed
 * whether or not it matched.
 */
package jp.co.quaralia.bluetooth;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

import jp.co.quaralia.z3android.configuration.CustomFormat;
import jp.co.quaralia.z3android.configuration.Terminator;

public final class SimpleFieldReader extends FieldValueReader {
	private Terminator terminator = null;
	private BinarySource queue = null;
	private int bufferId = 0;
	public SimpleFieldReader(final CustomFormat pattern, final BinarySource queue) {
		super(pattern);
		this.terminator = pattern.getTerminator();
		this.terminator.set_queue(queue);
		this.queue = queue;
		bufferId = this.queue.register();
	}
	@Override
	public boolean hasNext() throws CharacterCodingException {
		// -1 means no complete record is queued yet.
		final int positionBytes = terminator.terminate(101);
		boolean result;
		if (positionBytes == -1) {
			result = false;
		} else {
			final ByteBuffer buffer = queue.getBuffer(bufferId);
			((Buffer) buffer).limit(buffer.position() + positionBytes);
			result = super.parse(buffer);
			// Example: with position 10 and length 6, the limit becomes 16 and 6 bytes are
			// consumed.
			queue.consume(bufferId, positionBytes);
		}
		return result;
	}
}
