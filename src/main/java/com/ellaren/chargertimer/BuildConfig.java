package com.ellaren.chargertimer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
