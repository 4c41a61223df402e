package com.midavex.rainbow2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
