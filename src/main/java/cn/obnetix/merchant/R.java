package cn.obnetix.merchant;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_launcher_foreground_banquet = 0x7f040007;
        public static int menu_placeholder = 0x7f040008;
        public static int ic_action_back = 0x7f040009;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_banquet = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_round_banquet = 0x7f080003;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int reservation_create_deposit_label = 0x7f0a0002;
        public static int reservation_create_deposit_clear = 0x7f0a0003;
    }

    public static final class style {
        private style() {}
        public static int Theme_Merchant = 0x7f0b000a;
    }
}
