package com.pelrolin.cerca;

/** Build constants (what the Android build generates; here a release build). */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
