package net.melsafen.store.billing;

/**
 * Stand-in for the store's record of a completed purchase.
 */
public class PurchaseInfo {

    private final String sku;
    private final String token;

    public PurchaseInfo(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
