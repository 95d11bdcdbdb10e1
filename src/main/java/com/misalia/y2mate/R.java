package com.misalia.y2mate;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int blue_light = 2131034146;
        public static int white = 2131034702;

        private color() {
        }
    }

    public static final class drawable {
        public static int baseline_arrow_back_24 = 2131165272;
        public static int baseline_more_vert_24 = 2131165273;
        public static int editext_selector = 2131165287;
        public static int ic_launcher_background = 2131165290;
        public static int ic_launcher_foreground = 2131165291;
        public static int icon_back = 2131165299;
        public static int icon_close = 2131165300;
        public static int icon_forward = 2131165301;
        public static int icon_refresh = 2131165302;
        public static int shape_edit_focus = 2131165344;
        public static int shape_edit_normal = 2131165345;

        private drawable() {
        }
    }

    public static final class id {
        public static int backBtn = 2131230807;
        public static int btn_more = 2131230819;
        public static int input_url = 2131230940;
        public static int menu_home = 2131230983;
        public static int menu_refresh = 2131230984;
        public static int menu_y2mate = 2131230985;
        public static int progressBar = 2131231060;
        public static int webView = 2131231198;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class menu {
        public static int sub_menu = 2131492866;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_adaptive_back = 2131558401;
        public static int ic_launcher_adaptive_fore = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Y2mate = 2131755123;
        public static int Theme_Y2mate = 2131755582;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
