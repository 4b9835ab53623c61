package ru.quanoro.installer;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int tab_check = 0x7f090052;
        public static int tab_device = 0x7f090053;
        public static int tab_files = 0x7f090054;
        public static int tab_site = 0x7f090055;

        private string() {}
    }

    public static final class style {
        public static int Theme_Quanoro = 0x7f0a0008;
        public static int Theme_Quanoro_Transparent = 0x7f0a0009;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        private xml() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }
}
