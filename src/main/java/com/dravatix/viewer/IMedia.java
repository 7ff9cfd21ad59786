package com.dravatix.viewer;

// A media (the magazine title) as the reader and billing see it.
public interface IMedia {

    // the media's subscription products
    Iterable<ISubsSKU> getSubsSKUs();

    // true when the reader shows the issues as a comic (pages down a list) rather than a magazine
    default boolean isComic() {
        // Media without an override open as a magazine.
        return false;
    }
}
