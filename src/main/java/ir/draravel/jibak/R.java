package ir.draravel.jibak;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorBackground = 2131034155;
        public static int colorBlack = 2131034156;
        public static int colorEastBay = 2131034157;
        public static int colorError = 2131034158;
        public static int colorInfo = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int colorSecondary = 2131034162;
        public static int colorSecondaryDark = 2131034163;
        public static int colorSuccess = 2131034164;
        public static int colorWarning = 2131034165;
        public static int colorWhite = 2131034166;
        public static int ic_launcher_background = 2131034188;
    }

    public static final class drawable {
        private drawable() {}

        public static int cs_custom_progressbar = 2131165290;
        public static int ic_launcher_background = 2131165299;
        public static int ic_launcher_foreground = 2131165300;
        public static int ic_logo = 2131165301;
        public static int ic_no_internet = 2131165302;
        public static int ic_warning = 2131165303;
        public static int jibak_logo = 2131165304;
    }

    public static final class id {
        private id() {}

        public static int app_logo = 2131230788;
        public static int btn_try_again = 2131230796;
        public static int img_no_internet = 2131230837;
        public static int layout_no_internet = 2131230843;
        public static int layout_splash = 2131230844;
        public static int layout_webview = 2131230845;
        public static int progressBar = 2131230867;
        public static int swipe_container = 2131230905;
        public static int txt_detail = 2131230942;
        public static int txt_title = 2131230943;
        public static int view_splash = 2131230948;
        public static int webview = 2131230955;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_description = 2131623966;
        public static int app_name = 2131623967;
        public static int gcm_defaultSenderId = 2131623999;
        public static int google_api_key = 2131624000;
        public static int google_app_id = 2131624001;
        public static int google_crash_reporting_api_key = 2131624002;
        public static int google_storage_bucket = 2131624003;
        public static int no_internet_found_ncheck_your_connection_or_try_again = 2131624073;
        public static int project_id = 2131624075;
        public static int try_again = 2131624090;
        public static int whoops = 2131624091;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int Button1Style = 2131689634;
        public static int Button2Style = 2131689635;
        public static int Button3Style = 2131689636;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
    }
}
