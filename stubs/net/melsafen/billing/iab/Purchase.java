package net.melsafen.billing.iab;

/**
 * Stand-in for the billing library's record of an owned product.
 */
public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
