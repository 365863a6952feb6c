package com.calranix.m3uplayer;

public final class R {
    public static final class drawable {
        public static final int account_info = 0x7f010000;
        public static final int app_icon = 0x7f010001;
        public static final int dashboard_background = 0x7f010002;
        public static final int eye_hide = 0x7f010003;
        public static final int eye_show = 0x7f010004;
        public static final int gear_white = 0x7f010005;
        public static final int green_without_focus = 0x7f010006;
        public static final int hp_arrow_back = 0x7f010007;
        public static final int live_without_focus = 0x7f010008;
        public static final int mainstream_logo = 0x7f010009;
        public static final int series_without_focus = 0x7f01000a;
        public static final int splash_new_background = 0x7f01000b;
        public static final int switch_user = 0x7f01000c;
        public static final int tv_banner = 0x7f01000d;
        public static final int vod_without_focus = 0x7f01000e;
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }

    public static final class raw {
        public static final int demo = 0x7f020000;
    }
}
