package fenbevio.branofen;

/** Wrapper for resource Ids. */
public final class R {

    public static final class drawable {
        public static final int action_bar_icon=0x7f020002;

        public static final int altitude_ascend_icon=0x7f020004;

        public static final int altitude_drop_icon=0x7f020005;

        public static final int arrow_back=0x7f02000c;

        public static final int arrow_down=0x7f02000d;

        public static final int arrow_up=0x7f02000f;

        public static final int avatar_placeholder=0x7f020010;

        public static final int avatar_placeholder_large=0x7f020011;

        public static final int background_accept_terms_and_conditions=0x7f020012;

        public static final int background_accept_terms_and_conditions_bar=0x7f020013;

        public static final int background_balloon=0x7f020015;

        public static final int background_dialog_custom=0x7f02001c;

        public static final int background_hide_location=0x7f02001f;

        public static final int background_live_tracking=0x7f020021;

        public static final int background_overview=0x7f020024;

        public static final int background_title_bar=0x7f020029;

        public static final int background_web_view=0x7f02002f;

        public static final int buddy_distance_icon=0x7f020041;

        public static final int buddy_star_icon=0x7f020042;

        public static final int button_default_normal=0x7f020044;

        public static final int button_default_pressed=0x7f020045;

        public static final int button_default_selector=0x7f020046;

        public static final int button_detail_normal=0x7f020047;

        public static final int button_detail_pressed=0x7f020048;

        public static final int button_detail_selector=0x7f020049;

        public static final int button_main_menu_normal=0x7f020059;

        public static final int button_main_menu_pressed=0x7f02005a;

        public static final int button_main_menu_selector=0x7f02005b;

        public static final int button_main_menu_stroke=0x7f02005c;

        public static final int button_overlay_normal=0x7f02006a;

        public static final int button_overlay_pressed=0x7f02006b;

        public static final int button_overlay_selector=0x7f02006c;

        public static final int button_settings_normal=0x7f02007b;

        public static final int button_settings_pressed=0x7f02007c;

        public static final int button_settings_selector=0x7f02007d;

        public static final int button_sort_center_inverse_normal=0x7f02007e;

        public static final int button_sort_center_inverse_pressed=0x7f02007f;

        public static final int button_sort_center_inverse_selector=0x7f020080;

        public static final int button_sort_center_normal=0x7f020081;

        public static final int button_sort_center_pressed=0x7f020082;

        public static final int button_sort_center_selector=0x7f020083;

        public static final int button_sort_left_inverse_normal=0x7f020084;

        public static final int button_sort_left_inverse_pressed=0x7f020085;

        public static final int button_sort_left_inverse_selector=0x7f020086;

        public static final int button_sort_left_normal=0x7f020087;

        public static final int button_sort_left_pressed=0x7f020088;

        public static final int button_sort_left_selector=0x7f020089;

        public static final int button_sort_right_inverse_normal=0x7f02008a;

        public static final int button_sort_right_inverse_pressed=0x7f02008b;

        public static final int button_sort_right_inverse_selector=0x7f02008c;

        public static final int button_sort_right_normal=0x7f02008d;

        public static final int button_sort_right_pressed=0x7f02008e;

        public static final int button_sort_right_selector=0x7f02008f;

        public static final int button_sort_round_normal=0x7f020090;

        public static final int button_sort_round_pressed=0x7f020091;

        public static final int button_sort_round_selector=0x7f020092;

        public static final int button_special_normal=0x7f020096;

        public static final int button_special_pressed=0x7f020097;

        public static final int button_special_selector=0x7f020098;

        public static final int button_up_down_normal=0x7f020099;

        public static final int button_up_down_pressed=0x7f02009a;

        public static final int button_up_down_selector=0x7f02009b;

        public static final int button_web_back_normal=0x7f02009c;

        public static final int button_web_back_pressed=0x7f02009d;

        public static final int button_web_back_selector=0x7f02009e;

        public static final int call_buddy_button=0x7f02009f;

        public static final int cover_background=0x7f0200bc;

        public static final int cover_logo=0x7f0200bd;

        public static final int cover_sponsor=0x7f0200c3;

        public static final int distance_down_icon=0x7f0200ca;

        public static final int distance_icon=0x7f0200cb;

        public static final int draft_stamp=0x7f0200ce;

        public static final int edit_text_focused=0x7f0200cf;

        public static final int edit_text_normal=0x7f0200d0;

        public static final int edit_text_pressed=0x7f0200d1;

        public static final int edit_text_selector=0x7f0200d2;

        public static final int filter_date_icon=0x7f0200da;

        public static final int ic_launcher=0x7f0201e2;

        public static final int icon_arrow_diagonal=0x7f0201fe;

        public static final int icon_arrow_down=0x7f0201ff;

        public static final int icon_arrow_right=0x7f020200;

        public static final int icon_arrow_up=0x7f020201;

        public static final int icon_az=0x7f02020e;

        public static final int icon_calendar=0x7f02022d;

        public static final int icon_chairlift=0x7f020236;

        public static final int icon_collapse=0x7f02023f;

        public static final int icon_deleteuser=0x7f02024c;

        public static final int icon_expand=0x7f02025f;

        public static final int icon_friends_2=0x7f020271;

        public static final int icon_helmet=0x7f02029d;

        public static final int icon_help=0x7f02029f;

        public static final int icon_house=0x7f0202a7;

        public static final int icon_info=0x7f0202b4;

        public static final int icon_justice=0x7f0202f7;

        public static final int icon_map=0x7f02030e;

        public static final int icon_mountain=0x7f020318;

        public static final int icon_ok=0x7f020327;

        public static final int icon_partners=0x7f02032d;

        public static final int icon_photo=0x7f020335;

        public static final int icon_plus=0x7f02033a;

        public static final int icon_profile_inverse=0x7f020343;

        public static final int icon_ranking=0x7f02034b;

        public static final int icon_recommend=0x7f02034e;

        public static final int icon_settings=0x7f020366;

