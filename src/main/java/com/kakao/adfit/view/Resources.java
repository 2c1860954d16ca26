/*
 * Holds fixed integer resource ID constants in nested groups for animations, view IDs, strings and
 * layouts, so code can refer to packaged resources without generated R classes. The values are
 * literals, so they are only correct while they match the IDs in the package the resources come
 * from. Code in this package that names the type Resources gets this class rather than
 * android.content.res.Resources unless it imports or qualifies the platform class.
 */
package com.kakao.adfit.view;

/**
 * apk file에서 사용되는 resource의 ID 값을 저장하고 있는 클래스이다.
 * 
 */
public final class Resources {

	/**
	 * IDs of animation resources, for places that expect an animation resource ID.
	 */
	public static final class Anims {

		public static final int activity_hold = 0x7f010000;
		public static final int inapp_view_fold = 0x7f010002;
		public static final int inapp_view_hide = 0x7f010003;
		public static final int inapp_view_show = 0x7f010004;
		
		public static final int slide_in_done_text = 0x7f010005;
		public static final int slide_in_start_text = 0x7f010006;
		public static final int slide_out_done_text = 0x7f010007;
		public static final int slide_out_start_text = 0x7f010008;
	}

	/**
	 * View ID constants, for lookups of views by ID and for view tags keyed by ID.
	 */
	public static final class Ids {

		public static final int anim = 0x7f07001a;
		public static final int bitmap_holder = 0x7f07001c;
		public static final int channel_touch_x = 0x7f07001d;
		public static final int channel_touch_y = 0x7f07001e;
		public static final int chat_room_information = 0x7f07001f;
		public static final int complete = 0x7f070020;
		public static final int controller_stub = 0x7f070021;
		public static final int fullscreen_view = 0x7f070023;
		public static final int game_center_search = 0x7f070024;
		public static final int modified = 0x7f070027;
		public static final int music = 0x7f070028;
		public static final int ok = 0x7f07002b;
		public static final int param = 0x7f07002c;
		public static final int root = 0x7f070035;
		public static final int start_new_chat = 0x7f070037;
		public static final int story = 0x7f070038;
		public static final int tag_model = 0x7f070039;
		public static final int tag_position = 0x7f07003a;
		public static final int tag_type = 0x7f07003b;
		public static final int text_for_load = 0x7f07003c;
		public static final int text_for_title = 0x7f07003d;
		public static final int webview = 0x7f07003f;
		public static final int webview_center = 0x7f070040;
		public static final int webview_content = 0x7f070041;
		public static final int webview_error_page = 0x7f070042;
		public static final int webview_navi_address = 0x7f070043;
		public static final int webview_navi_center = 0x7f070044;
		public static final int webview_navi_close_button = 0x7f070045;
		public static final int webview_navi_controls = 0x7f070046;
		public static final int webview_navi_title = 0x7f070047;
		public static final int webview_progress = 0x7f070048;
		public static final int webview_refresh_button = 0x7f070049;
		public static final int webview_underline = 0x7f07004a;
		public static final int widget_stub = 0x7f07004c;
	}

	/**
	 * String resource IDs, to be resolved through the platform resources to get text.
	 */
	public static final class Strings {

		public static final int Close = 0x7f0a0000;
		public static final int desc_for_refresh = 0x7f0a0013;
		public static final int desc_for_webview_error_message = 0x7f0a0014;
		public static final int label_for_open = 0x7f0a0016;
		public static final int label_for_request_web = 0x7f0a0017;
	}

	/**
	 * Layout resource IDs, for inflating the matching layouts.
	 */
	public static final class Layouts {

		public static final int common_web_layout_controller = 0x7f090000;
		public static final int common_webview_layout = 0x7f090001;
		public static final int inapp_browser = 0x7f090004;
		public static final int webview_titleview = 0x7f09000c;
	}
}
