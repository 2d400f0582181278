package net.melsafen.billing.iab;

/**
 * Stand-in for the billing library's result: 0 is success.
 */
public class BillingResult {

    private final int response;

    public BillingResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + response;
    }
}
