package expo.modules.jjpictureselector;

public final class R {
    private R() {
    }

    public static final class color {
        public static int color_0054ff = 2131099713;
        public static int color_030303 = 2131099714;
        public static int color_222222 = 2131099715;
        public static int color_33FFFFFF = 2131099716;
        public static int color_666666 = 2131099717;
        public static int color_F0F4FA = 2131099718;
        public static int color_FCE655 = 2131099719;
        public static int color_black = 2131099720;
        public static int color_black_cc = 2131099721;

        private color() {
        }
    }

    public static final class drawable {
        public static int camera = 2131231017;
        public static int checkbox_selector = 2131231018;
        public static int drawable_0054ff = 2131231047;
        public static int drawable_f0f4fa = 2131231048;
        public static int drawable_fce655 = 2131231049;
        public static int ic_normal = 2131231159;
        public static int ic_selected = 2131231167;
        public static int jj_live_photo_list_badge = 2131231170;
        public static int jj_live_photo_play_button = 2131231171;
        public static int jj_picture_selector_add = 2131231172;
        public static int jj_picture_selector_close = 2131231173;
        public static int jj_picture_selector_close_album_bg = 2131231174;
        public static int jj_picture_selector_dialog_bg = 2131231175;
        public static int jj_picture_selector_limit_dialog_bg = 2131231176;
        public static int jj_picture_selector_limit_dialog_primary_button_bg = 2131231177;
        public static int jj_picture_selector_limit_dialog_secondary_button_bg = 2131231178;
        public static int jj_picture_selector_permission_description_bg = 2131231179;
        public static int ps_preview_gallery_frame = 2131231416;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottom_nar_bar = 2131361954;
        public static int btnCheck = 2131361964;
        public static int cancelButton = 2131361978;
        public static int cb_original = 2131361983;
        public static int confirmButton = 2131362008;
        public static int ivEditor = 2131362234;
        public static int ivPicture = 2131362236;
        public static int iv_mask = 2131362238;
        public static int jj_live_photo_badge = 2131362242;
        public static int magical = 2131362265;
        public static int messageTextView = 2131362295;
        public static int ps_complete_select = 2131362411;
        public static int ps_iv_arrow = 2131362412;
        public static int ps_iv_delete = 2131362413;
        public static int ps_iv_left_back = 2131362414;
        public static int ps_iv_right_add = 2131362415;
        public static int ps_rl_album_bg = 2131362416;
        public static int ps_rl_album_click = 2131362417;
        public static int ps_tv_cancel = 2131362418;
        public static int ps_tv_complete = 2131362419;
        public static int ps_tv_editor = 2131362420;
        public static int ps_tv_preview = 2131362422;
        public static int ps_tv_select_num = 2131362423;
        public static int ps_tv_selected = 2131362424;
        public static int ps_tv_selected_word = 2131362425;
        public static int ps_tv_title = 2131362426;
        public static int recycler = 2131362468;
        public static int rl_title_bar = 2131362477;
        public static int select_click_area = 2131362514;
        public static int titleTextView = 2131362605;
        public static int title_bar = 2131362606;
        public static int title_bar_line = 2131362607;
        public static int top_status_bar = 2131362615;
        public static int tvCamera = 2131362630;
        public static int tvCheck = 2131362631;
        public static int tv_current_data_time = 2131362637;
        public static int tv_data_empty = 2131362639;
        public static int tv_duration = 2131362640;
        public static int tv_media_tag = 2131362642;
        public static int tv_share = 2131362644;

        private id() {
        }
    }

    public static final class layout {
        public static int jj_picture_selector_dialog = 2131558474;
        public static int jj_picture_selector_permission_description_dialog = 2131558475;
        public static int ps_custom_bottom_nav_bar = 2131558570;
        public static int ps_custom_complete_selected_layout = 2131558571;
        public static int ps_custom_fragment_preview = 2131558572;
        public static int ps_custom_fragment_selector = 2131558573;
        public static int ps_custom_item_grid_image = 2131558574;
        public static int ps_custom_item_grid_video = 2131558575;
        public static int ps_custom_title_bar = 2131558577;
        public static int ps_item_grid_camera = 2131558583;

        private layout() {
        }
    }

    public static final class string {
        public static int complete = 2131951744;
        public static int completed = 2131951745;
        public static int count = 2131951748;
        public static int jj_picture_selector_exit_dialog_cancel = 2131951869;
        public static int jj_picture_selector_exit_dialog_confirm = 2131951870;
        public static int jj_picture_selector_exit_dialog_message = 2131951871;
        public static int jj_picture_selector_exit_dialog_title = 2131951872;
        public static int jj_picture_selector_limit_dialog_cancel = 2131951873;
        public static int jj_picture_selector_limit_dialog_confirm = 2131951874;
        public static int jj_picture_selector_limit_dialog_message_max_num = 2131951875;
        public static int jj_picture_selector_limit_dialog_message_max_video_num = 2131951876;
        public static int jj_picture_selector_limit_dialog_title = 2131951877;
        public static int jj_picture_selector_permission_common_title = 2131951878;
        public static int jj_picture_selector_permission_dialog_album_message = 2131951879;
        public static int jj_picture_selector_permission_dialog_camera_message = 2131951880;
        public static int jj_picture_selector_permission_dialog_cancel = 2131951881;
        public static int jj_picture_selector_permission_dialog_confirm = 2131951882;
        public static int jj_picture_selector_permission_tip_album_message = 2131951883;
        public static int jj_picture_selector_permission_tip_camera_message = 2131951884;

        private string() {
        }
    }

    public static final class style {
        public static int JjPictureSelectorLimitDialog = 2132017501;
        public static int JjPictureSelectorPermissionDescriptionDialog = 2132017502;
        public static int JjPictureSelectorPermissionDescriptionDialogAnimation = 2132017503;

        private style() {
        }
    }
}
