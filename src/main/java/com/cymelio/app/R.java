package com.cymelio.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034219;
        public static int vs_lime = 2131034868;
        public static int vs_lime_dark = 2131034869;
        public static int vs_navy = 2131034870;
        public static int vs_text_secondary = 2131034871;
        public static int white = 2131034872;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_retry_button = 2131165305;
        public static int bg_website_button = 2131165306;
        public static int bg_whatsapp_button = 2131165307;
        public static int ic_launcher_foreground = 2131165354;
        public static int ic_launcher_monochrome = 2131165355;
        public static int ic_stat_vault = 2131165364;
        public static int ic_vs_audio = 2131165365;
        public static int ic_vs_back = 2131165366;
        public static int ic_vs_download = 2131165367;
        public static int ic_vs_file = 2131165368;
        public static int ic_vs_open = 2131165369;
        public static int splash_bg = 2131165444;
        public static int splash_glow = 2131165445;
        public static int splash_icon_empty = 2131165446;
        public static int vs_logo = 2131165450;
        public static int vs_logo_diamond = 2131165451;
        public static int vs_logo_left = 2131165452;
        public static int vs_logo_right = 2131165453;
        public static int vs_logo_tile = 2131165454;

        private drawable() {
        }
    }

    public static final class id {
        public static int expiredMessage = 2131230882;
        public static int expiredScreen = 2131230883;
        public static int fullscreenContainer = 2131230899;
        public static int main = 2131230942;
        public static int offlineMessage = 2131231016;
        public static int offlineScreen = 2131231017;
        public static int offlineTitle = 2131231018;
        public static int pageProgress = 2131231037;
        public static int retryButton = 2131231059;
        public static int splashDiamond = 2131231103;
        public static int splashLeft = 2131231104;
        public static int splashLogo = 2131231105;
        public static int splashMark = 2131231106;
        public static int splashName = 2131231107;
        public static int splashOverlay = 2131231108;
        public static int splashRight = 2131231109;
        public static int splashSpinner = 2131231110;
        public static int splashTagline = 2131231111;
        public static int splashTile = 2131231112;
        public static int swipeRefresh = 2131231133;
        public static int webView = 2131231192;
        public static int websiteButton = 2131231193;
        public static int websiteLink = 2131231194;
        public static int whatsappButton = 2131231195;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int demo_expired_message = 2131755073;
        public static int demo_expired_title = 2131755074;
        public static int demo_label = 2131755075;
        public static int demo_website_button = 2131755076;
        public static int demo_whatsapp_button = 2131755077;
        public static int download_blob_unsupported = 2131755078;
        public static int download_failed = 2131755079;
        public static int download_saved = 2131755080;
        public static int download_service_unavailable = 2131755081;
        public static int download_started = 2131755082;
        public static int download_too_big = 2131755083;
        public static int download_unavailable = 2131755084;
        public static int exit_message = 2131755087;
        public static int exit_no = 2131755088;
        public static int exit_title = 2131755089;
        public static int exit_yes = 2131755090;
        public static int file_chooser_title = 2131755095;
        public static int file_chooser_unavailable = 2131755096;
        public static int gcm_defaultSenderId = 2131755097;
        public static int google_api_key = 2131755098;
        public static int google_app_id = 2131755099;
        public static int google_crash_reporting_api_key = 2131755100;
        public static int google_storage_bucket = 2131755101;
        public static int load_error_message = 2131755105;
        public static int load_error_title = 2131755106;
        public static int no_app_for_link = 2131755207;
        public static int notification_channel_description = 2131755208;
        public static int notification_channel_id = 2131755209;
        public static int notification_channel_name = 2131755210;
        public static int offline_message = 2131755211;
        public static int offline_title = 2131755212;
        public static int project_id = 2131755218;
        public static int retry = 2131755219;
        public static int share_title = 2131755224;
        public static int splash_tagline = 2131755227;
        public static int still_offline = 2131755229;
        public static int storage_permission_denied = 2131755230;
        public static int viewer_audio = 2131755231;
        public static int viewer_back = 2131755232;
        public static int viewer_download = 2131755233;
        public static int viewer_error = 2131755234;
        public static int viewer_error_http = 2131755235;
        public static int viewer_expired = 2131755236;
        public static int viewer_loading = 2131755237;
        public static int viewer_media_error = 2131755238;
        public static int viewer_no_preview = 2131755239;
        public static int viewer_not_available = 2131755240;
        public static int viewer_open_with = 2131755241;
        public static int viewer_pdf_title = 2131755242;
        public static int viewer_removed = 2131755243;
        public static int viewer_removed_sub = 2131755244;
        public static int viewer_slide = 2131755245;
        public static int viewer_too_big = 2131755246;
        public static int viewer_truncated = 2131755247;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CymeLio = 2131821179;
        public static int Theme_CymeLio_Starting = 2131821180;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {
        }
    }
}
