package com.bridera.applock.pattern;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