        public static final int icon_share_2=0x7f020369;

        public static final int icon_skiing=0x7f020377;

        public static final int icon_speed=0x7f02038f;

        public static final int icon_stopwatch=0x7f0203b7;

        public static final int icon_tracker_outline=0x7f0203cf;

        public static final int icon_tracklocation=0x7f0203d0;

        public static final int icon_trash=0x7f0203d2;

        public static final int icon_upload=0x7f0203d8;

        public static final int icon_user_profile=0x7f0203da;

        public static final int icon_web=0x7f02042a;

        public static final int icon_x=0x7f02043a;

        public static final int it_list_item_round_selector=0x7f02045a;

        public static final int lifts_icon=0x7f02045e;

        public static final int list_item_normal=0x7f02045f;

        public static final int list_item_pressed=0x7f020460;

        public static final int list_item_selector=0x7f020461;

        public static final int list_item_unsent_normal=0x7f020462;

        public static final int list_item_unsent_pressed=0x7f020463;

        public static final int list_item_unsent_selector=0x7f020464;

        public static final int message_button=0x7f020466;

        public static final int not_buddy_star_icon=0x7f020469;

        public static final int pin_blue=0x7f020477;

        public static final int pin_blue_small=0x7f020478;

        public static final int pin_photo=0x7f020479;

        public static final int request_accept_friendship_button=0x7f020480;

        public static final int request_friendship_button=0x7f020481;

        public static final int resorts_icon=0x7f020482;

        public static final int round_overlay=0x7f020483;

        public static final int speed_max_icon=0x7f020490;

        public static final int spinner=0x7f020491;

        public static final int stats_icon=0x7f020494;

        public static final int title_bar_logo=0x7f0204a7;
    }

    public static final class layout {
        public static final int it_achievements=0x7f03004f;

        public static final int it_achievements_list_row=0x7f030050;

        public static final int it_add_friends=0x7f030051;

        public static final int it_altitude_speed_profile=0x7f030052;

        public static final int it_apps=0x7f030053;

        public static final int it_apps_list_row=0x7f030054;

        public static final int it_avatar=0x7f030055;

        public static final int it_dialog_custom=0x7f030056;

        public static final int it_dialog_list=0x7f030057;

        public static final int it_dialog_list_row=0x7f030058;

        public static final int it_dialog_map_marker=0x7f030059;

        public static final int it_dialog_photos=0x7f03005a;

        public static final int it_dialog_photos_list_row=0x7f03005b;

        public static final int it_dummy_view=0x7f03005c;

        public static final int it_edit_avatar=0x7f03005d;

        public static final int it_forgot_password=0x7f03005e;

        public static final int it_friends=0x7f03005f;

        public static final int it_friends_detail=0x7f030060;

        public static final int it_friends_list_row=0x7f030061;

        public static final int it_invitations_list_row=0x7f030062;

        public static final int it_invitations_list_row_2=0x7f030063;

        public static final int it_layout_toast=0x7f030064;

        public static final int it_login=0x7f030065;

        public static final int it_main_menu=0x7f030066;

        public static final int it_more=0x7f030067;

        public static final int it_picture_gallery=0x7f030068;

        public static final int it_progress_dialog_custom=0x7f030069;

        public static final int it_recommend=0x7f03006a;

        public static final int it_recording=0x7f03006b;

        public static final int it_release_notes=0x7f03006c;

        public static final int it_settings=0x7f03006d;

        public static final int it_settings_list_row=0x7f03006e;

        public static final int it_ski_days=0x7f03006f;

        public static final int it_ski_days_detail=0x7f030070;

        public static final int it_ski_days_list_row=0x7f030071;

        public static final int it_ski_days_list_row_shared_library=0x7f030072;

        public static final int it_start_screen=0x7f030073;

        public static final int it_terms_of_service=0x7f030074;

        public static final int it_voucher=0x7f030075;

        public static final int it_web=0x7f030076;
    }

    public static final class integer {

        public static final int autosave_interval = 0x7f080004;

        public static final int gps_distance = 0x7f080001;

        public static final int gps_interval = 0x7f080000;

        public static final int max_deviation = 0x7f080003;

        public static final int reminder_interval = 0x7f080006;
        
        public static final int reminder_offset = 0x7f080005;

        public static final int zoom_level = 0x7f080002;
    }

    public static final class bool {
    	
        public static final int action_bar_icon = 0x7f0a0003;

        public static final int action_bar_title_center = 0x7f0a0004;

        public static final int disable_login = 0x7f0a0006;
        
        public static final int send_recording_immediately = 0x7f0a0005;
        
        public static final int show_detail = 0x7f0a0001;
        
        public static final int show_iski_tracker_link = 0x7f0a0002;

        public static final int used_as_library = 0x7f0a0000;
    }

    public static final class color {
        public static final int background_primary = 0x7f06000e;

        public static final int background_secondary = 0x7f06000f;

        public static final int button_primary_bottom = 0x7f060011;

        public static final int button_primary_bottom_pressed = 0x7f060013;

        public static final int button_primary_top = 0x7f060010;

        public static final int button_primary_top_pressed = 0x7f060012;

        public static final int button_quaternary_bottom = 0x7f060019;

        public static final int button_quaternary_top = 0x7f060018;

        public static final int button_secondary_bottom = 0x7f060015;

        public static final int button_secondary_top = 0x7f060014;

        public static final int button_tertiary_bottom = 0x7f060017;

        public static final int button_tertiary_top = 0x7f060016;

        public static final int checkpoints = 0x7f06001c;

        public static final int edit_text_bottom = 0x7f06001e;

        public static final int edit_text_stroke = 0x7f06001f;

        public static final int edit_text_top = 0x7f06001d;

        public static final int list_item_bottom = 0x7f060023;

        public static final int list_item_bottom_pressed = 0x7f060025;

        public static final int list_item_top = 0x7f060022;

        public static final int list_item_top_pressed = 0x7f060024;

