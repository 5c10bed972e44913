package com.bytedance.sdk.open.aweme.openticket;

public final class R {
	private R() {}

	public static final class attr {
		public static int left_bottom_radius=2130969435;
		public static int left_top_radius=2130969436;
		public static int radius=2130969697;
		public static int right_bottom_radius=2130969721;
		public static int right_top_radius=2130969722;

		private attr() {}
	}
	public static final class color {
		public static int aweme_loading_view_background = 2131099677;
		public static int aweme_loading_view_text_color = 2131099678;
		public static int aweme_network_error_button_color = 2131099679;
		public static int aweme_network_error_content_color = 2131099680;
		public static int aweme_network_error_dialog_bg = 2131099681;
		public static int aweme_network_error_title_color = 2131099682;
		public static int aweme_open_loading_color1 = 2131099683;
		public static int aweme_open_loading_color2 = 2131099684;
		public static int open_platform_common_System_Primary = 2131100625;

		private color() {}
	}
	public static final class dimen {
		public static int default_loading_side = 2131165283;

		private dimen() {}
	}
	public static final class drawable {
		public static int aweme_open_common_retry_bg = 2131231005;
		public static int icon_web_authorize_titlebar_back = 2131231169;
		public static int openplatform_auth_backpress_icon = 2131231358;
		public static int openplatform_open_custom_dialog_bg = 2131231359;
		public static int selector_web_authorize_titlebar_back = 2131231435;

		private drawable() {}
	}
	public static final class id {
		public static int auth_title_tv = 2131361902;
		public static int auth_top_divider = 2131361903;
		public static int aweme_web_auth_content_webview = 2131361934;
		public static int cancel = 2131361977;
		public static int click_ll = 2131361997;
		public static int confirm = 2131362007;
		public static int content_fl = 2131362015;
		public static int content_tv = 2131362016;
		public static int custom_dialog_fl = 2131362030;
		public static int double_loading_view = 2131362054;
		public static int error_retry_click = 2131362089;
		public static int error_tips = 2131362090;
		public static int horizontal_divide = 2131362201;
		public static int open_header_view = 2131362356;
		public static int open_loading_group = 2131362357;
		public static int open_rl_container = 2131362358;
		public static int progressBarLayout = 2131362408;
		public static int statusbar_image_view_offset = 2131362555;
		public static int statusbar_status_bar_view = 2131362556;
		public static int tv_confirm = 2131362635;
		public static int tv_content = 2131362636;
		public static int tv_title = 2131362645;
		public static int vertical_divide = 2131362654;

		private id() {}
	}
	public static final class layout {
		public static int aweme_open_loading_layout = 2131558435;
		public static int layout_aweme_open_common_error = 2131558482;
		public static int layout_open_loading_view = 2131558483;
		public static int layout_open_network_error_dialog = 2131558484;
		public static int layout_open_web_authorize = 2131558485;
		public static int openplatform_open_custom_dialog = 2131558562;

		private layout() {}
	}
	public static final class string {
		public static int aweme_loading = 2131951650;
		public static int aweme_open_auth_title = 2131951651;
		public static int aweme_open_dialog_cancel = 2131951652;
		public static int aweme_open_dialog_confirm = 2131951653;
		public static int aweme_open_error_tips_cancel = 2131951654;
		public static int aweme_open_network_error_confirm = 2131951655;
		public static int aweme_open_network_error_tips = 2131951656;
		public static int aweme_open_network_error_title = 2131951657;
		public static int aweme_open_request_click_to_retry = 2131951658;
		public static int aweme_open_request_error = 2131951659;
		public static int aweme_open_ssl_cancel = 2131951660;
		public static int aweme_open_ssl_continue = 2131951661;
		public static int aweme_open_ssl_error = 2131951662;
		public static int aweme_open_ssl_expired = 2131951663;
		public static int aweme_open_ssl_mismatched = 2131951664;
		public static int aweme_open_ssl_notyetvalid = 2131951665;
		public static int aweme_open_ssl_ok = 2131951666;
		public static int aweme_open_ssl_untrusted = 2131951667;
		public static int aweme_open_ssl_warning = 2131951668;
		public static int aweme_open_web_auth_cancel = 2131951669;

		private string() {}
	}
	public static final class style {
		public static int custom_dialog = 2132018485;

		private style() {}
	}
	public static final class styleable {
		public static int[] RoundCornerImageView = { 2130969435, 2130969436, 2130969697, 2130969721, 2130969722 };
		public static int RoundCornerImageView_left_bottom_radius = 0;
		public static int RoundCornerImageView_left_top_radius = 1;
		public static int RoundCornerImageView_radius = 2;
		public static int RoundCornerImageView_right_bottom_radius = 3;
		public static int RoundCornerImageView_right_top_radius = 4;

		private styleable() {}
	}
}
