package com.pelsalio.support;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int background = 0x7f010000;
        public static int border = 0x7f010001;
        public static int divider = 0x7f010002;
        public static int error = 0x7f010003;
        public static int foreground = 0x7f010004;
        public static int launch_background = 0x7f010005;
        public static int launcher_background = 0x7f010006;
        public static int on_primary = 0x7f010007;
        public static int primary = 0x7f010008;
        public static int primary_soft = 0x7f010009;
        public static int secondary = 0x7f01000a;
        public static int surface = 0x7f01000b;
    }

    public static final class drawable {
        private drawable() {}
        public static int cuttlefish_launch = 0x7f020000;
        public static int ic_moyu_foreground = 0x7f020001;
        public static int ic_support = 0x7f020002;
        public static int moyu_login_mark = 0x7f020003;
        public static int moyu_splash_mark = 0x7f020004;
        public static int moyu_user_logo = 0x7f020005;
        public static int transparent_start = 0x7f020006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }

    public static final class string {
        private string() {}
        public static int account_help = 0x7f040000;
        public static int account_title = 0x7f040001;
        public static int address_helper = 0x7f040002;
        public static int address_helper_usb = 0x7f040003;
        public static int address_hint = 0x7f040004;
        public static int address_label = 0x7f040005;
        public static int agent_page_only = 0x7f040006;
        public static int app_name = 0x7f040007;
        public static int app_name_zh = 0x7f040008;
        public static int back_workspace = 0x7f040009;
        public static int certificate_error = 0x7f04000a;
        public static int connect_action = 0x7f04000b;
        public static int connect_intro = 0x7f04000c;
        public static int connect_title = 0x7f04000d;
        public static int connecting = 0x7f04000e;
        public static int http_error = 0x7f04000f;
        public static int local_build = 0x7f040010;
        public static int login_needed = 0x7f040011;
        public static int network_error = 0x7f040012;
        public static int notification_help = 0x7f040013;
        public static int notification_title = 0x7f040014;
        public static int reconnect = 0x7f040015;
        public static int retry_action = 0x7f040016;
        public static int service_connected = 0x7f040017;
        public static int service_settings = 0x7f040018;
        public static int session_expired = 0x7f040019;
        public static int workspace_more = 0x7f04001a;
        public static int workspace_more_description = 0x7f04001b;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f050000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f060000;
    }
}
