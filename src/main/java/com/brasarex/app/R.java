package com.brasarex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 0x7f030002;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_notify = 0x7f05001b;
        public static int launch_bg = 0x7f05001c;
        public static int splash = 0x7f05002a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_maskable = 0x7f090001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
        public static int bg_go = 0x7f0b0002;
        public static int bg_later = 0x7f0b0003;
        public static int bg_message = 0x7f0b0004;
        public static int bg_title = 0x7f0b0005;
        public static int gcm_defaultSenderId = 0x7f0b0020;
        public static int google_api_key = 0x7f0b0021;
        public static int google_app_id = 0x7f0b0022;
        public static int google_crash_reporting_api_key = 0x7f0b0023;
        public static int google_storage_bucket = 0x7f0b0024;
        public static int notif_channel_messages = 0x7f0b0025;
        public static int notif_channel_messages_desc = 0x7f0b0026;
        public static int offline_title = 0x7f0b0027;
        public static int project_id = 0x7f0b0028;
        public static int retry = 0x7f0b0029;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0c0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0e0000;
    }
}
