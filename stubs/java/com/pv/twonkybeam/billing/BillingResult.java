package com.pv.twonkybeam.billing;

/**
 * Stand-in for the Play billing helper's result (the in-app billing v3 sample's IabResult): a
 * billing response code, 0 meaning success, and its message.
 */
public class BillingResult {

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingClient.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    /** The message with the response code, as shown in logs and exceptions. */
    public String getResult() {
        return message + " (response: " + response + ")";
    }

    @Override
    public String toString() {
        return "BillingResult: " + getResult();
    }
}
