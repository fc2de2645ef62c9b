/*
 * Checked exception that PlaneInfo_V2.validate throws with a localized message when a value limit
 * is out of bounds.
 */
package jp.co.quaralia.z3android.configuration;

public class IllegalPlaneInfo extends Exception {
	private static final long serialVersionUID = 1L;

	public IllegalPlaneInfo() {
		super();
	}

	public IllegalPlaneInfo(final String msg) {
		super(msg);
	}

	public IllegalPlaneInfo(final Throwable throwable) {
		super(throwable);
	}
}
