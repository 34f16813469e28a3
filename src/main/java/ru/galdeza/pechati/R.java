package ru.galdeza.pechati;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_stamp = 0x7f040007;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int offline = 0x7f09000c;
        public static int retry = 0x7f09000d;
        public static int hint_title = 0x7f09000b;
        public static int hint_text = 0x7f09000a;
        public static int hint_ok = 0x7f090009;
    }

    public static final class style {
        private style() {}
        public static int Theme_Pechati = 0x7f0a0005;
    }

    public static final class color {
        private color() {}
        public static int stamp = 0x7f020007;
        public static int brand = 0x7f020002;
    }
}
