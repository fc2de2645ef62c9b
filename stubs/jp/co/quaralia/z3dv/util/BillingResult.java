/*
 * Stand-in for the in-app billing service's result (Google Play in-app billing, not rebuilt):
 * a response code and its message. 0 is success.
 */
package jp.co.quaralia.z3dv.util;

public class BillingResult {
	public final int response;
	public final String message;

	public BillingResult(final int response, final String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return 0 == response;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
