/*
 * Unchecked exception for programming errors, with an optional cause when another failure is
 * wrapped.
 */
package jp.co.quaralia.bluetooth;

/** プログラムの誤りを示す非検査例外。 */
public class ApplicationBug extends RuntimeException {
	public ApplicationBug(final String message) {
		super(message);
	}

	public ApplicationBug(final String message, final Throwable cause) {
		super(message, cause);
	}
}
