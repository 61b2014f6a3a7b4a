package dev.evrelix.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat_evrelix = 2130968582;

        private drawable() {}
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;

        private xml() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130837508;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230723;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_monochrome = 2131230722;

        private mipmap() {}
    }
}