        public static final int list_item_unsent_bottom = 0x7f060027;

        public static final int list_item_unsent_bottom_pressed = 0x7f060029;

        public static final int list_item_unsent_top = 0x7f060026;

        public static final int list_item_unsent_top_pressed = 0x7f060028;

        public static final int profile_view_line_color = 0x7f06002a;

        public static final int profile_view_path_color = 0x7f06002b;

        public static final int spinner = 0x7f06001a;

        public static final int text_primary = 0x7f06000a;

        public static final int text_quaternary = 0x7f06000d;

        public static final int text_secondary = 0x7f06000b;

        public static final int text_tertiary = 0x7f06000c;

        public static final int title_bar_bottom = 0x7f060021;

        public static final int title_bar_top = 0x7f060020;

        public static final int track = 0x7f06001b;
    }

    public static final class id {

        public static final int FrameLayout1 = 0x7f0c0058;

        public static final int ImageView01 = 0x7f0c0011;

        public static final int ImageView02 = 0x7f0c0133;

        public static final int ImageView03 = 0x7f0c001a;

        public static final int ImageView04 = 0x7f0c0108;

        public static final int ImageView05 = 0x7f0c010e;

        public static final int ImageView06 = 0x7f0c0121;

        public static final int ImageView07 = 0x7f0c0111;

        public static final int ImageView08 = 0x7f0c0127;

        public static final int ImageView09 = 0x7f0c012a;

        public static final int ImageView10 = 0x7f0c0124;

        public static final int ImageView102 = 0x7f0c01c4;

        public static final int ImageView103 = 0x7f0c01c5;

        public static final int ImageView202 = 0x7f0c01c9;

        public static final int ImageView203 = 0x7f0c01ca;

        public static final int TextView01 = 0x7f0c0033;

        public static final int TextView02 = 0x7f0c008e;

        public static final int TextView03 = 0x7f0c0090;

        public static final int TextView04 = 0x7f0c0092;

        public static final int TextView05 = 0x7f0c0094;

        public static final int TextView06 = 0x7f0c0098;

        public static final int TextView07 = 0x7f0c01bd;

        public static final int TextView08 = 0x7f0c0107;

        public static final int TextView09 = 0x7f0c01a7;

        public static final int TextView10 = 0x7f0c010d;

        public static final int TextView11 = 0x7f0c0129;

        public static final int TextView14 = 0x7f0c0110;

        public static final int TextView15 = 0x7f0c0126;

        public static final int TextView18 = 0x7f0c0120;

        public static final int TextView20 = 0x7f0c0123;

        public static final int TextView21 = 0x7f0c011d;

        public static final int TextView23 = 0x7f0c011b;

        public static final int button = 0x7f0c016a;

        public static final int button1 = 0x7f0c0166;

        public static final int button2 = 0x7f0c0167;

        public static final int buttonCheckList = 0x7f0c0171;

        public static final int buttonFindFriends = 0x7f0c015f;

        public static final int buttonForgotPassword = 0x7f0c01a0;

        public static final int buttonMetersInAltitude = 0x7f0c0161;

        public static final int buttonNext = 0x7f0c01ac;

        public static final int buttonOpenWebsite = 0x7f0c01bc;

        public static final int buttonRecordSkiDay = 0x7f0c0130;

        public static final int buttonSelectPicture = 0x7f0c0163;

        public static final int buttonSendInstructions = 0x7f0c0198;

        public static final int buttonSendRecommendation = 0x7f0c01a3;

        public static final int buttonSignIn = 0x7f0c019e;

        public static final int buttonSignUp = 0x7f0c019f;

        public static final int buttonSpeed = 0x7f0c0162;

        public static final int buttonStop = 0x7f0c01aa;

        public static final int buttonTry = 0x7f0c01a1;

        public static final int buttonUpload = 0x7f0c0197;

        public static final int editTextEmail = 0x7f0c0091;

        public static final int editTextEmailUsername = 0x7f0c015e;

        public static final int editTextMessage = 0x7f0c0164;

        public static final int editTextPassword = 0x7f0c019d;

        public static final int editTextSearchFriends = 0x7f0c018f;

        public static final int editView = 0x7f0c0196;

        public static final int frameLayoutBack = 0x7f0c0007;

        public static final int frameLayoutButtons = 0x7f0c0047;

        public static final int frameLayoutConfirm = 0x7f0c018d;

        public static final int frameLayoutDecline = 0x7f0c018e;

        public static final int frameLayoutDefault = 0x7f0c0061;

        public static final int frameLayoutDivider = 0x7f0c00f4;

        public static final int frameLayoutFriendRequests = 0x7f0c00d4;

        public static final int frameLayoutFriends = 0x7f0c0132;

        public static final int frameLayoutHeader = 0x7f0c006e;

        public static final int frameLayoutItem = 0x7f0c017a;

        public static final int frameLayoutItem2 = 0x7f0c017b;

        public static final int frameLayoutItem3 = 0x7f0c017c;

        public static final int frameLayoutLoading = 0x7f0c0052;

        public static final int frameLayoutLoadingHeader = 0x7f0c0144;

        public static final int frameLayoutMap = 0x7f0c0159;

        public static final int frameLayoutMessage = 0x7f0c0118;

        public static final int frameLayoutMore = 0x7f0c0135;

        public static final int frameLayoutPhone = 0x7f0c0189;

        public static final int frameLayoutRanking = 0x7f0c0134;

        public static final int frameLayoutRoot = 0x7f0c00f2;

        public static final int frameLayoutSearch = 0x7f0c0012;

        public static final int frameLayoutSendInvitation = 0x7f0c018b;

        public static final int frameLayoutSkiDays = 0x7f0c0131;

        public static final int frameLayoutTotal = 0x7f0c01ae;

        public static final int frameLayoutUnsent = 0x7f0c01de;

        public static final int imageButton = 0x7f0c00e6;

        public static final int imageButtonAccept = 0x7f0c01e6;

        public static final int imageButtonActivity = 0x7f0c0170;

