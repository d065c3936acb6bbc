package com.example.volumelighthold;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int white = 0x7f050307;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;
        private drawable() {}
    }

    public static final class id {
        public static int btnCopyLink = 0x7f080065;
        public static int btnOpenAccessibility = 0x7f080066;
        public static int btnOpenAppSettings = 0x7f080067;
        public static int btnShareLink = 0x7f080068;
        public static int switchFeature = 0x7f0801b4;
        public static int switchVolumeDown = 0x7f0801b5;
        public static int switchVolumeUp = 0x7f0801b6;
        public static int textDescription = 0x7f0801c7;
        public static int textNotice = 0x7f0801c9;
        public static int textStatus = 0x7f0801cd;
        public static int textTitle = 0x7f0801ce;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_service_description = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int description_text = 0x7f0f0030;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Quick_light = 0x7f100078;
        public static int Theme_VolumeLightHold = 0x7f100275;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int flash_accessibility_service = 0x7f120002;
        private xml() {}
    }

}
