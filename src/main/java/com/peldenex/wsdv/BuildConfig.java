package com.peldenex.wsdv;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
