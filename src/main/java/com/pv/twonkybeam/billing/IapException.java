/*
 * Checked exception that carries a BillingResult and uses that result's getResult() as its
 * message; the int-and-message constructors build the BillingResult first, then delegate.
 */
package com.pv.twonkybeam.billing;

public class IapException extends Exception {
    private static final long serialVersionUID = 1610990865974454217L;

    BillingResult mResult;

    public IapException(BillingResult r) {
        this(r, null);
    }

    public IapException(BillingResult r, Exception cause) {
        super(r.getResult(), cause);
        mResult = r;
    }

    public IapException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public IapException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public BillingResult getResult() {
        return mResult;
    }
}
