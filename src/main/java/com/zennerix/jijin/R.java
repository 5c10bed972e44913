package com.zennerix.jijin;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorPrimary = 0x7f06003f;

        public static int iconBackground = 0x7f060094;

        public static int splashscreen_background = 0x7f06040c;
    }

    public static final class drawable {
        private drawable() {}

        public static int assets_emoji_emoji_34 = 0x7f080077;

        public static int assets_images_activity_bg = 0x7f080078;

        public static int assets_images_activity_camp_bg = 0x7f080079;

        public static int assets_images_activity_camp_bg2 = 0x7f08007a;

        public static int assets_images_activity_camp_item_bg = 0x7f08007b;

        public static int assets_images_activity_camp_item_bg2 = 0x7f08007c;

        public static int assets_images_activity_camp_victory_badge = 0x7f08007d;

        public static int assets_images_activity_card_gallery_bg = 0x7f08007e;

        public static int assets_images_activity_card_gallery_lock_chain = 0x7f08007f;

        public static int assets_images_activity_card_pack_free = 0x7f080080;

        public static int assets_images_activity_card_pack_header = 0x7f080081;

        public static int assets_images_activity_card_pack_shop = 0x7f080082;

        public static int assets_images_activity_card_pack_task_comment = 0x7f080083;

        public static int assets_images_activity_card_pack_task_like = 0x7f080084;

        public static int assets_images_activity_card_pack_task_meet = 0x7f080085;

        public static int assets_images_activity_card_pack_task_pack = 0x7f080086;

        public static int assets_images_activity_card_pack_task_post = 0x7f080087;

        public static int assets_images_activity_card_pack_task_share = 0x7f080088;

        public static int assets_images_activity_card_pack_task_sign = 0x7f080089;

        public static int assets_images_activity_cut = 0x7f08008a;

        public static int assets_images_activity_cut_bg = 0x7f08008b;

        public static int assets_images_activity_halo = 0x7f08008c;

        public static int assets_images_activity_item_content1 = 0x7f08008d;

        public static int assets_images_activity_item_content2 = 0x7f08008e;

        public static int assets_images_activity_item_title1 = 0x7f08008f;

        public static int assets_images_activity_item_title2 = 0x7f080090;

        public static int assets_images_activity_lose = 0x7f080091;

        public static int assets_images_activity_n = 0x7f080092;

        public static int assets_images_activity_n_none = 0x7f080093;

        public static int assets_images_activity_new = 0x7f080094;

        public static int assets_images_activity_new_max = 0x7f080095;

        public static int assets_images_activity_r = 0x7f080096;

        public static int assets_images_activity_r_none = 0x7f080097;

        public static int assets_images_activity_sack = 0x7f080098;

        public static int assets_images_activity_sr = 0x7f080099;

        public static int assets_images_activity_sr_none = 0x7f08009a;

        public static int assets_images_activity_ssr = 0x7f08009b;

        public static int assets_images_activity_ssr_none = 0x7f08009c;

        public static int assets_images_activity_title = 0x7f08009d;

        public static int assets_images_activity_troop1 = 0x7f08009e;

        public static int assets_images_activity_troop2 = 0x7f08009f;

        public static int assets_images_activitylist_activitycover = 0x7f0800a0;

        public static int assets_images_activitylist_losebadge = 0x7f0800a1;

        public static int assets_images_activitylist_rankicon = 0x7f0800a2;

        public static int assets_images_activitylist_scoreicon = 0x7f0800a3;

        public static int assets_images_activitylist_winbadge = 0x7f0800a4;

        public static int assets_images_add = 0x7f0800a5;

        public static int assets_images_addbroadcast = 0x7f0800a6;

        public static int assets_images_anchor = 0x7f0800a7;

        public static int assets_images_appicon = 0x7f0800a8;

        public static int assets_images_around_bg = 0x7f0800a9;

        public static int assets_images_backid = 0x7f0800aa;

        public static int assets_images_bg = 0x7f0800ab;

        public static int assets_images_block = 0x7f0800ac;

        public static int assets_images_broadcasting_bg = 0x7f0800ad;

        public static int assets_images_circusee_broadcast_text = 0x7f0800ae;

        public static int assets_images_clip = 0x7f0800af;

        public static int assets_images_close_broadcast = 0x7f0800b0;

        public static int assets_images_colours_place_icon = 0x7f0800b1;

        public static int assets_images_comment = 0x7f0800b2;

        public static int assets_images_companion_gathering_title = 0x7f0800b3;

        public static int assets_images_coupons_drinkcoupon = 0x7f0800b4;

        public static int assets_images_coupons_stampexpired = 0x7f0800b5;

        public static int assets_images_coupons_stampinvalid = 0x7f0800b6;

        public static int assets_images_coupons_stampnotstarted = 0x7f0800b7;

        public static int assets_images_coupons_stampused = 0x7f0800b8;

        public static int assets_images_distance_icon = 0x7f0800b9;

        public static int assets_images_distancebg = 0x7f0800ba;

        public static int assets_images_empty = 0x7f0800bb;

        public static int assets_images_emptybox = 0x7f0800bc;

        public static int assets_images_emptycontent = 0x7f0800bd;

        public static int assets_images_erroravatar = 0x7f0800be;

        public static int assets_images_errorimage = 0x7f0800bf;

        public static int assets_images_feed_pick_red_packet = 0x7f0800c0;

        public static int assets_images_feed_pick_red_packet_bg = 0x7f0800c1;

        public static int assets_images_follow = 0x7f0800c2;

        public static int assets_images_frame_2 = 0x7f0800c3;

        public static int assets_images_frame_38 = 0x7f0800c4;

        public static int assets_images_frontid = 0x7f0800c5;

        public static int assets_images_group_time_line_bg = 0x7f0800c6;

        public static int assets_images_group_time_line_text = 0x7f0800c7;

        public static int assets_images_icon_well_number = 0x7f0800c8;

        public static int assets_images_id_bg = 0x7f0800c9;

        public static int assets_images_like = 0x7f0800ca;

        public static int assets_images_location_icon2 = 0x7f0800cb;

        public static int assets_images_login_bg = 0x7f0800cc;

        public static int assets_images_login_scanlogindevice = 0x7f0800cd;

        public static int assets_images_myspacenode_beaconcard = 0x7f0800ce;

        public static int assets_images_myspacenode_beaconphone = 0x7f0800cf;

        public static int assets_images_myspacenode_contestclock = 0x7f0800d0;

        public static int assets_images_myspacenode_contestjoined = 0x7f0800d1;

        public static int assets_images_myspacenode_contesttrophy = 0x7f0800d2;

        public static int assets_images_myspacenode_contestunjoined = 0x7f0800d3;

        public static int assets_images_myspacenode_details_icon = 0x7f0800d4;

        public static int assets_images_myspacenode_featurebeacon = 0x7f0800d5;

        public static int assets_images_myspacenode_featurecontent = 0x7f0800d6;

        public static int assets_images_myspacenode_featuremaintain = 0x7f0800d7;

        public static int assets_images_myspacenode_hero = 0x7f0800d8;

        public static int assets_images_myspacenode_introbeacon = 0x7f0800d9;

        public static int assets_images_myspacenode_introinfo = 0x7f0800da;

        public static int assets_images_myspacenode_intronearby = 0x7f0800db;

        public static int assets_images_myspacenode_invitehero = 0x7f0800dc;

        public static int assets_images_myspacenode_inviterewardnode = 0x7f0800dd;

        public static int assets_images_myspacenode_inviterewarduser = 0x7f0800de;

        public static int assets_images_myspacenode_publishsuccess = 0x7f0800df;

        public static int assets_images_myspacenode_rewardcommission = 0x7f0800e0;

        public static int assets_images_myspacenode_rewardnode = 0x7f0800e1;

        public static int assets_images_myspacenode_rewardshare = 0x7f0800e2;

        public static int assets_images_no_broadcast = 0x7f0800e3;

        public static int assets_images_noauthwifi = 0x7f0800e4;

        public static int assets_images_nofind = 0x7f0800e5;

        public static int assets_images_nolike = 0x7f0800e6;

        public static int assets_images_nomsg = 0x7f0800e7;

        public static int assets_images_not_broadcast_text = 0x7f0800e8;

        public static int assets_images_nouser = 0x7f0800e9;

        public static int assets_images_nowifi = 0x7f0800ea;

        public static int assets_images_open_broadcast = 0x7f0800eb;

        public static int assets_images_open_feed_pick_red_packet = 0x7f0800ec;

        public static int assets_images_packetbg = 0x7f0800ed;

        public static int assets_images_packetbolt = 0x7f0800ee;

        public static int assets_images_packetenvelope = 0x7f0800ef;

        public static int assets_images_payment_alipay = 0x7f0800f0;

        public static int assets_images_payment_applepay = 0x7f0800f1;

        public static int assets_images_payment_wechat = 0x7f0800f2;

        public static int assets_images_points_be_all_sold_out = 0x7f0800f3;

        public static int assets_images_points_mallcoins = 0x7f0800f4;

        public static int assets_images_points_mallherobg = 0x7f0800f5;

        public static int assets_images_points_redpacket = 0x7f0800f6;

        public static int assets_images_points_withdrawsuccessbg = 0x7f0800f7;

        public static int assets_images_points_withdrawsuccessicon = 0x7f0800f8;

        public static int assets_images_poll_mark_bg = 0x7f0800f9;

        public static int assets_images_poll_mark_text = 0x7f0800fa;

        public static int assets_images_rectangle_15 = 0x7f0800fb;

        public static int assets_images_red_envelope_record = 0x7f0800fc;

        public static int assets_images_removebg_preview = 0x7f0800fd;

        public static int assets_images_save_emojis = 0x7f0800fe;

        public static int assets_images_sharemodal_backgroundimage = 0x7f0800ff;

        public static int assets_images_sharemodal_context = 0x7f080100;

        public static int assets_images_space_joint = 0x7f080101;

        public static int assets_images_star = 0x7f080102;

        public static int assets_images_start_broadcast_text = 0x7f080103;

        public static int assets_images_timelineencounterfemalebg = 0x7f080104;

        public static int assets_images_timelineencountermalebg = 0x7f080105;

        public static int assets_images_update_2 = 0x7f080106;

        public static int assets_images_update_3 = 0x7f080107;

        public static int assets_images_update_4 = 0x7f080108;

        public static int assets_images_update_5 = 0x7f080109;

        public static int assets_images_wifi = 0x7f08010a;

        public static int assets_images_xin = 0x7f08010b;

        public static int assets_images_yuanquan = 0x7f08010c;

        public static int assets_images_yuanquan_2 = 0x7f08010d;

        public static int background = 0x7f08011e;

        public static int button_bg_black = 0x7f080128;

        public static int checked = 0x7f08012b;

        public static int close = 0x7f08012c;

        public static int ic_launcher_background = 0x7f0801ae;

        public static int node_modules_exporouter_assets_arrow_down = 0x7f080262;

        public static int node_modules_exporouter_assets_arrow_right = 0x7f080263;

        public static int node_modules_exporouter_assets_checkmark = 0x7f080264;

        public static int node_modules_exporouter_assets_error = 0x7f080265;

        public static int node_modules_exporouter_assets_file = 0x7f080266;

        public static int node_modules_exporouter_assets_forward = 0x7f080267;

        public static int node_modules_exporouter_assets_pkg = 0x7f080268;

        public static int node_modules_exporouter_assets_reactnavigation_drawer_toggledrawericon = 0x7f080269;

        public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f08026a;

        public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f08026b;

        public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f08026c;

        public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f08026d;

        public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f08026e;

        public static int node_modules_exporouter_assets_sitemap = 0x7f08026f;

        public static int node_modules_exporouter_assets_unmatched = 0x7f080270;

        public static int rn_edit_text_material = 0x7f0802c3;

        public static int splashscreen_logo = 0x7f0802cc;

        public static int unchecked = 0x7f0802d0;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 0x7f0b004a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f100000;

        public static int ic_launcher_foreground = 0x7f100001;

        public static int ic_launcher_round = 0x7f100002;
    }

    public static final class raw {
        private raw() {}

        public static int assets_pag_move_red_packe = 0x7f120000;

        public static int keep = 0x7f120003;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f120004;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f120005;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f120006;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f120007;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f120008;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f120009;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f12000a;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f12000b;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f12000c;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f12000d;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f12000e;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f12000f;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f120010;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f120011;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f120012;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f120013;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f120014;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f120015;

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f120016;

        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f120017;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f13001f;

        public static int expo_splash_screen_resize_mode = 0x7f1300d2;

        public static int expo_system_ui_user_interface_style = 0x7f1300d3;

        public static int react_native_dev_server_ip = 0x7f13022a;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f14000e;

        public static int Theme_App_SplashScreen = 0x7f14029c;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f16000c;
    }
}
