/*
 * Checked exception carrying a BillingResult; the int-and-message constructors wrap their
 * arguments in a new BillingResult, and the exception message is the result's message.
 */
package jp.co.quaralia.z3dv.util;

public class IabException extends Exception {
	BillingResult mResult;

    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public IabException(BillingResult r) {
        this(r, null);
    }

    private IabException(BillingResult r, Exception cause) {
        super(r.message, cause);
        mResult = r;
    }

    public final BillingResult getResult()
    {
        return mResult;
    }
}
