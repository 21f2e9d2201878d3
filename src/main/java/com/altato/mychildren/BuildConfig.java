package com.altato.mychildren;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
