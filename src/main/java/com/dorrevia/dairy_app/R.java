package com.dorrevia.dairy_app;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034127;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_bg = 2131165211;
        public static int launch_background = 2131165212;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_foreground = 2131427329;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131558400;
        public static int NormalTheme = 2131558401;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131689472;
        public static int update_paths = 2131689473;

        private xml() {
        }
    }
}
