package com.alnofen.horseracing.phone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
