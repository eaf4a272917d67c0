package com.brilafen.racetrack;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
