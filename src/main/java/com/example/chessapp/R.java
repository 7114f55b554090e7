package com.example.chessapp;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int bg_chess_wood = 2130968576;
        public static int board_blue = 2130968577;
        public static int board_green = 2130968578;
        public static int board_leather = 2130968579;
        public static int board_marble = 2130968580;
        public static int board_metal = 2130968581;
        public static int board_wood = 2130968582;
        public static int ic_chart = 2130968589;
        public static int ic_default_avatar = 2130968590;
        public static int ic_friends = 2130968591;
        public static int ic_globe = 2130968592;
        public static int ic_home = 2130968593;
        public static int ic_info = 2130968594;
        public static int ic_launcher_foreground = 2130968595;
        public static int ic_play = 2130968596;
        public static int ic_puzzle = 2130968597;
        public static int ic_repo = 2130968598;
        public static int ic_sparkle = 2130968599;
        public static int ic_streak = 2130968600;
        public static int ic_trophy = 2130968601;
        public static int piece_black_bishop = 2130968615;
        public static int piece_black_king = 2130968616;
        public static int piece_black_knight = 2130968617;
        public static int piece_black_pawn = 2130968618;
        public static int piece_black_queen = 2130968619;
        public static int piece_black_rook = 2130968620;
        public static int piece_white_bishop = 2130968621;
        public static int piece_white_king = 2130968622;
        public static int piece_white_knight = 2130968623;
        public static int piece_white_pawn = 2130968624;
        public static int piece_white_queen = 2130968625;
        public static int piece_white_rook = 2130968626;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int sfx_capture = 2131296256;
        public static int sfx_move = 2131296257;
        public static int sfx_select = 2131296258;
        public static int snd_capture = 2131296259;
        public static int snd_castle = 2131296260;
        public static int snd_check = 2131296261;
        public static int snd_checkmate = 2131296262;
        public static int snd_clock_tick = 2131296263;
        public static int snd_defeat = 2131296264;
        public static int snd_draw = 2131296265;
        public static int snd_game_start = 2131296266;
        public static int snd_illegal = 2131296267;
        public static int snd_move = 2131296268;
        public static int snd_promote = 2131296269;
        public static int snd_tap = 2131296270;

        private raw() {
        }
    }

    public static final class string {
        public static int about_section = 2131361792;
        public static int accept = 2131361793;
        public static int account_choose_level = 2131361794;
        public static int account_copy_fingerprint = 2131361795;
        public static int account_elo = 2131361796;
        public static int account_elo_hint = 2131361797;
        public static int account_elo_inline = 2131361798;
        public static int account_fingerprint = 2131361799;
        public static int account_forget_keys = 2131361800;
        public static int account_level_dialog_title = 2131361801;
        public static int account_name = 2131361802;
        public static int account_reset_avatar = 2131361803;
        public static int account_tap_hint = 2131361804;
        public static int account_title = 2131361805;
        public static int ai_thinking = 2131361806;
        public static int app_title = 2131361810;
        public static int appearance_board_theme = 2131361811;
        public static int appearance_coordinates = 2131361812;
        public static int appearance_coordinates_hint = 2131361813;
        public static int appearance_image_pieces = 2131361814;
        public static int appearance_image_pieces_hint = 2131361815;
        public static int appearance_restart_hint = 2131361816;
        public static int appearance_subtitle = 2131361817;
        public static int appearance_title = 2131361818;
        public static int back = 2131361819;
        public static int back_to_menu = 2131361820;
        public static int back_to_menu_short = 2131361821;
        public static int battery_gate_open = 2131361822;
        public static int battery_gate_recheck = 2131361823;
        public static int battery_gate_text = 2131361824;
        public static int battery_gate_title = 2131361825;
        public static int bluetooth_hint = 2131361826;
        public static int bluetooth_hint_unused = 2131361827;
        public static int bt_permission_text = 2131361828;
        public static int bt_permission_title = 2131361829;
        public static int camera_permission_text = 2131361837;
        public static int camera_permission_title = 2131361838;
        public static int chat_button = 2131361839;
        public static int chat_close = 2131361840;
        public static int chat_empty = 2131361841;
        public static int chat_input_hint = 2131361842;
        public static int chat_sending_image = 2131361843;
        public static int chat_title = 2131361844;
        public static int check_indicator = 2131361845;
        public static int checkmate_winner = 2131361846;
        public static int color_black = 2131361849;
        public static int color_white = 2131361850;
        public static int connecting_to_opponent = 2131361851;
        public static int connection_failed = 2131361852;
        public static int connection_lost = 2131361853;
        public static int connection_method = 2131361854;
        public static int continue_game_subtitle = 2131361855;
        public static int continue_game_title = 2131361856;
        public static int create_game_wait = 2131361857;
        public static int decline = 2131361858;
        public static int devices_nearby = 2131361861;
        public static int diag_copy_log = 2131361862;
        public static int diag_last_reason = 2131361863;
        public static int difficulty_easy = 2131361864;
        public static int difficulty_expert = 2131361865;
        public static int difficulty_hard = 2131361866;
        public static int difficulty_label = 2131361867;
        public static int difficulty_medium = 2131361868;
        public static int discovery_disabled_hint = 2131361869;
        public static int draw_50_moves = 2131361870;
        public static int draw_agreement = 2131361871;
        public static int draw_material = 2131361872;
        public static int draw_offer_received_text = 2131361873;
        public static int draw_offer_received_title = 2131361874;
        public static int draw_offer_waiting = 2131361875;
        public static int draw_repetition = 2131361876;
        public static int friends_elo_and_date = 2131361878;
        public static int friends_elo_value = 2131361879;
        public static int friends_empty_subtitle = 2131361880;
        public static int friends_empty_title = 2131361881;
        public static int friends_last_played = 2131361882;
        public static int friends_pull_to_refresh = 2131361883;
        public static int friends_refresh = 2131361884;
        public static int friends_refreshing = 2131361885;
        public static int friends_title = 2131361886;
        public static int game_over_title = 2131361887;
        public static int game_title = 2131361888;
        public static int grant_access = 2131361889;
        public static int greeting_afternoon = 2131361890;
        public static int greeting_evening = 2131361891;
        public static int greeting_morning = 2131361892;
        public static int greeting_night = 2131361893;
        public static int greeting_subtitle = 2131361894;
        public static int invite_answer_not_link_error = 2131361897;
        public static int invite_answer_parse_error = 2131361898;
        public static int invite_cancel = 2131361899;
        public static int invite_connect_pasted = 2131361900;
        public static int invite_connecting = 2131361901;
        public static int invite_generating = 2131361902;
        public static int invite_host_title = 2131361903;
        public static int invite_p2p_notice = 2131361904;
        public static int invite_paste_answer_label = 2131361905;
        public static int invite_scan_answer = 2131361906;
        public static int invite_send_chooser_title = 2131361907;
        public static int invite_send_link = 2131361908;
        public static int invite_send_message = 2131361909;
        public static int invite_wait_answer_hint = 2131361910;
        public static int join_continue = 2131361911;
        public static int join_game = 2131361912;
        public static int join_generating_answer = 2131361913;
        public static int join_link_label = 2131361914;
        public static int join_offer_not_link_error = 2131361915;
        public static int join_offer_parse_error = 2131361916;
        public static int join_paste_hint = 2131361917;
        public static int join_return_qr_hint = 2131361918;
        public static int join_scan = 2131361919;
        public static int join_send_answer_back = 2131361920;
        public static int join_send_answer_message = 2131361921;
        public static int join_send_chooser_title = 2131361922;
        public static int join_title = 2131361923;
        public static int join_waiting_host = 2131361924;
        public static int lan_address_pending = 2131361925;
        public static int lan_hint = 2131361926;
        public static int lan_label = 2131361927;
        public static int lan_manual_hint = 2131361928;
        public static int lan_manual_label = 2131361929;
        public static int lan_waiting_address = 2131361930;
        public static int local_play_board_orientation = 2131361931;
        public static int location_permission_text = 2131361932;
        public static int location_permission_title = 2131361933;
        public static int mesh_channel_description = 2131362000;
        public static int mesh_channel_name = 2131362001;
        public static int mesh_join_game = 2131362002;
        public static int mesh_nearby_title = 2131362003;
        public static int mesh_notification_text = 2131362004;
        public static int mesh_notification_title = 2131362005;
        public static int mesh_off_hint = 2131362006;
        public static int mesh_permission_text = 2131362007;
        public static int mesh_permission_title = 2131362008;
        public static int mesh_player_distance = 2131362009;
        public static int mesh_player_elo = 2131362010;
        public static int mesh_searching = 2131362011;
        public static int mesh_unknown_player = 2131362012;
        public static int mesh_via_bluetooth = 2131362013;
        public static int mesh_via_relay = 2131362014;
        public static int mesh_via_wifi = 2131362015;
        public static int mode_ai_subtitle = 2131362016;
        public static int mode_ai_title = 2131362017;
        public static int mode_online_subtitle = 2131362018;
        public static int mode_online_title = 2131362019;
        public static int nav_about = 2131362020;
        public static int nav_friends = 2131362021;
        public static int nav_home = 2131362022;
        public static int nearby_label = 2131362024;
        public static int nearby_title = 2131362025;
        public static int need_permission_hint = 2131362026;
        public static int no_bonded_devices = 2131362027;
        public static int offer_draw = 2131362029;
        public static int opponent_left_text = 2131362030;
        public static int opponent_left_title = 2131362031;
        public static int opponent_turn = 2131362032;
        public static int perm_battery_text = 2131362033;
        public static int perm_battery_title = 2131362034;
        public static int perm_grant = 2131362035;
        public static int perm_nearby_text = 2131362036;
        public static int perm_nearby_title = 2131362037;
        public static int perm_notifications_text = 2131362038;
        public static int perm_notifications_title = 2131362039;
        public static int permission_allow = 2131362040;
        public static int permission_not_now = 2131362041;
        public static int permissions_card_blocked = 2131362042;
        public static int permissions_card_ok = 2131362043;
        public static int permissions_card_title = 2131362044;
        public static int play_again = 2131362045;
        public static int play_section = 2131362046;
        public static int promotion_title = 2131362047;
        public static int puzzle_find_best_black = 2131362048;
        public static int puzzle_find_best_white = 2131362049;
        public static int puzzle_hint = 2131362050;
        public static int puzzle_next = 2131362051;
        public static int puzzle_press_start = 2131362052;
        public static int puzzle_rating = 2131362053;
        public static int puzzle_restart = 2131362054;
        public static int puzzle_show_solution = 2131362055;
        public static int puzzle_solution_prefix = 2131362056;
        public static int puzzle_solution_unavailable = 2131362057;
        public static int puzzle_solved = 2131362058;
        public static int puzzle_start = 2131362059;
        public static int puzzle_title_fallback = 2131362060;
        public static int puzzle_wrong_move = 2131362061;
        public static int puzzles_subtitle = 2131362062;
        public static int puzzles_title = 2131362063;
        public static int qr_scan_prompt = 2131362064;
        public static int quick_game_subtitle = 2131362065;
        public static int quick_game_title = 2131362066;
        public static int rating_gate_open = 2131362069;
        public static int rating_gate_text = 2131362070;
        public static int rating_gate_title = 2131362071;
        public static int reconnecting_notice = 2131362072;
        public static int refresh_devices = 2131362073;
        public static int rematch_accept = 2131362074;
        public static int rematch_decline = 2131362075;
        public static int rematch_offer = 2131362076;
        public static int rematch_offer_text = 2131362077;
        public static int rematch_offer_title = 2131362078;
        public static int rematch_waiting = 2131362079;
        public static int requirement_notifications = 2131362080;
        public static int requirement_permissions = 2131362081;
        public static int requirements_blocked = 2131362082;
        public static int requirements_open_settings = 2131362083;
        public static int resign = 2131362084;
        public static int resignation_winner = 2131362085;
        public static int searching_devices = 2131362086;
        public static int settings_description = 2131362088;
        public static int settings_radio = 2131362089;
        public static int settings_radio_connecting = 2131362090;
        public static int settings_radio_error = 2131362091;
        public static int settings_radio_subtitle = 2131362092;
        public static int settings_relay = 2131362093;
        public static int settings_relay_subtitle = 2131362094;
        public static int settings_repo_title = 2131362095;
        public static int settings_sfx = 2131362096;
        public static int settings_sfx_subtitle = 2131362097;
        public static int settings_share_location = 2131362098;
        public static int settings_share_location_subtitle = 2131362099;
        public static int settings_version = 2131362100;
        public static int skill_amateur = 2131362101;
        public static int skill_master = 2131362102;
        public static int skill_novice = 2131362103;
        public static int skill_pro = 2131362104;
        public static int stalemate = 2131362106;
        public static int start_game = 2131362107;
        public static int stats_dialog_summary = 2131362111;
        public static int stats_dialog_title = 2131362112;
        public static int stats_graph_caption = 2131362113;
        public static int stats_max = 2131362114;
        public static int stats_min = 2131362115;
        public static int stats_no_games = 2131362116;
        public static int stats_no_games_subtitle = 2131362117;
        public static int stats_now = 2131362118;
        public static int stats_percent = 2131362119;
        public static int stats_short_rate = 2131362120;
        public static int stats_short_streak = 2131362121;
        public static int stats_short_wins = 2131362122;
        public static int stats_streak = 2131362123;
        public static int stats_title = 2131362124;
        public static int stats_wins = 2131362125;
        public static int time_control_label = 2131362130;
        public static int time_no_limit = 2131362131;
        public static int timeout_winner = 2131362132;
        public static int trust_first_meeting = 2131362135;
        public static int trust_impersonation = 2131362136;
        public static int trust_unverified = 2131362137;
        public static int turn_black = 2131362138;
        public static int turn_white = 2131362139;
        public static int vsai_title = 2131362140;
        public static int vsplayer_by_link = 2131362141;
        public static int vsplayer_have_code = 2131362142;
        public static int vsplayer_nearby = 2131362143;
        public static int vsplayer_question = 2131362144;
        public static int vsplayer_same_device = 2131362145;
        public static int vsplayer_title = 2131362146;
        public static int wifi_direct_hint = 2131362147;
        public static int wifi_permission_text = 2131362148;
        public static int wifi_permission_title = 2131362149;
        public static int your_color = 2131362150;
        public static int your_turn = 2131362151;

        private string() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400;
        public static int network_security_config = 2131558401;

        private xml() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2130837508;

        private color() {
        }
    }
}
