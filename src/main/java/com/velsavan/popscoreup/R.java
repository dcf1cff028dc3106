package com.velsavan.popscoreup;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2130968578;
        public static int purple_200 = 2130968627;
        public static int purple_500 = 2130968628;
        public static int purple_700 = 2130968629;
        public static int teal_200 = 2130968630;
        public static int teal_700 = 2130968631;
        public static int white = 2130968634;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131099686;
        public static int ic_notification = 2131099687;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131427328;
        public static int ic_launcher_foreground = 2131427329;
        public static int ic_launcher_round = 2131427330;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int class_unknown_pool_count = 2131492864;
    }

    public static final class string {
        private string() {
        }

        public static int action_cancel = 2131623936;
        public static int action_filter = 2131623937;
        public static int action_retry = 2131623938;
        public static int action_search = 2131623939;
        public static int action_sort = 2131623940;
        public static int app_name = 2131623944;
        public static int class_current_pool = 2131623952;
        public static int class_estimate_disclaimer = 2131623953;
        public static int class_konami_value = 2131623954;
        public static int class_legacy_pool = 2131623955;
        public static int class_no_data = 2131623956;
        public static int class_no_data_guidance = 2131623957;
        public static int class_pool_summary = 2131623958;
        public static int class_projected = 2131623959;
        public static int class_sync_to_compare = 2131623960;
        public static int class_unknown_song = 2131623961;
        public static int dashboard_load_failed = 2131623965;
        public static int dashboard_loading = 2131623966;
        public static int dashboard_no_songs = 2131623967;
        public static int dashboard_search_hint = 2131623968;
        public static int difficulty_all = 2131623971;
        public static int difficulty_ex = 2131623972;
        public static int difficulty_focus_title = 2131623973;
        public static int difficulty_hyper = 2131623974;
        public static int difficulty_light = 2131623975;
        public static int difficulty_normal = 2131623976;
        public static int distribution_empty = 2131623977;
        public static int distribution_mode_medal = 2131623978;
        public static int distribution_mode_rank = 2131623979;
        public static int filter_all = 2131623984;
        public static int filter_cleared = 2131623985;
        public static int filter_failed = 2131623986;
        public static int filter_mode_title = 2131623987;
        public static int filter_played = 2131623988;
        public static int filter_unplayed = 2131623989;
        public static int judgement_bad = 2131623995;
        public static int judgement_cool = 2131623996;
        public static int judgement_good = 2131623997;
        public static int judgement_great = 2131623998;
        public static int login_status_cookie_missing = 2131623999;
        public static int login_status_not_logged_in = 2131624000;
        public static int login_status_prompt = 2131624001;
        public static int login_status_success = 2131624002;
        public static int medal_description = 2131624069;
        public static int medal_none_description = 2131624070;
        public static int nav_class = 2131624071;
        public static int nav_dashboard = 2131624072;
        public static int nav_settings = 2131624073;
        public static int nav_sync = 2131624074;
        public static int profile_character_portrait = 2131624077;
        public static int profile_class_emblem = 2131624078;
        public static int profile_cleared = 2131624079;
        public static int profile_failed = 2131624080;
        public static int profile_friend_id = 2131624081;
        public static int profile_played = 2131624082;
        public static int profile_recent_activity = 2131624083;
        public static int profile_recent_unplayed = 2131624084;
        public static int profile_total = 2131624085;
        public static int profile_unknown_player = 2131624086;
        public static int score_distribution_title = 2131624089;
        public static int settings_about = 2131624091;
        public static int settings_about_fan_project = 2131624092;
        public static int settings_about_login = 2131624093;
        public static int settings_about_privacy = 2131624094;
        public static int settings_auto_resume = 2131624095;
        public static int settings_auto_resume_description = 2131624096;
        public static int settings_background_sync = 2131624097;
        public static int settings_card_density = 2131624098;
        public static int settings_daily_auto_sync = 2131624099;
        public static int settings_daily_auto_sync_description = 2131624100;
        public static int settings_dashboard = 2131624101;
        public static int settings_data_management = 2131624102;
        public static int settings_deep_sync = 2131624103;
        public static int settings_deep_sync_description = 2131624104;
        public static int settings_density_compact = 2131624105;
        public static int settings_density_regular = 2131624106;
        public static int settings_diagnostics = 2131624107;
        public static int settings_export_chooser = 2131624108;
        public static int settings_export_scores = 2131624109;
        public static int settings_import_scores = 2131624110;
        public static int settings_one_column = 2131624111;
        public static int settings_song_grid = 2131624112;
        public static int settings_two_columns = 2131624113;
        public static int shortcut_sync_now = 2131624114;
        public static int song_clear_fail_counts = 2131624116;
        public static int song_full_combo_count = 2131624117;
        public static int song_highlight_count = 2131624118;
        public static int song_jacket_art = 2131624119;
        public static int song_last_options = 2131624120;
        public static int song_level = 2131624121;
        public static int song_no_judgement_data = 2131624122;
        public static int song_no_medal = 2131624123;
        public static int song_open_eamusement = 2131624124;
        public static int song_perfect_count = 2131624125;
        public static int song_play_count = 2131624126;
        public static int song_score_unplayed = 2131624127;
        public static int sort_artist = 2131624128;
        public static int sort_best = 2131624129;
        public static int sort_by_title = 2131624130;
        public static int sort_genre = 2131624131;
        public static int sort_level = 2131624132;
        public static int sort_played = 2131624133;
        public static int sort_rank = 2131624134;
        public static int sort_title = 2131624135;
        public static int sync_completed = 2131624141;
        public static int sync_failed = 2131624142;
        public static int sync_login_action = 2131624143;
        public static int sync_login_required = 2131624144;
        public static int sync_page_progress = 2131624145;
        public static int sync_phase = 2131624146;
        public static int sync_phase_with_mode = 2131624147;
        public static int sync_ready = 2131624148;
        public static int sync_resume = 2131624149;
        public static int sync_session_expired = 2131624150;
        public static int sync_song_count = 2131624151;
        public static int sync_start = 2131624152;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_PopScoreUp = 2131689513;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        public static int library_stats_widget_info = 2131820548;
        public static int shortcuts = 2131820549;
    }
}