        public static final int imageButtonAddFriends = 0x7f0c019b;

        public static final int imageButtonAltitudeDown = 0x7f0c01b2;

        public static final int imageButtonDelete = 0x7f0c01d2;

        public static final int imageButtonDeleteLocalDamagedJsonFile = 0x7f0c01da;

        public static final int imageButtonDistanceDown = 0x7f0c01b1;

        public static final int imageButtonExpandCollapse = 0x7f0c01a4;

        public static final int imageButtonHideLocation = 0x7f0c01ad;

        public static final int imageButtonLastLocationUpdate = 0x7f0c00d3;

        public static final int imageButtonLink = 0x7f0c01d8;

        public static final int imageButtonLiveTracking = 0x7f0c0173;

        public static final int imageButtonLocation = 0x7f0c019a;

        public static final int imageButtonPhoto = 0x7f0c01ab;

        public static final int imageButtonProfile = 0x7f0c01d4;

        public static final int imageButtonResortName = 0x7f0c01af;

        public static final int imageButtonResortNameSharedLibrary = 0x7f0c01b5;

        public static final int imageButtonSelect = 0x7f0c016c;

        public static final int imageButtonSend = 0x7f0c01d0;

        public static final int imageButtonSettings = 0x7f0c0100;

        public static final int imageButtonShare = 0x7f0c01d6;

        public static final int imageButtonSpeedMax = 0x7f0c01b3;

        public static final int imageButtonStartdate = 0x7f0c01b0;

        public static final int imageButtonStartdateSharedLibrary = 0x7f0c01b6;

        public static final int imageButtonUsername = 0x7f0c0199;

        public static final int imageButtonValue1 = 0x7f0c01b7;

        public static final int imageButtonValue2 = 0x7f0c01b8;

        public static final int imageButtonValue3 = 0x7f0c01b9;

        public static final int imageView1 = 0x7f0c0027;

        public static final int imageView2 = 0x7f0c0013;

        public static final int imageView3 = 0x7f0c00db;

        public static final int imageView4 = 0x7f0c010b;

        public static final int imageViewArrow = 0x7f0c013b;

        public static final int imageViewAvatar = 0x7f0c00fd;

        public static final int imageViewCenter = 0x7f0c0194;

        public static final int imageViewDraft = 0x7f0c01cd;

        public static final int imageViewFriendType = 0x7f0c0180;

        public static final int imageViewHeader = 0x7f0c0143;

        public static final int imageViewIcon = 0x7f0c0009;

        public static final int imageViewIcon2 = 0x7f0c0138;

        public static final int imageViewIcon3 = 0x7f0c0179;

        public static final int imageViewInvalid = 0x7f0c015d;

        public static final int imageViewLeft = 0x7f0c0193;

        public static final int imageViewLifts = 0x7f0c01c6;

        public static final int imageViewPhoto = 0x7f0c01a2;

        public static final int imageViewReset = 0x7f0c0190;

        public static final int imageViewRight = 0x7f0c0195;

        public static final int imageViewSlopes = 0x7f0c01c0;

        public static final int imageViewThumbnail = 0x7f0c008c;

        public static final int imageViewTop = 0x7f0c0192;

        public static final int imageViewTrackType = 0x7f0c016e;

        public static final int imageViewValue1 = 0x7f0c01e0;

        public static final int imageViewValue2 = 0x7f0c01e2;

        public static final int imageViewValue3 = 0x7f0c01e4;

        public static final int linearLayoutAccept = 0x7f0c016b;

        public static final int linearLayoutActivity = 0x7f0c016f;

        public static final int linearLayoutAdvertisement = 0x7f0c01ba;

        public static final int linearLayoutAltitude = 0x7f0c01c8;

        public static final int linearLayoutBack = 0x7f0c016d;

        public static final int linearLayoutButtons = 0x7f0c004b;

        public static final int linearLayoutButtonsSharedLibrary = 0x7f0c01b4;

        public static final int linearLayoutConfirmDecline = 0x7f0c018c;

        public static final int linearLayoutDelete = 0x7f0c01d1;

        public static final int linearLayoutDeleteLocalDamagedJsonFile = 0x7f0c01d9;

        public static final int linearLayoutDistance = 0x7f0c019c;

        public static final int linearLayoutDistanceTotal = 0x7f0c01cb;

        public static final int linearLayoutLastSkiDay = 0x7f0c011a;

        public static final int linearLayoutLink = 0x7f0c01d7;

        public static final int linearLayoutLiveTracking = 0x7f0c0172;

        public static final int linearLayoutPersonalinfo = 0x7f0c0187;

        public static final int linearLayoutPhoneMessage = 0x7f0c0188;

        public static final int linearLayoutProfile = 0x7f0c01d3;

        public static final int linearLayoutSearchFriends = 0x7f0c0191;

        public static final int linearLayoutSend = 0x7f0c01cf;

        public static final int linearLayoutSendInvitation = 0x7f0c018a;

        public static final int linearLayoutShare = 0x7f0c01d5;

        public static final int linearLayoutSummary = 0x7f0c00fc;

        public static final int linearLayoutTextButton = 0x7f0c01bb;

        public static final int linearLayoutValues = 0x7f0c01dd;

        public static final int listView = 0x7f0c005d;

        public static final int mapView = 0x7f0c00d0;

        public static final int profileView = 0x7f0c0160;

        public static final int progressBar = 0x7f0c0060;

        public static final int progressBar1 = 0x7f0c0083;

        public static final int scrollView = 0x7f0c0022;

        public static final int scrollView1 = 0x7f0c0039;

        public static final int spinner = 0x7f0c0165;

        public static final int textView = 0x7f0c009f;

        public static final int textView1 = 0x7f0c0036;

        public static final int textView2 = 0x7f0c0084;

        public static final int textView25 = 0x7f0c00fa;

        public static final int textView5 = 0x7f0c0020;

        public static final int textView6 = 0x7f0c003e;

