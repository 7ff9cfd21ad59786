// Stand-in for Google Play's in-app billing helper (IabResult of Google's IAB v3 sample code): the
// outcome of an IabHelper operation.
package com.dravatix.billing.playstore;

public class IabResult {

    static final int OK = 0;
    // the user did not pay (Play's "user canceled" response)
    static final int UNPAID = 1;

    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
