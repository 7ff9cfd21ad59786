package com.ixneno.alnofen.phone_tstore;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