        public static final int textView9 = 0x7f0c010a;

        public static final int textViewActionBarTitle = 0x7f0c000a;

        public static final int textViewActivities = 0x7f0c0175;

        public static final int textViewActivitiesText = 0x7f0c0176;

        public static final int textViewAltitude = 0x7f0c003c;

        public static final int textViewAltitudeDown = 0x7f0c0109;

        public static final int textViewAltitudeUp = 0x7f0c0153;

        public static final int textViewBirth = 0x7f0c0182;

        public static final int textViewBuddyInfo = 0x7f0c01e9;

        public static final int textViewCity = 0x7f0c0183;

        public static final int textViewCommunityApps = 0x7f0c0174;

        public static final int textViewCountry = 0x7f0c0184;

        public static final int textViewDescription = 0x7f0c0025;

        public static final int textViewDistance = 0x7f0c005c;

        public static final int textViewDistanceDown = 0x7f0c0104;

        public static final int textViewDistanceDownAltitudeDown = 0x7f0c01c2;

        public static final int textViewDistanceTotal = 0x7f0c01c3;

        public static final int textViewDistanceUp = 0x7f0c01a5;

        public static final int textViewDistanceUpAltitudeUpLifts = 0x7f0c01c7;

        public static final int textViewDuration = 0x7f0c0151;

        public static final int textViewDurationText = 0x7f0c01bf;

        public static final int textViewFirstLastname = 0x7f0c0168;

        public static final int textViewFirstname = 0x7f0c017d;

        public static final int textViewFriendRequests = 0x7f0c00d5;

        public static final int textViewFriendType = 0x7f0c017f;

        public static final int textViewGender = 0x7f0c0181;

        public static final int textViewHeader = 0x7f0c01e8;

        public static final int textViewHighestPoint = 0x7f0c01cc;

        public static final int textViewInProgress = 0x7f0c01ce;

        public static final int textViewLastAltitudeDown = 0x7f0c0122;

        public static final int textViewLastDate = 0x7f0c011c;

        public static final int textViewLastDistanceDown = 0x7f0c011f;

        public static final int textViewLastLifts = 0x7f0c0125;

        public static final int textViewLastLocationUpdate = 0x7f0c0169;

        public static final int textViewLastResortName = 0x7f0c011e;

        public static final int textViewLastSpeedMax = 0x7f0c0128;

        public static final int textViewLastname = 0x7f0c017e;

        public static final int textViewLifts = 0x7f0c010c;

        public static final int textViewMessage = 0x7f0c0057;

        public static final int textViewMotto = 0x7f0c0186;

        public static final int textViewName = 0x7f0c00f5;

        public static final int textViewName2 = 0x7f0c0177;

        public static final int textViewName3 = 0x7f0c0178;

        public static final int textViewNotice = 0x7f0c01ea;

        public static final int textViewResortName = 0x7f0c01db;

        public static final int textViewResorts = 0x7f0c0105;

        public static final int textViewSeason = 0x7f0c00ff;

        public static final int textViewSkidays = 0x7f0c0106;

        public static final int textViewSlopes = 0x7f0c01c1;

        public static final int textViewSpeed = 0x7f0c01a8;

        public static final int textViewSpeedMax = 0x7f0c010f;

        public static final int textViewSpeedMaxAvg = 0x7f0c01a9;

        public static final int textViewStart = 0x7f0c01a6;

        public static final int textViewStartdate = 0x7f0c01dc;

        public static final int textViewStartdateResortName = 0x7f0c01be;

        public static final int textViewStartdateUnsent = 0x7f0c01df;

        public static final int textViewSubtitle = 0x7f0c0063;

        public static final int textViewText = 0x7f0c005e;

        public static final int textViewTitle = 0x7f0c0024;

        public static final int textViewType = 0x7f0c0185;

        public static final int textViewUsername = 0x7f0c00fe;

        public static final int textViewValue1 = 0x7f0c01e1;

        public static final int textViewValue2 = 0x7f0c01e3;

        public static final int textViewValue3 = 0x7f0c01e5;

        public static final int webView = 0x7f0c0136;

        public static final int webViewBackground = 0x7f0c01e7;
    }
    
    public static final class dimen {
    	
    	public static final int map_view_height = 0x7f090000;
    	
    	public static final int min_image_size_avatar = 0x7f090002;
    	
        public static final int profile_view_line_stroke_width = 0x7f090003;

    	public static final int title_bar_height = 0x7f090001;
    }

    public static final class string {
        public static final int a_name_is_required=0x7f07015d;

        public static final int a_new_app_version_is_available_please_update_the_current_version=0x7f0700a3;

        public static final int activate_the_location_services=0x7f0700a1;

        public static final int add_to_favorites=0x7f07008d;

        public static final int add_to_favorites_=0x7f070098;

        public static final int added_to_favorites=0x7f070075;

        public static final int air_pressure=0x7f070068;

        public static final int all=0x7f070072;

        public static final int alphabetic=0x7f070083;

        public static final int api_key=0x7f070016;

        public static final int app_id=0x7f070019;

        public static final int app_name=0x7f070015;

        public static final int ascent=0x7f0700c9;

        public static final int attention_you_just_left_the_safe_slope_area=0x7f07007e;

        public static final int avalanche_danger_level=0x7f070092;

        public static final int avalanche_warning_light_switched_off=0x7f0700a9;

        public static final int background_notifications=0x7f0700be;

        public static final int background_notifications_are_active=0x7f0700c0;

        public static final int background_notifications_started=0x7f0700bf;

        public static final int call=0x7f070097;

        public static final int cancel=0x7f07005e;

        public static final int categories=0x7f070079;

        public static final int choose_a_beacon=0x7f070162;

        public static final int choose_at_least_one_parameter_to_narrow_down_your_search=0x7f070099;

        public static final int climbing=0x7f0700c6;

        public static final int considerable_avalanche_danger=0x7f0700ac;

        public static final int corn_snow=0x7f0700b1;

        public static final int current_location=0x7f07009d;

