package com.dravatix.viewer;

// A media (the magazine title) as the reader and billing see it.
public interface IMedia {

    // the media's subscription products
    Iterable<ISubsSKU> getSubsSKUs();
}
