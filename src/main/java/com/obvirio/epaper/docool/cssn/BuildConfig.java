package com.obvirio.epaper.docool.cssn;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
