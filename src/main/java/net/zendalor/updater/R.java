package net.zendalor.updater;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int active_chip_bg = 0x7f050000;
        public static int app_icon = 0x7f050001;
        public static int axis_owl_canonical = 0x7f050002;
        public static int button_bg = 0x7f050003;
        public static int button_primary_bg = 0x7f050004;
        public static int button_secondary_bg = 0x7f050005;
        public static int card_bg = 0x7f050006;
        public static int channel_logo = 0x7f050007;
        public static int chip_bg = 0x7f050008;
        public static int nuvio_badge_bg = 0x7f05001c;
        public static int nuvio_mark = 0x7f05001d;
        public static int owl_mark = 0x7f05001e;
        public static int panel_bg = 0x7f05001f;
        public static int screen_bg = 0x7f050020;
        public static int status_error_bg = 0x7f050021;
        public static int status_info_bg = 0x7f050022;
        public static int status_success_bg = 0x7f050023;
        public static int status_warning_bg = 0x7f050024;
        public static int tv_banner = 0x7f050025;
        public static int update_card = 0x7f050026;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090001;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f0c0000;
    }
}
