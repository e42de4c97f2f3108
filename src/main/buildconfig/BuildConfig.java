package com.beldalor;

/** Build constants, filled in by Maven from the pom (this is the debug build). */
public final class BuildConfig {
    private BuildConfig() {}

    public static final boolean DEBUG = true;
    public static final String VERSION_NAME = "${project.version}";
}
