package net.melsafen.store.billing;

/**
 * Stand-in for the store's billing result: 0 is success, 1 is a purchase the user did not make.
 */
public class BillingResult {

    private final int response;

    public BillingResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