        public static final int day=0x7f07006b;

        public static final int delete_beacon=0x7f07015e;

        public static final int descent=0x7f0700ca;

        public static final int difficulty=0x7f0700cb;

        public static final int directions=0x7f070060;

        public static final int dismiss=0x7f0700a6;

        public static final int distance=0x7f07008a;

        public static final int duration=0x7f0700c8;

        public static final int emergency_call=0x7f07009c;

        public static final int enter_skibeacon_name=0x7f070163;

        public static final int evening=0x7f070067;

        public static final int excellent=0x7f0700b0;

        public static final int exit=0x7f0700a7;

        public static final int extreme_avalanche_danger=0x7f0700ae;

        public static final int favorites=0x7f07008c;

        public static final int feels_like=0x7f070091;

        public static final int filter=0x7f070074;

        public static final int forecast=0x7f07009b;

        public static final int fresh_snow=0x7f070087;

        public static final int gps_must_be_enabled_on_smartphone=0x7f07016c;

        public static final int hard=0x7f0700b3;

        public static final int hard_slush=0x7f0700b4;

        public static final int high_avalanche_danger=0x7f0700ad;

        public static final int history=0x7f070096;

        public static final int humidity=0x7f07006f;

        public static final int ia_trophy_body=0x7f0700bd;

        public static final int ia_trophy_subject=0x7f0700bc;

        public static final int it_a_new_version_is_available=0x7f07012e;

        public static final int it_abandon=0x7f07011e;

        public static final int it_accept_the_terms_and_conditions=0x7f070133;

        public static final int it_activities=0x7f07014b;

        public static final int it_activity=0x7f070140;

        public static final int it_all_time=0x7f07014c;

        public static final int it_analyze_your_ski_days_in_detail_on_www_branofen_com=0x7f07013b;

        public static final int it_an_unknown_error_has_occurred=0x7f0700e7;

        public static final int it_apps_with_iski_community_features_are=0x7f070149;

        public static final int it_at_least_1_gps_position_must_be_received=0x7f070108;

        public static final int it_at_least_2_gps_positions_must_be_received=0x7f070107;

        public static final int it_avatar=0x7f070104;

        public static final int it_avatar_uploaded=0x7f070111;

        public static final int it_avg=0x7f0700da;

        public static final int it_be_part_of_the_worldwide_iski_community_ski_days_analysis_ski_buddy_finder_online_backup_it_s_free=0x7f070148;

        public static final int it_birthday=0x7f070152;

        public static final int it_buddies_around_me=0x7f070146;

        public static final int it_cancel=0x7f0700df;

        public static final int it_city=0x7f070153;

        public static final int it_confirm=0x7f070121;

        public static final int it_country=0x7f070154;

        public static final int it_current_season=0x7f07014d;

        public static final int it_currently_not_possible=0x7f0700f8;

        public static final int it_day=0x7f070101;

        public static final int it_decline=0x7f070122;

        public static final int it_delete=0x7f0700dc;

        public static final int it_delete_account=0x7f0700f4;

        public static final int it_distance=0x7f0700d3;

        public static final int it_do_you_really_want_to_abandon_the_friendship_with_placeholder=0x7f07011d;

        public static final int it_do_you_really_want_to_delete_the_current_recording=0x7f0700de;

        public static final int it_do_you_really_want_to_delete_your_account=0x7f0700fa;

        public static final int it_do_you_really_want_to_invalidate_this_voucher=0x7f070144;

        public static final int it_do_you_really_want_to_sign_out=0x7f0700f9;

        public static final int it_do_you_want_to_send_a_friend_request_to_placeholder=0x7f07011f;

        public static final int it_do_you_want_to_send_a_friend_request_to_this_email_address=0x7f07012b;

        public static final int it_download=0x7f07012d;

        public static final int it_duration=0x7f0700d4;

        public static final int it_duration_active_passive=0x7f0700d5;

        public static final int it_email=0x7f07012f;

        public static final int it_email_username=0x7f0700e5;

        public static final int it_faq_help=0x7f070125;

        public static final int it_find_friends=0x7f070118;

        public static final int it_forgot_password=0x7f070129;

        public static final int it_friend_request_from_placeholder=0x7f070120;

        public static final int it_friend_request_from_placeholder_placeholder=0x7f07013f;

        public static final int it_friend_requests=0x7f070119;

        public static final int it_friends=0x7f0700e9;

        public static final int it_gender=0x7f070151;

        public static final int it_gps_must_be_enabled=0x7f070102;

        public static final int it_hide_location=0x7f0700fb;

        public static final int it_highest_point=0x7f0700ff;

        public static final int it_hours=0x7f070117;

        public static final int it_image_is_too_small=0x7f070105;

        public static final int it_imprint=0x7f07010e;

        public static final int it_in_progress=0x7f070114;

        public static final int it_instructions_to_reset_the_password_have_been_sent=0x7f07012a;

        public static final int it_invalid_email_address=0x7f070132;

        public static final int it_invalidate=0x7f070145;

        public static final int it_iski_apps=0x7f0700fc;

        public static final int it_iski_member=0x7f07014f;

        public static final int it_iski_tracker_partners=0x7f070126;

        public static final int it_last_ski_day=0x7f0700f1;

        public static final int it_lift=0x7f070137;

        public static final int it_lifts=0x7f0700ee;

        public static final int it_live_tracking=0x7f070147;

        public static final int it_max=0x7f0700d9;

        public static final int it_message=0x7f07013e;

        public static final int it_meters_in_altitude=0x7f0700d6;

        public static final int it_more=0x7f0700eb;

        public static final int it_my_iski_buddies=0x7f070150;

        public static final int it_my_motto=0x7f070156;

        public static final int it_my_ski_days=0x7f070142;

        public static final int it_next=0x7f07010d;

        public static final int it_no_camera_app_installed=0x7f070138;

        public static final int it_no_internet_connection_available=0x7f0700e6;

        public static final int it_no_results_found=0x7f07011b;

