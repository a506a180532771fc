package com.prilarel.android;

public final class R {
    public static final class color {
        public static final int transparent = 0x7f080017;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f02001b;
    }
    public static final class id {
        public static final int fv_webview = 0x7f0a0017;
    }
    public static final class layout {
        public static final int fv_webview = 0x7f030000;
    }
    public static final class string {
        public static final int app_name = 0x7f070023;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f060005;
        public static final int AppTheme = 0x7f060006;
        public static final int CustomAlertDialogStyle = 0x7f060008;
        public static final int TransparentTheme = 0x7f060007;
    }
}
