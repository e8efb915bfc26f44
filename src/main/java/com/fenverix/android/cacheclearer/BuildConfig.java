package com.fenverix.android.cacheclearer;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