        public static final int it_not_yet_sent=0x7f070106;

        public static final int it_ok=0x7f070113;

        public static final int it_open_website=0x7f07013c;

        public static final int it_password=0x7f0700e4;

        public static final int it_please_sign_in_in_order_to_receive_a_complete_evaluation_of_your_ski_days=0x7f070143;

        public static final int it_profile=0x7f070135;

        public static final int it_ranking=0x7f0700ea;

        public static final int it_recommend_app=0x7f0700fd;

        public static final int it_recommendation_sent=0x7f070131;

        public static final int it_record_ski_day=0x7f0700cf;

        public static final int it_recording_deleted=0x7f0700e0;

        public static final int it_recording_is_running=0x7f0700d1;

        public static final int it_recording_is_running_for=0x7f070116;

        public static final int it_recording_saved=0x7f0700dd;

        public static final int it_recording_sent=0x7f070109;

        public static final int it_recording_started=0x7f0700d0;

        public static final int it_release_notes=0x7f070127;

        public static final int it_reminder=0x7f070115;

        public static final int it_retry=0x7f0700e2;

        public static final int it_save=0x7f0700db;

        public static final int it_search_results=0x7f07011a;

        public static final int it_season=0x7f07014e;

        public static final int it_select_activity=0x7f070141;

        public static final int it_select_photos=0x7f070139;

        public static final int it_select_picture=0x7f070103;

        public static final int it_select_season=0x7f07014a;

        public static final int it_send=0x7f07010a;

        public static final int it_send_instructions=0x7f070128;

        public static final int it_send_invitation=0x7f070157;

        public static final int it_send_recommendation=0x7f070130;

        public static final int it_send_request=0x7f07012c;

        public static final int it_settings=0x7f0700ec;

        public static final int it_share=0x7f070123;

        public static final int it_sign_in=0x7f0700e3;

        public static final int it_sign_out=0x7f0700f5;

        public static final int it_sign_up=0x7f07010b;

        public static final int it_ski_area=0x7f0700f0;

        public static final int it_ski_areas=0x7f0700ef;

        public static final int it_ski_days=0x7f0700e8;

        public static final int it_slope_kilometers=0x7f0700ed;

        public static final int it_slopes=0x7f070100;

        public static final int it_speed=0x7f0700d7;

        public static final int it_start=0x7f0700d8;

        public static final int it_stop=0x7f0700d2;

        public static final int it_take_a_look_at_my_ski_day=0x7f070124;

        public static final int it_terms_and_conditions=0x7f0700f3;

        public static final int it_there_are_still_more_results_available_please_refine_your_search=0x7f07011c;

        public static final int it_time=0x7f070136;

        public static final int it_top_speed=0x7f0700f2;

        public static final int it_total_distance=0x7f0700fe;

        public static final int it_try_iski_tracker=0x7f07010c;

        public static final int it_type=0x7f070155;

        public static final int it_unable_to_access_storage_media=0x7f0700e1;

        public static final int it_upload=0x7f070110;

        public static final int it_url_release_notes=0x7f0700ce;

        public static final int it_user_profile=0x7f0700f6;

        public static final int it_we_are_sorry_the_recording_is_corrupted=0x7f07013d;

        public static final int it_web_page_not_available=0x7f0700f7;

        public static final int it_web_platform=0x7f07010f;

        public static final int it_you_can_not_send_more_than_5_photos=0x7f07013a;

        public static final int it_you_must_accept_the_terms_and_conditions=0x7f070134;

        public static final int it_your_recording_has_been_saved_to_take_a_look_at_the_recording_and_to_use_all_featers_you_need_to_sign_up=0x7f070112;

        public static final int kilometers=0x7f070094;

        public static final int lake=0x7f0700c4;

        public static final int language_code=0x7f070053;

        public static final int latitude=0x7f07009e;

        public static final int length=0x7f0700c7;

        public static final int lifts=0x7f070084;

        public static final int list=0x7f070073;

        public static final int loading=0x7f07005f;

        public static final int location_could_not_be_retrieved=0x7f0700cd;

        public static final int location_determination=0x7f07007a;

        public static final int location_determination_failed=0x7f0700a0;

        public static final int location_determination_failed_activate_the_location_services=0x7f07007b;

        public static final int location_determination_is_still_in_progress=0x7f07007c;

        public static final int longitude=0x7f07009f;

        public static final int low_avalanche_danger=0x7f0700aa;

        public static final int map=0x7f07008b;

        public static final int map_view=0x7f070061;

        public static final int message_internet_connection_required=0x7f070057;

        public static final int message_loading_image_failed=0x7f070059;

        public static final int message_loading_video_failed=0x7f07005a;

        public static final int message_no_internet_connection=0x7f070058;

        public static final int message_no_storage_media=0x7f07005c;

        public static final int message_unknown_error=0x7f07005b;

        public static final int midday=0x7f070066;

        public static final int miles=0x7f070095;

        public static final int moderate_avalanche_danger=0x7f0700ab;

        public static final int morning=0x7f070065;

        public static final int morning_afternoon=0x7f07006e;

        public static final int mountain=0x7f0700c3;

        public static final int new_snow=0x7f0700b6;

        public static final int night=0x7f07006a;

        public static final int no_beacon_registered=0x7f070166;

        public static final int no_beacons_found=0x7f07015a;

        public static final int no_favorites_available=0x7f070082;

        public static final int no_nearby_locations_found=0x7f0700bb;

        public static final int no_resorts_nearby=0x7f0700a8;

        public static final int no_results=0x7f07009a;

        public static final int non_slip=0x7f0700b2;

        public static final int ok=0x7f07005d;

        public static final int open_resorts=0x7f070085;

        public static final int partially_snowfree=0x7f0700ba;

        public static final int path_data=0x7f070017;

        public static final int path_recordings=0x7f070018;

        public static final int path_recordings_tracker_offline=0x7f070051;

        public static final int path_recordings_tracker_old=0x7f070050;

