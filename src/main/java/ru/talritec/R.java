package ru.talritec;

public final class R {
    private R() {}
    public static final class color {
        public static int galaxy_split_icon_background = 2130771968;
        private color() {}
    }
    public static final class drawable {
        public static int cloudtips_qr = 2130837507;
        public static int flyme_cockpit = 2130837508;
        public static int ic_background_notification = 2130837509;
        public static int ic_camera_left = 2130837510;
        public static int ic_camera_right = 2130837511;
        public static int ic_galaxy_split_background = 2130837512;
        public static int ic_galaxy_split_foreground = 2130837513;
        public static int ic_info = 2130837514;
        public static int ic_island_close = 2130837515;
        public static int ic_island_enlarge = 2130837516;
        public static int ic_island_hide = 2130837517;
        public static int ic_island_reduce = 2130837518;
        public static int ic_island_reset = 2130837519;
        public static int ic_island_show = 2130837520;
        public static int ic_island_swap = 2130837521;
        public static int ic_preset_refresh = 2130837522;
        public static int ic_settings_backup = 2130837523;
        public static int ic_settings_bar = 2130837524;
        public static int ic_settings_chevron = 2130837525;
        public static int ic_settings_contact = 2130837526;
        public static int ic_settings_power = 2130837527;
        public static int ic_settings_theme = 2130837528;
        public static int ic_settings_view = 2130837529;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_galaxy_split = 2130903040;
        public static int ic_galaxy_split_small = 2130903041;
        private mipmap() {}
    }
}
