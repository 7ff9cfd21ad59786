// Stand-in for Google Play's in-app billing helper (Purchase of Google's IAB v3 sample code): a
// finished purchase. The stand-in IabHelper never completes one.
package com.dravatix.billing.playstore;

public class Purchase {

    private final String sku;

    /**
     * The real constructor takes the item type, purchase JSON and signature.
     */
    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
