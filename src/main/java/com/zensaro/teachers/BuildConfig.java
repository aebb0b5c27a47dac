package com.zensaro.teachers;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
