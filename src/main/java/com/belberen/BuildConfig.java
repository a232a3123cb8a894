package com.belberen;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
