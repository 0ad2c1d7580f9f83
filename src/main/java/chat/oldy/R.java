package chat.oldy;

/** Android resource ids. */
public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher = 2131165321;
        public static int ic_notice = 2131165329;
        public static int launcher_art = 2131165330;
        public static int launcher_background = 2131165331;
        public static int launcher_foreground = 2131165332;
        public static int tv_banner = 2131165378;
        public static int widget_round = 2131165380;
        public static int widget_surface = 2131165381;
        private drawable() {}
    }
    public static final class id {
        public static int content_padding = 2131231180;
        public static int oldi_game_playing = 2131231181;
        public static int widget_author = 2131231167;
        public static int widget_badge = 2131231168;
        public static int widget_empty = 2131231169;
        public static int widget_header = 2131231170;
        public static int widget_list = 2131231171;
        public static int widget_refresh = 2131231172;
        public static int widget_root = 2131231173;
        public static int widget_row = 2131231174;
        public static int widget_status = 2131231175;
        public static int widget_subtitle = 2131231176;
        public static int widget_text = 2131231177;
        public static int widget_time = 2131231178;
        public static int widget_title = 2131231179;
        private id() {}
    }
    public static final class layout {
        public static int oldi_widget = 2131427430;
        public static int oldi_widget_row = 2131427431;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }
    public static final class raw {
        public static int oldy_chime = 2131623937;
        public static int tone_arcade = 2131623940;
        public static int tone_bell = 2131623941;
        public static int tone_bubble = 2131623942;
        public static int tone_chat = 2131623943;
        public static int tone_crystal = 2131623944;
        public static int tone_drop = 2131623945;
        public static int tone_icq_classic = 2131623946;
        public static int tone_icq_modern = 2131623947;
        public static int tone_mail = 2131623948;
        public static int tone_pager = 2131623949;
        public static int tone_retro = 2131623950;
        public static int tone_soft = 2131623951;
        public static int tone_space = 2131623952;
        public static int tone_win = 2131623953;
        private raw() {}
    }
    public static final class string {
        public static int oldi_widget_description = 2131689628;
        public static int oldi_widget_name = 2131689629;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131755016;
        public static int AppThemeBase = 2131755017;
        private style() {}
    }
    public static final class xml {
        public static int identity_qr_paths = 2131886080;
        public static int oldi_widget = 2131886082;
        private xml() {}
    }
}
