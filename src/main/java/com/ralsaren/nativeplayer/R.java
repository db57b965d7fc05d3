package com.ralsaren.nativeplayer;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ralsaren_icon = 2130968576;
    }

    public static final class plurals {

        private plurals() {
        }

        public static int offline_songs = 2131230720;
    }

    public static final class string {

        private string() {
        }

        public static int about_description = 2131296256;
        public static int about_icon = 2131296257;
        public static int about_title = 2131296258;
        public static int about_version = 2131296259;
        public static int add_favorite = 2131296260;
        public static int album_label = 2131296261;
        public static int album_length_label = 2131296262;
        public static int album_playing = 2131296263;
        public static int album_position_label = 2131296264;
        public static int album_queue_title = 2131296265;
        public static int album_track_count = 2131296266;
        public static int albums_available = 2131296267;
        public static int albums_matching = 2131296268;
        public static int all_genres = 2131296269;
        public static int app_name = 2131296271;
        public static int apply = 2131296272;
        public static int bitrate_label = 2131296273;
        public static int browse_albums_title = 2131296274;
        public static int browse_library = 2131296275;
        public static int browse_this_album = 2131296276;
        public static int cancel = 2131296284;
        public static int channels_label = 2131296285;
        public static int choose_genres = 2131296286;
        public static int choose_genres_hint = 2131296287;
        public static int choose_radio_genres = 2131296288;
        public static int choose_radio_genres_hint = 2131296289;
        public static int clear_diagnostics = 2131296290;
        public static int close = 2131296291;
        public static int connecting_station = 2131296292;
        public static int controller_connected = 2131296293;
        public static int controller_connecting = 2131296294;
        public static int controller_not_connected = 2131296295;
        public static int copy_diagnostics = 2131296296;
        public static int default_server = 2131296298;
        public static int diagnostics = 2131296299;
        public static int diagnostics_copied = 2131296300;
        public static int download_channel_description = 2131296301;
        public static int download_channel_name = 2131296302;
        public static int download_notification_text = 2131296303;
        public static int download_notification_title = 2131296304;
        public static int duration_label = 2131296305;
        public static int favorite_offline_state = 2131296332;
        public static int favorites_count = 2131296333;
        public static int favorites_label = 2131296334;
        public static int favorites_order_queue_title = 2131296335;
        public static int favorites_order_started = 2131296336;
        public static int favorites_shuffle_queue_title = 2131296337;
        public static int favorites_shuffle_started = 2131296338;
        public static int file_size_label = 2131296339;
        public static int filter_genre = 2131296340;
        public static int format_label = 2131296341;
        public static int genre_label = 2131296342;
        public static int genres_label = 2131296343;
        public static int genres_selected = 2131296344;
        public static int home_trust_reset = 2131296345;
        public static int https_required = 2131296346;
        public static int library = 2131296347;
        public static int loading_album = 2131296348;
        public static int loading_library = 2131296349;
        public static int loading_playlist = 2131296350;
        public static int loading_search_results = 2131296351;
        public static int loading_song_information = 2131296352;
        public static int local_music = 2131296353;
        public static int mobile_title = 2131296360;
        public static int more_from_safepify = 2131296361;
        public static int next = 2131296362;
        public static int next_icon = 2131296363;
        public static int no_albums = 2131296364;
        public static int no_favorites = 2131296365;
        public static int no_search_results = 2131296366;
        public static int nothing_playing = 2131296367;
        public static int offline_none = 2131296368;
        public static int offline_playing = 2131296369;
        public static int offline_summary = 2131296370;
        public static int offline_sync_failed = 2131296371;
        public static int offline_sync_queued = 2131296372;
        public static int offline_sync_start = 2131296373;
        public static int pause = 2131296374;
        public static int pause_icon = 2131296375;
        public static int play = 2131296376;
        public static int play_album_order = 2131296377;
        public static int play_favorites_order = 2131296378;
        public static int play_icon = 2131296379;
        public static int play_library_order = 2131296380;
        public static int play_pause = 2131296381;
        public static int play_search_results = 2131296382;
        public static int playback_error = 2131296383;
        public static int playlist_failed = 2131296384;
        public static int playlist_started = 2131296385;
        public static int playlist_started_skipped = 2131296386;
        public static int previous = 2131296387;
        public static int previous_icon = 2131296388;
        public static int queue_progress = 2131296389;
        public static int queue_track_row = 2131296390;
        public static int queue_track_row_with_artist = 2131296391;
        public static int radio = 2131296392;
        public static int radio_failed = 2131296393;
        public static int radio_genres_all = 2131296394;
        public static int radio_genres_one = 2131296395;
        public static int radio_genres_selected = 2131296396;
        public static int radio_loaded = 2131296397;
        public static int radio_loading = 2131296398;
        public static int radio_no_stations = 2131296399;
        public static int radio_not_loaded = 2131296400;
        public static int radio_skip = 2131296401;
        public static int remove_favorite = 2131296402;
        public static int reset = 2131296403;
        public static int reset_home_trust = 2131296404;
        public static int reset_home_trust_confirm = 2131296405;
        public static int sample_rate_label = 2131296406;
        public static int search_albums = 2131296407;
        public static int search_hint = 2131296408;
        public static int search_label = 2131296409;
        public static int search_more_results = 2131296410;
        public static int search_playlist_started = 2131296411;
        public static int search_queue_title = 2131296412;
        public static int server_failed = 2131296413;
        public static int server_hint = 2131296414;
        public static int server_ok = 2131296415;
        public static int shuffle_favorites = 2131296416;
        public static int shuffle_icon = 2131296417;
        public static int shuffle_library = 2131296418;
        public static int shuffle_play = 2131296419;
        public static int shuffling = 2131296420;
        public static int skip = 2131296421;
        public static int song_info_live_failed = 2131296422;
        public static int song_info_offline = 2131296423;
        public static int song_information = 2131296424;
        public static int source_label = 2131296425;
        public static int station_with_description = 2131296426;
        public static int stations_label = 2131296427;
        public static int subtitle = 2131296429;
        public static int support_station = 2131296430;
        public static int technical_details = 2131296431;
        public static int technical_details_block = 2131296432;
        public static int test_server = 2131296433;
        public static int testing_server = 2131296434;
        public static int track_number_label = 2131296435;
        public static int tracks_available = 2131296436;
        public static int unknown_album = 2131296437;
        public static int version_line = 2131296438;
        public static int visit_station_provider = 2131296439;
        public static int visit_station_website = 2131296440;
    }

    public static final class xml {

        private xml() {
        }

        public static int network_security_config = 2131492864;
    }
}
