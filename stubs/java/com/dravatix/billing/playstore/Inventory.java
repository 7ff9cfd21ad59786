// Stand-in for Google Play's in-app billing helper (Inventory of Google's IAB v3 sample code): the
// SKUs the user owns, as the stand-in IabHelper's query answers them.
package com.dravatix.billing.playstore;

import java.util.List;

public class Inventory {

    private final List<String> ownedSkus;

    Inventory(List<String> ownedSkus) {
        this.ownedSkus = ownedSkus;
    }

    /**
     * Returns the kept list itself; the real one returns a new list.
     */
    public List<String> getAllOwnedSkus() {
        return ownedSkus;
    }

    // there is no Play catalog here, so no SKU has details (PlayStoreIAB then shows "?")
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
