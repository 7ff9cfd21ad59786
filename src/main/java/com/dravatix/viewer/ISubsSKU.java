package com.dravatix.viewer;

// A subscription product of a media.
public interface ISubsSKU {

    /**
     * The store product id this subscription is sold under.
     */
    String getProductId();
}
