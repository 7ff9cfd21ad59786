package com.dravatix.billing;

import com.dravatix.viewer.ISubsSKU;

// A subscription product: its store product id and the title the subscription dialog lists.
public class SubsSKU implements ISubsSKU {

    /**
     * Media parcels productId first and then title, and reads them back in that order.
     */
    public String productId;
    public String title;

    public SubsSKU(String productId, String title) {
        this.productId = productId;
        this.title = title;
    }

    @Override
    public String getProductId() {
        return productId;
    }
}
