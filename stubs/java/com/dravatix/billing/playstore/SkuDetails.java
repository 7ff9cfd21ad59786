// Stand-in for Google Play's in-app billing helper (SkuDetails of Google's IAB v3 sample code): a
// product's store details. The stand-in Inventory has none to give.
package com.dravatix.billing.playstore;

public class SkuDetails {

    private final String price;

    /**
     * The real constructor parses Play's JSON details instead.
     */
    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
