package net.melsafen.billing.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the billing library's inventory: the owned purchases by SKU.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void add(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
