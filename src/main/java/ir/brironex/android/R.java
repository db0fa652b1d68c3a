package ir.brironex.android;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_logo=0x7f010000;
        public static int ic_notification=0x7f010001;
        public static int brironex_mark=0x7f010002;
        private drawable() {}
    }
    public static final class style {
        public static int AppTheme=0x7f020000;
        private style() {}
    }
}
