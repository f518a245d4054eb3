/*
 * Stand-in for Play billing's product details (Play billing is not reachable here).
 */
package com.android.trivialdrive.util;

public class SkuDetails {
    private final String sku;
    private final String price;
    private final String title;
    private final String description;

    /**
     * Takes its values directly, unlike the sample's SkuDetails, which parses them from JSON.
     */
    public SkuDetails(String sku, String price, String title, String description) {
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
