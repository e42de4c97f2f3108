package com.beldalor;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;

        public static int purple_200 = 0x7f050057;

        public static int purple_500 = 0x7f050058;

        public static int purple_700 = 0x7f050059;

        public static int teal_200 = 0x7f050066;

        public static int teal_700 = 0x7f050067;

        public static int white = 0x7f05006c;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070072;

        public static int ic_launcher_foreground = 0x7f070073;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int add = 0x7f0d001b;

        public static int app_name = 0x7f0d001f;

        public static int auto_delete_1h = 0x7f0d0020;

        public static int auto_delete_24h = 0x7f0d0021;

        public static int auto_delete_30d = 0x7f0d0022;

        public static int auto_delete_7d = 0x7f0d0023;

        public static int auto_delete_off = 0x7f0d0024;

        public static int back = 0x7f0d0025;

        public static int call_accept_failed = 0x7f0d0026;

        public static int call_audio_error = 0x7f0d0027;

        public static int call_busy = 0x7f0d0028;

        public static int call_connect_failed = 0x7f0d0029;

        public static int call_connecting = 0x7f0d002a;

        public static int call_connection_lost = 0x7f0d002b;

        public static int call_contact_not_found = 0x7f0d002c;

        public static int call_dial_failed = 0x7f0d002d;

        public static int call_disconnected = 0x7f0d002e;

        public static int call_no_answer = 0x7f0d002f;

        public static int call_path_lan_udp = 0x7f0d0037;

        public static int call_path_tor_tcp = 0x7f0d0038;

        public static int call_path_unknown = 0x7f0d0039;

        public static int call_path_webrtc = 0x7f0d003a;

        public static int call_rejected = 0x7f0d003b;

        public static int call_ringing = 0x7f0d003c;

        public static int call_stats_audio = 0x7f0d003d;

        public static int call_stats_jitter = 0x7f0d003e;

        public static int call_stats_path = 0x7f0d003f;

        public static int call_stats_quality = 0x7f0d0040;

        public static int call_stats_title = 0x7f0d0041;

        public static int call_stats_transport = 0x7f0d0042;

        public static int call_stats_transport_connected = 0x7f0d0043;

        public static int call_stats_transport_disconnected = 0x7f0d0044;

        public static int call_stats_video_rx = 0x7f0d0045;

        public static int call_stats_video_tx = 0x7f0d0046;

        public static int call_unknown_path = 0x7f0d0047;

        public static int call_waiting = 0x7f0d0048;

        public static int call_webrtc_error = 0x7f0d0049;

        public static int call_webrtc_failed = 0x7f0d004a;

        public static int call_webrtc_timeout = 0x7f0d004b;

        public static int calls_notification_channel = 0x7f0d004c;

        public static int cancel = 0x7f0d004d;

        public static int chat_accept = 0x7f0d004e;

        public static int chat_accept_call = 0x7f0d004f;

        public static int chat_any_file = 0x7f0d0050;

        public static int chat_attach = 0x7f0d0051;

        public static int chat_auto_delete = 0x7f0d0052;

        public static int chat_auto_delete_desc = 0x7f0d0053;

        public static int chat_auto_delete_title = 0x7f0d0054;

        public static int chat_call = 0x7f0d0055;

        public static int chat_camera = 0x7f0d0056;

        public static int chat_cancel_quote = 0x7f0d0057;

        public static int chat_clear = 0x7f0d0058;

        public static int chat_clear_history = 0x7f0d0059;

        public static int chat_clear_history_message = 0x7f0d005a;

        public static int chat_clear_history_title = 0x7f0d005b;

        public static int chat_comment_optional = 0x7f0d005c;

        public static int chat_compress_off = 0x7f0d005d;

        public static int chat_compress_on = 0x7f0d005e;

        public static int chat_compression_off = 0x7f0d005f;

        public static int chat_compression_on = 0x7f0d0060;

        public static int chat_connect = 0x7f0d0061;

        public static int chat_connecting_tor = 0x7f0d0062;

        public static int chat_connecting_webrtc = 0x7f0d0063;

        public static int chat_connection_details = 0x7f0d0064;

        public static int chat_connection_encrypted = 0x7f0d0065;

        public static int chat_connection_endpoint = 0x7f0d0066;

        public static int chat_connection_lan = 0x7f0d0067;

        public static int chat_connection_with = 0x7f0d0068;

        public static int chat_continue_video = 0x7f0d0069;

        public static int chat_continue_voice = 0x7f0d006a;

        public static int chat_copy_text = 0x7f0d006b;

        public static int chat_delete_both = 0x7f0d006c;

        public static int chat_delete_local = 0x7f0d006d;

        public static int chat_delete_message_both = 0x7f0d006e;

        public static int chat_delete_message_local = 0x7f0d006f;

        public static int chat_delete_message_title = 0x7f0d0070;

        public static int chat_edit_contact = 0x7f0d0071;

        public static int chat_emojis = 0x7f0d0072;

        public static int chat_end_call = 0x7f0d0073;

        public static int chat_fallback = 0x7f0d0074;

        public static int chat_file = 0x7f0d0075;

        public static int chat_hide_stats = 0x7f0d0076;

        public static int chat_hold_mic_hint = 0x7f0d0077;

        public static int chat_hold_to_record = 0x7f0d0078;

        public static int chat_incoming_call = 0x7f0d0079;

        public static int chat_incoming_video_call = 0x7f0d007a;

        public static int chat_listen_preview = 0x7f0d007b;

        public static int chat_media_outside_tor_message = 0x7f0d007c;

        public static int chat_media_outside_tor_title = 0x7f0d007d;

        public static int chat_message = 0x7f0d007e;

        public static int chat_message_details = 0x7f0d007f;

        public static int chat_mute_mic = 0x7f0d0080;

        public static int chat_notifications_muted = 0x7f0d0081;

        public static int chat_notifications_on = 0x7f0d0082;

        public static int chat_options = 0x7f0d0083;

        public static int chat_pause = 0x7f0d0084;

        public static int chat_photo = 0x7f0d0085;

        public static int chat_photo_from_gallery = 0x7f0d0086;

        public static int chat_photos_in_chat = 0x7f0d0087;

        public static int chat_photos_scope = 0x7f0d0088;

        public static int chat_play = 0x7f0d0089;

        public static int chat_preparing_attachment = 0x7f0d008a;

        public static int chat_receiving_file = 0x7f0d008b;

        public static int chat_reconnect = 0x7f0d008c;

        public static int chat_reject = 0x7f0d008d;

        public static int chat_reject_call = 0x7f0d008e;

        public static int chat_release_to_send = 0x7f0d008f;

        public static int chat_remove = 0x7f0d0090;

        public static int chat_rename_contact = 0x7f0d0091;

        public static int chat_rename_hint = 0x7f0d0092;

        public static int chat_rename_title = 0x7f0d0093;

        public static int chat_reply = 0x7f0d0094;

        public static int chat_reply_action = 0x7f0d0095;

        public static int chat_reply_to_self = 0x7f0d0096;

        public static int chat_retry_send = 0x7f0d0097;

        public static int chat_ringing = 0x7f0d0098;

        public static int chat_save_open_file = 0x7f0d0099;

        public static int chat_search = 0x7f0d009a;

        public static int chat_search_hint = 0x7f0d009b;

        public static int chat_search_next = 0x7f0d009c;

        public static int chat_search_previous = 0x7f0d009d;

        public static int chat_search_results = 0x7f0d009e;

        public static int chat_send = 0x7f0d009f;

        public static int chat_send_attachment = 0x7f0d00a0;

        public static int chat_send_attachments_count = 0x7f0d00a1;

        public static int chat_sending_file = 0x7f0d00a2;

        public static int chat_share = 0x7f0d00a3;

        public static int chat_show_stats = 0x7f0d00a4;

        public static int chat_speaker_off = 0x7f0d00a5;

        public static int chat_speaker_on = 0x7f0d00a6;

        public static int chat_switch_camera = 0x7f0d00a7;

        public static int chat_take_photo = 0x7f0d00a8;

        public static int chat_tor_video_message = 0x7f0d00a9;

        public static int chat_tor_video_title = 0x7f0d00aa;

        public static int chat_tor_voice_connect = 0x7f0d00ab;

        public static int chat_unmute_mic = 0x7f0d00ac;

        public static int chat_video = 0x7f0d00ad;

        public static int chat_video_call = 0x7f0d00ae;

        public static int chat_video_from_gallery = 0x7f0d00af;

        public static int chat_video_quality = 0x7f0d00b0;

        public static int chat_video_ringing = 0x7f0d00b1;

        public static int chat_voice_message = 0x7f0d00b2;

        public static int chat_voice_ringing = 0x7f0d00b3;

        public static int checkmark = 0x7f0d00b4;

        public static int clipboard_contact = 0x7f0d00b5;

        public static int clipboard_fingerprint = 0x7f0d00b6;

        public static int clipboard_public_key = 0x7f0d00b7;

        public static int close = 0x7f0d00b8;

        public static int collapse = 0x7f0d00bb;

        public static int connected = 0x7f0d00ce;

        public static int connecting = 0x7f0d00cf;

        public static int contact_avatar = 0x7f0d00d0;

        public static int contact_edit_avatar_hint = 0x7f0d00d1;

        public static int contact_edit_connection = 0x7f0d00d2;

        public static int contact_edit_connection_hint = 0x7f0d00d3;

        public static int contact_edit_delete = 0x7f0d00d4;

        public static int contact_edit_delete_message = 0x7f0d00d5;

        public static int contact_edit_delete_title = 0x7f0d00d6;

        public static int contact_edit_fingerprint_match = 0x7f0d00d7;

        public static int contact_edit_fingerprint_mismatch = 0x7f0d00d8;

        public static int contact_edit_fingerprint_placeholder = 0x7f0d00d9;

        public static int contact_edit_identity_hint = 0x7f0d00da;

        public static int contact_edit_identity_optional = 0x7f0d00db;

        public static int contact_edit_ip_address = 0x7f0d00dc;

        public static int contact_edit_key_fingerprint = 0x7f0d00dd;

        public static int contact_edit_lan_ip = 0x7f0d00de;

        public static int contact_edit_lan_ip_placeholder = 0x7f0d00df;

        public static int contact_edit_onion = 0x7f0d00e0;

        public static int contact_edit_onion_placeholder = 0x7f0d00e1;

        public static int contact_edit_port = 0x7f0d00e2;

        public static int contact_edit_public_key = 0x7f0d00e3;

        public static int contact_edit_public_key_placeholder = 0x7f0d00e4;

        public static int contact_edit_remove_avatar = 0x7f0d00e5;

        public static int contact_edit_saving = 0x7f0d00e6;

        public static int contact_edit_title = 0x7f0d00e7;

        public static int contact_edit_tor_onion = 0x7f0d00e8;

        public static int contact_edit_tor_onion_placeholder = 0x7f0d00e9;

        public static int contact_edit_verified = 0x7f0d00ea;

        public static int contact_edit_verify_fingerprint = 0x7f0d00eb;

        public static int contact_fallback = 0x7f0d00ec;

        public static int contacts_add_arrow = 0x7f0d00ed;

        public static int contacts_add_contact = 0x7f0d00ee;

        public static int contacts_add_manual = 0x7f0d00ef;

        public static int contacts_add_manual_hint = 0x7f0d00f0;

        public static int contacts_add_manual_title = 0x7f0d00f1;

        public static int contacts_add_menu_title = 0x7f0d00f2;

        public static int contacts_code_label = 0x7f0d00f3;

        public static int contacts_code_placeholder = 0x7f0d00f4;

        public static int contacts_compare_fingerprint_hint = 0x7f0d00f5;

        public static int contacts_create_group = 0x7f0d00f6;

        public static int contacts_delete_contact = 0x7f0d00f7;

        public static int contacts_delete_message = 0x7f0d00f8;

        public static int contacts_delete_title = 0x7f0d00f9;

        public static int contacts_empty = 0x7f0d00fa;

        public static int contacts_encryption_e2e = 0x7f0d00fb;

        public static int contacts_fingerprint_compare = 0x7f0d00fc;

        public static int contacts_fingerprint_field = 0x7f0d00fd;

        public static int contacts_fingerprint_placeholder = 0x7f0d00fe;

        public static int contacts_found_count = 0x7f0d00ff;

        public static int contacts_key_no_session = 0x7f0d0100;

        public static int contacts_lan_endpoint = 0x7f0d0101;

        public static int contacts_lan_ip = 0x7f0d0102;

        public static int contacts_lan_ip_placeholder = 0x7f0d0103;

        public static int contacts_lan_no_ip = 0x7f0d0104;

        public static int contacts_lan_no_wifi = 0x7f0d0105;

        public static int contacts_lan_port = 0x7f0d0106;

        public static int contacts_lan_tor_only = 0x7f0d0107;

        public static int contacts_list_count = 0x7f0d0108;

        public static int contacts_mute_notifications = 0x7f0d0109;

        public static int contacts_muted = 0x7f0d010a;

        public static int contacts_nearby = 0x7f0d010b;

        public static int contacts_no_encryption = 0x7f0d010c;

        public static int contacts_no_onion = 0x7f0d010d;

        public static int contacts_paste_code = 0x7f0d010e;

        public static int contacts_paste_from_clipboard = 0x7f0d010f;

        public static int contacts_paste_hint = 0x7f0d0110;

        public static int contacts_paste_title = 0x7f0d0111;

        public static int contacts_public_key = 0x7f0d0112;

        public static int contacts_qr_confirm_title = 0x7f0d0113;

        public static int contacts_reachable_tor = 0x7f0d0114;

        public static int contacts_reachable_wifi = 0x7f0d0115;

        public static int contacts_receiving_file = 0x7f0d0116;

        public static int contacts_scan_qr = 0x7f0d0117;

        public static int contacts_search_disabled = 0x7f0d0118;

        public static int contacts_search_local = 0x7f0d0119;

        public static int contacts_searching = 0x7f0d011a;

        public static int contacts_sending_file = 0x7f0d011b;

        public static int contacts_show_my_qr = 0x7f0d011c;

        public static int contacts_tor_endpoint = 0x7f0d011d;

        public static int contacts_tor_onion = 0x7f0d011e;

        public static int contacts_tor_onion_placeholder = 0x7f0d011f;

        public static int contacts_unmute_notifications = 0x7f0d0120;

        public static int contacts_wifi_required = 0x7f0d0121;

        public static int contacts_your_ip = 0x7f0d0122;

        public static int copied = 0x7f0d0123;

        public static int copy = 0x7f0d0124;

        public static int delete = 0x7f0d0127;

        public static int delivery_delivered = 0x7f0d0128;

        public static int delivery_failed = 0x7f0d0129;

        public static int delivery_pending = 0x7f0d012a;

        public static int delivery_read = 0x7f0d012b;

        public static int delivery_sending = 0x7f0d012c;

        public static int delivery_sent = 0x7f0d012d;

        public static int details = 0x7f0d012e;

        public static int disconnected = 0x7f0d012f;

        public static int e2e = 0x7f0d0131;

        public static int edit = 0x7f0d0132;

        public static int error_camera_permission = 0x7f0d0133;

        public static int error_contact_name_required = 0x7f0d0134;

        public static int error_contact_not_found = 0x7f0d0135;

        public static int error_empty_recording = 0x7f0d0136;

        public static int error_file_not_exists = 0x7f0d0137;

        public static int error_file_read = 0x7f0d0138;

        public static int error_file_too_large = 0x7f0d0139;

        public static int error_files_too_large = 0x7f0d013a;

        public static int error_fill_name_endpoint = 0x7f0d013b;

        public static int error_fill_name_ip_port = 0x7f0d013c;

        public static int error_fingerprint_mismatch = 0x7f0d013d;

        public static int error_fingerprint_not_key = 0x7f0d013e;

        public static int error_hold_longer = 0x7f0d013f;

        public static int error_invalid_lan_port = 0x7f0d0140;

        public static int error_invalid_public_key = 0x7f0d0141;

        public static int error_invalid_qr_code = 0x7f0d0142;

        public static int error_lan_or_tor_required = 0x7f0d0143;

        public static int error_mic_permission = 0x7f0d0144;

        public static int error_no_connection_retry = 0x7f0d0145;

        public static int error_no_open_app = 0x7f0d0146;

        public static int error_no_path = 0x7f0d0147;

        public static int error_no_share_app = 0x7f0d0148;

        public static int error_no_text_to_copy = 0x7f0d0149;

        public static int error_play_recording = 0x7f0d014a;

        public static int error_read_file = 0x7f0d014b;

        public static int error_read_files = 0x7f0d014c;

        public static int error_recording_too_long = 0x7f0d014d;

        public static int error_save_photo = 0x7f0d014e;

        public static int error_save_setting = 0x7f0d014f;

        public static int error_start_recording = 0x7f0d0150;

        public static int error_tor_connect_failed = 0x7f0d0151;

        public static int error_tor_no_onion = 0x7f0d0152;

        public static int error_tor_not_ready = 0x7f0d0153;

        public static int error_transfer_in_progress = 0x7f0d0154;

        public static int error_type_fingerprint = 0x7f0d0155;

        public static int error_wifi_connect_failed = 0x7f0d0156;

        public static int expand = 0x7f0d0157;

        public static int file_label = 0x7f0d0158;

        public static int fingerprint_label = 0x7f0d0159;

        public static int group_add_members = 0x7f0d015a;

        public static int group_chat_fallback = 0x7f0d015b;

        public static int group_create_confirm = 0x7f0d015c;

        public static int group_create_title = 0x7f0d015d;

        public static int group_delete = 0x7f0d015e;

        public static int group_delete_confirm = 0x7f0d015f;

        public static int group_delivery_recipients = 0x7f0d0160;

        public static int group_edit_title = 0x7f0d0161;

        public static int group_invite_accept = 0x7f0d0162;

        public static int group_invite_decline = 0x7f0d0163;

        public static int group_invite_message = 0x7f0d0164;

        public static int group_invite_notification_body = 0x7f0d0165;

        public static int group_invite_notification_title = 0x7f0d0166;

        public static int group_invite_pending_badge = 0x7f0d0167;

        public static int group_invite_title = 0x7f0d0168;

        public static int group_leave = 0x7f0d0169;

        public static int group_leave_confirm = 0x7f0d016a;

        public static int group_member_accepted = 0x7f0d016b;

        public static int group_member_declined = 0x7f0d016c;

        public static int group_member_pending = 0x7f0d016d;

        public static int group_members_title = 0x7f0d016e;

        public static int group_min_members = 0x7f0d016f;

        public static int group_name_label = 0x7f0d0170;

        public static int group_name_required = 0x7f0d0171;

        public static int group_select_members = 0x7f0d0172;

        public static int group_sender_label = 0x7f0d0173;

        public static int group_settings_title = 0x7f0d0174;

        public static int groups_list_count = 0x7f0d0175;

        public static int id_label = 0x7f0d0176;

        public static int incoming_call_action_accept = 0x7f0d0178;

        public static int incoming_call_action_reject = 0x7f0d0179;

        public static int incoming_call_notification_subtitle = 0x7f0d017a;

        public static int incoming_call_notification_subtitle_video = 0x7f0d017b;

        public static int incoming_call_notification_title = 0x7f0d017c;

        public static int lan_label = 0x7f0d017e;

        public static int message_preview_attachments = 0x7f0d01c1;

        public static int message_preview_generic = 0x7f0d01c2;

        public static int message_preview_image = 0x7f0d01c3;

        public static int message_preview_video = 0x7f0d01c4;

        public static int message_preview_video_named = 0x7f0d01c5;

        public static int message_preview_voice = 0x7f0d01c6;

        public static int message_type_attachments = 0x7f0d01c7;

        public static int message_type_file = 0x7f0d01c8;

        public static int message_type_image = 0x7f0d01c9;

        public static int message_type_text = 0x7f0d01ca;

        public static int message_type_video = 0x7f0d01cb;

        public static int message_type_voice = 0x7f0d01cc;

        public static int messages_notification_channel = 0x7f0d01cd;

        public static int name = 0x7f0d01ce;

        public static int next = 0x7f0d01d0;

        public static int no_key = 0x7f0d01d1;

        public static int notification_inbox_summary = 0x7f0d01d3;

        public static int notification_new_message_one = 0x7f0d01d4;

        public static int notification_new_messages_count = 0x7f0d01d5;

        public static int notifications_mute_1h = 0x7f0d01d6;

        public static int notifications_mute_24h = 0x7f0d01d7;

        public static int notifications_mute_8h = 0x7f0d01d8;

        public static int notifications_mute_desc = 0x7f0d01d9;

        public static int notifications_mute_menu = 0x7f0d01da;

        public static int notifications_mute_remaining_days = 0x7f0d01db;

        public static int notifications_mute_remaining_hours = 0x7f0d01dc;

        public static int notifications_mute_remaining_minutes = 0x7f0d01dd;

        public static int notifications_mute_title = 0x7f0d01de;

        public static int notifications_mute_until_revoked = 0x7f0d01df;

        public static int notifications_muted_until_revoked = 0x7f0d01e0;

        public static int notifications_muted_until_time = 0x7f0d01e1;

        public static int notifications_unmute = 0x7f0d01e2;

        public static int offline = 0x7f0d01e3;

        public static int online = 0x7f0d01e4;

        public static int open_file_title = 0x7f0d01e5;

        public static int port = 0x7f0d01e6;

        public static int presence_notification_channel = 0x7f0d01e7;

        public static int presence_notification_text = 0x7f0d01e8;

        public static int presence_notification_title = 0x7f0d01e9;

        public static int qr_aim_at_code = 0x7f0d01ea;

        public static int qr_camera_start_failed = 0x7f0d01eb;

        public static int qr_code = 0x7f0d01ec;

        public static int qr_copy_code = 0x7f0d01ed;

        public static int qr_display_title = 0x7f0d01ee;

        public static int qr_fingerprint = 0x7f0d01ef;

        public static int qr_no_camera_permission = 0x7f0d01f0;

        public static int qr_scan_title = 0x7f0d01f1;

        public static int qr_share_hint = 0x7f0d01f2;

        public static int qr_text_code = 0x7f0d01f3;

        public static int qr_tor_missing = 0x7f0d01f4;

        public static int queue_count = 0x7f0d01f5;

        public static int reachability_checking = 0x7f0d01f8;

        public static int reachability_connecting_tor = 0x7f0d01f9;

        public static int reachability_days_ago = 0x7f0d01fa;

        public static int reachability_hours_ago = 0x7f0d01fb;

        public static int reachability_minutes_ago = 0x7f0d01fc;

        public static int reachability_mode_tor = 0x7f0d01fd;

        public static int reachability_mode_wifi = 0x7f0d01fe;

        public static int reachability_mode_wifi_tor = 0x7f0d01ff;

        public static int reachability_never = 0x7f0d0200;

        public static int reachability_no_onion_rescan = 0x7f0d0201;

        public static int reachability_now = 0x7f0d0202;

        public static int reachability_tor_starting = 0x7f0d0203;

        public static int received_label = 0x7f0d0204;

        public static int refresh = 0x7f0d0205;

        public static int remove = 0x7f0d0206;

        public static int save = 0x7f0d0207;

        public static int scroll_to_bottom = 0x7f0d0208;

        public static int send = 0x7f0d020b;

        public static int sent_label = 0x7f0d020c;

        public static int settings = 0x7f0d020d;

        public static int settings_app_language = 0x7f0d020e;

        public static int settings_app_theme = 0x7f0d020f;

        public static int settings_app_version = 0x7f0d0210;

        public static int settings_background_presence = 0x7f0d0211;

        public static int settings_background_presence_no_wifi = 0x7f0d0212;

        public static int settings_background_presence_wifi = 0x7f0d0213;

        public static int settings_copy_fingerprint = 0x7f0d0214;

        public static int settings_copy_key = 0x7f0d0215;

        public static int settings_default_call_mode = 0x7f0d0216;

        public static int settings_download_apk = 0x7f0d0217;

        public static int settings_download_apk_hint = 0x7f0d0218;

        public static int settings_fingerprint_title = 0x7f0d0219;

        public static int settings_identity_hint = 0x7f0d021a;

        public static int settings_nickname = 0x7f0d021b;

        public static int settings_nickname_label = 0x7f0d021c;

        public static int settings_nickname_placeholder = 0x7f0d021d;

        public static int settings_onion_auto_generated = 0x7f0d021e;

        public static int settings_onion_qr_hint = 0x7f0d021f;

        public static int settings_open_website = 0x7f0d0220;

        public static int settings_own_onion = 0x7f0d0221;

        public static int settings_port_restart_hint = 0x7f0d0222;

        public static int settings_qr_hint = 0x7f0d0223;

        public static int settings_quality_turn_soon = 0x7f0d0224;

        public static int settings_saved_restart = 0x7f0d0225;

        public static int settings_section_about = 0x7f0d0226;

        public static int settings_section_about_sub = 0x7f0d0227;

        public static int settings_section_appearance = 0x7f0d0228;

        public static int settings_section_appearance_sub = 0x7f0d0229;

        public static int settings_section_calls = 0x7f0d022a;

        public static int settings_section_calls_sub = 0x7f0d022b;

        public static int settings_section_identity = 0x7f0d022c;

        public static int settings_section_identity_sub = 0x7f0d022d;

        public static int settings_section_network = 0x7f0d022e;

        public static int settings_section_network_sub = 0x7f0d022f;

        public static int settings_section_tor = 0x7f0d0230;

        public static int settings_section_tor_sub = 0x7f0d0231;

        public static int settings_show_contact_qr = 0x7f0d0232;

        public static int settings_tcp_port_label = 0x7f0d0233;

        public static int settings_theme_dark = 0x7f0d0234;

        public static int settings_theme_light = 0x7f0d0235;

        public static int settings_theme_system = 0x7f0d0236;

        public static int settings_title = 0x7f0d0237;

        public static int settings_tor_charging_active = 0x7f0d0238;

        public static int settings_tor_charging_battery = 0x7f0d0239;

        public static int settings_tor_connections = 0x7f0d023a;

        public static int settings_tor_desc = 0x7f0d023b;

        public static int settings_tor_max = 0x7f0d023c;

        public static int settings_tor_max_desc = 0x7f0d023d;

        public static int settings_tor_max_video_note = 0x7f0d023e;

        public static int settings_tor_mobile_data = 0x7f0d023f;

        public static int settings_tor_mobile_data_desc = 0x7f0d0240;

        public static int settings_tor_only_charging = 0x7f0d0241;

        public static int settings_tor_starting_message = 0x7f0d0242;

        public static int settings_tor_startup_hint = 0x7f0d0243;

        public static int settings_tor_status = 0x7f0d0244;

        public static int settings_tor_status_connected = 0x7f0d0245;

        public static int settings_tor_status_disabled = 0x7f0d0246;

        public static int settings_tor_status_error = 0x7f0d0247;

        public static int settings_tor_status_off = 0x7f0d0248;

        public static int settings_tor_status_starting = 0x7f0d0249;

        public static int settings_tor_suspended = 0x7f0d024a;

        public static int settings_wifi_ip = 0x7f0d024b;

        public static int settings_wifi_ip_no_ip = 0x7f0d024c;

        public static int settings_wifi_ip_no_wifi = 0x7f0d024d;

        public static int share_title = 0x7f0d024e;

        public static int size_label = 0x7f0d024f;

        public static int status_label = 0x7f0d0255;

        public static int stop = 0x7f0d0256;

        public static int tor = 0x7f0d025c;

        public static int tor_embedded_connected = 0x7f0d025d;

        public static int tor_embedded_connected_generating = 0x7f0d025e;

        public static int tor_embedded_connecting_network = 0x7f0d025f;

        public static int tor_embedded_not_responding = 0x7f0d0260;

        public static int tor_embedded_onion_generated = 0x7f0d0261;

        public static int tor_embedded_starting = 0x7f0d0262;

        public static int tor_embedded_stopped = 0x7f0d0263;

        public static int tor_embedded_waiting_onion = 0x7f0d0264;

        public static int tor_notification_channel = 0x7f0d0265;

        public static int tor_notification_text = 0x7f0d0266;

        public static int tor_notification_title = 0x7f0d0267;

        public static int tor_suspend_charging_only = 0x7f0d0268;

        public static int tor_suspend_conditions = 0x7f0d0269;

        public static int tor_suspend_mobile_disabled = 0x7f0d026a;

        public static int tor_suspend_no_network = 0x7f0d026b;

        public static int tor_video_quality_low = 0x7f0d026c;

        public static int tor_video_quality_medium = 0x7f0d026d;

        public static int transport_label = 0x7f0d026e;

        public static int type_label = 0x7f0d026f;

        public static int typing = 0x7f0d0270;

        public static int unavailable = 0x7f0d0271;

        public static int video_cannot_play = 0x7f0d0272;

        public static int you_prefix = 0x7f0d0273;
    }

    public static final class style {
        private style() {}

        public static int Theme_BeldaLor = 0x7f0e010e;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f100000;

        public static int data_extraction_rules = 0x7f100001;

        public static int file_paths = 0x7f100002;
    }
}
