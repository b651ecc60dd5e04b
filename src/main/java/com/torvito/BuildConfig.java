package com.torvito;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
