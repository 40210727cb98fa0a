package de.priletix.radio;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}
        public static int has_directory = 2131034114;
    }

    public static final class color {
        private color() {}
        public static int background = 2131099677;
        public static int primary = 2131099773;
    }

    public static final class drawable {
        private drawable() {}
        public static int anmacha_mark = 2131230799;
        public static int app_logo = 2131230800;
        public static int ic_account = 2131230886;
        public static int ic_back = 2131230889;
        public static int ic_balance = 2131230890;
        public static int ic_bookmark = 2131230891;
        public static int ic_bookmark_outline = 2131230892;
        public static int ic_calendar = 2131230893;
        public static int ic_cast = 2131230900;
        public static int ic_chat = 2131230901;
        public static int ic_check = 2131230902;
        public static int ic_chevron = 2131230904;
        public static int ic_clock = 2131230905;
        public static int ic_close = 2131230906;
        public static int ic_delete = 2131230907;
        public static int ic_download = 2131230910;
        public static int ic_equalizer = 2131230911;
        public static int ic_flag = 2131230912;
        public static int ic_gamepad = 2131230913;
        public static int ic_globe = 2131230914;
        public static int ic_grid = 2131230915;
        public static int ic_heart = 2131230948;
        public static int ic_heart_outline = 2131230949;
        public static int ic_help = 2131230950;
        public static int ic_history = 2131230951;
        public static int ic_home = 2131230952;
        public static int ic_info = 2131230953;
        public static int ic_launcher_foreground = 2131230954;
        public static int ic_mic = 2131230961;
        public static int ic_moon = 2131230962;
        public static int ic_more = 2131230963;
        public static int ic_music = 2131231095;
        public static int ic_news = 2131231096;
        public static int ic_next = 2131231097;
        public static int ic_open = 2131231098;
        public static int ic_pause = 2131231099;
        public static int ic_play = 2131231100;
        public static int ic_podcast = 2131231101;
        public static int ic_power = 2131231102;
        public static int ic_prev = 2131231103;
        public static int ic_radio = 2131231104;
        public static int ic_search = 2131231105;
        public static int ic_settings = 2131231106;
        public static int ic_share = 2131231107;
        public static int ic_shield = 2131231108;
        public static int ic_shop = 2131231109;
        public static int ic_shuffle = 2131231110;
        public static int ic_skip_back = 2131231111;
        public static int ic_skip_fwd = 2131231112;
        public static int ic_sparkle = 2131231113;
        public static int ic_star = 2131231114;
        public static int ic_tv = 2131231115;
        public static int ic_volume = 2131231125;
        public static int tv_banner = 2131231291;
    }

    public static final class id {
        private id() {}
        public static int wish_vote_tag = 2131296581;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int asset_statements = 2131623965;
        public static int launch_url = 2131624075;
        public static int site_base = 2131624187;
        public static int theme_color = 2131624195;
    }

    public static final class style {
        private style() {}
        public static int Theme_PrileTixRadio = 2131689773;
    }

    public static final class xml {
        private xml() {}
        public static int automotive_app_desc = 2131820544;
        public static int update_paths = 2131820546;
    }
}
