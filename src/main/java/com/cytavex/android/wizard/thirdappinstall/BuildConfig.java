package com.cytavex.android.wizard.thirdappinstall;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