        public static final int please_turn_on_bluetooth=0x7f070159;

        public static final int powder=0x7f0700b7;

        public static final int powder_hard=0x7f0700b8;

        public static final int powder_slush=0x7f0700b9;

        public static final int precipitation=0x7f070064;

        public static final int radar=0x7f07015b;

        public static final int receive_push_notifications=0x7f07008e;

        public static final int recommendation_body=0x7f070056;

        public static final int recommendation_subject=0x7f070055;

        public static final int register=0x7f07015c;

        public static final int register_rent_skibeacon=0x7f070168;

        public static final int remove=0x7f070077;

        public static final int remove_from_favorites=0x7f070078;

        public static final int remove_from_favorites_=0x7f0700cc;

        public static final int removed_from_favorites=0x7f070076;

        public static final int rename=0x7f070169;

        public static final int rent_beacon=0x7f070167;

        public static final int report_as_returned=0x7f070160;

        public static final int report_as_stolen=0x7f07015f;

        public static final int retry=0x7f070161;

        public static final int satellite_view=0x7f070062;

        public static final int save=0x7f07008f;

        public static final int search=0x7f070090;

        public static final int simple_date_format=0x7f070054;

        public static final int ski_brand_model_label=0x7f070164;

        public static final int snow_depth=0x7f070086;

        public static final int snow_forecast_48h=0x7f070088;

        public static final int snowfree=0x7f0700af;

        public static final int successfully_registered=0x7f070165;

        public static final int sunshine_hours=0x7f07006c;

        public static final int tap_on_a_list_entry_and_hold_it_to_add_it_to_favorites=0x7f070081;

        public static final int temperature=0x7f070093;

        public static final int there_are_x_new_locations_in_range_to_check_in=0x7f0700c2;

        public static final int there_is_no_phone_app_installed=0x7f0700a2;

        public static final int this_app_version_is_no_longer_supported_please_update_the_current_version_=0x7f0700a4;

        public static final int today=0x7f070070;

        public static final int unable_to_access_storage_media_on_smartphone=0x7f07016d;

        public static final int update=0x7f070069;

        public static final int update_=0x7f0700a5;

        public static final int url_accept_agb=0x7f070023;

        public static final int url_achievements=0x7f070041;

        public static final int url_apps=0x7f070027;

        public static final int url_appstart_ping=0x7f070043;

        public static final int url_audio_biing_pois=0x7f070052;

        public static final int url_available_track_types=0x7f07004e;

        public static final int url_avatar=0x7f07002a;

        public static final int url_base=0x7f07001b;

        public static final int url_base_no_versioning=0x7f07001c;

        public static final int url_beacon_found=0x7f070044;

        public static final int url_buddy_detail=0x7f070047;

        public static final int url_buddy_favorite_resorts=0x7f07004f;

        public static final int url_check=0x7f070026;

        public static final int url_check_agb=0x7f070022;

        public static final int url_confirm_friendrequest=0x7f070036;

        public static final int url_decline_friendrequest=0x7f070037;

        public static final int url_delete_account=0x7f070024;

        public static final int url_delete_track=0x7f07003e;

        public static final int url_deregister_beacon=0x7f07004b;

        public static final int url_edit=0x7f070025;

        public static final int url_faq=0x7f070039;

        public static final int url_forgot_password=0x7f07003c;

        public static final int url_friend_details=0x7f07002f;

        public static final int url_friends_list=0x7f07002e;

        public static final int url_friendship_invitations=0x7f070030;

        public static final int url_get_beacon_details=0x7f070048;

        public static final int url_imprint=0x7f07003a;

        public static final int url_login=0x7f07001d;

        public static final int url_overview=0x7f07001e;

        public static final int url_overview_v2=0x7f07001f;

        public static final int url_overview_v3=0x7f070020;

        public static final int url_partners=0x7f07003b;

        public static final int url_ping=0x7f070045;

        public static final int url_quit_friendship=0x7f070033;

        public static final int url_rankings=0x7f070032;

        public static final int url_recommend_app=0x7f07003d;

        public static final int url_register_beacon=0x7f07004a;

        public static final int url_register_device_token=0x7f070040;

        public static final int url_registered_beacons=0x7f070049;

        public static final int url_request_friendship=0x7f070034;

        public static final int url_request_friendship_email=0x7f070035;

        public static final int url_search_for_buddies=0x7f070031;

        public static final int url_set_beacon_state=0x7f07004c;

        public static final int url_share_track=0x7f070038;

        public static final int url_show_agb=0x7f070021;

        public static final int url_sign_up=0x7f07002c;

        public static final int url_skidiary=0x7f070028;

        public static final int url_submit_track=0x7f07002b;

        public static final int url_track_details=0x7f070029;

        public static final int url_tracks_list_v3=0x7f070046;

        public static final int url_update_avatar=0x7f07002d;

        public static final int url_update_beacon=0x7f07004d;

        public static final int url_update_track_type=0x7f07003f;

        public static final int url_voucher=0x7f070042;

        public static final int url_web_platform=0x7f07001a;

        public static final int we_are_sorry_a_camera_on_the_back_is_required_to_use_this_feature=0x7f070080;

        public static final int we_are_sorry_for_this_view_at_least_android_2_3_3_is_required=0x7f07007f;

        public static final int we_are_sorry_the_beacon_technology_is_not_supported_by_your_device=0x7f070158;

        public static final int weather=0x7f070089;

        public static final int week=0x7f070071;

        public static final int wet=0x7f0700b5;

        public static final int wind=0x7f070063;

        public static final int wine=0x7f0700c5;

        public static final int x_day=0x7f07016a;

        public static final int x_days=0x7f07016b;

        public static final int x_is_now_in_range_to_check_in=0x7f0700c1;

        public static final int you_are_located_outside_the_covered_area=0x7f07007d;

        public static final int zero_degree_level=0x7f07006d;
    }

    public static final class style {
        public static final int dialog=0x7f0b0000;
    }
}
