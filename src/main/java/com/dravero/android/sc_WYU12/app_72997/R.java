package com.dravero.android.sc_WYU12.app_72997;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icono=0x7f020000;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
    }
}
