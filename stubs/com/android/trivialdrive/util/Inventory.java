/*
 * Stand-in for Play billing's inventory (Play billing is not reachable here): product details and
 * owned purchases.
 */
package com.android.trivialdrive.util;

import java.util.List;

public class Inventory {
    private final List<SkuDetails> skuDetails;
    private final List<Purchase> purchases;

    Inventory(List<SkuDetails> skuDetails, List<Purchase> purchases) {
        this.skuDetails = skuDetails;
        this.purchases = purchases;
    }

    public List<SkuDetails> getAllSkuDetails() {
        return skuDetails;
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
