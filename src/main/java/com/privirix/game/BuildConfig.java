package com.privirix.game;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
