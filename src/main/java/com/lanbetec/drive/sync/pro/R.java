package com.lanbetec.drive.sync.pro;

public final class R {
	public static final class array {
		public static final int pref_example_list_titles = 0x7f070004;
		public static final int pref_example_list_values = 0x7f070005;
		public static final int pref_sync_frequency_titles = 0x7f070006;
		public static final int pref_sync_frequency_values = 0x7f070007;
		public static final int pref_sync_interval_titles = 0x7f070002;
		public static final int pref_sync_interval_values = 0x7f070003;
		public static final int pref_video_limit_titles = 0x7f070000;
		public static final int pref_video_limit_values = 0x7f070001;
	}

	public static final class attr {
		public static final int buttonBarButtonStyle = 0x7f010001;
		public static final int buttonBarStyle = 0x7f010000;
	}

	public static final class color {
		public static final int black_overlay = 0x7f050000;
		public static final int highlightedTextViewColor = 0x7f050001;
		public static final int normalTextViewColor = 0x7f050002;
	}

	public static final class drawable {
		public static final int folder_icon = 0x7f020000;
		public static final int folder_icon2 = 0x7f020001;
		public static final int folder_video = 0x7f020002;
		public static final int ic_action_discard = 0x7f020003;
		public static final int ic_action_eye = 0x7f020004;
		public static final int ic_action_new = 0x7f020005;
		public static final int ic_action_picture = 0x7f020006;
		public static final int ic_action_search = 0x7f020007;
		public static final int ic_action_switch_camera = 0x7f020008;
		public static final int ic_action_switch_video = 0x7f020009;
		public static final int ic_launcher = 0x7f02000a;
		public static final int no_image = 0x7f02000b;
		public static final int notification_icon = 0x7f02000c;
		public static final int notification_icon_small = 0x7f02000d;
		public static final int thumbnail = 0x7f02000e;
	}

	public static final class id {
		public static final int drive_folders = 0x7f0a0003;
		public static final int fullscreen_content_controls = 0x7f0a0001;
		public static final int gallery_folders = 0x7f0a0002;
		public static final int menu_account = 0x7f0a0011;
		public static final int menu_delete = 0x7f0a000c;
		public static final int menu_hide = 0x7f0a000d;
		public static final int menu_merge = 0x7f0a0010;
		public static final int menu_new_folder = 0x7f0a000b;
		public static final int menu_resize_photos = 0x7f0a000f;
		public static final int menu_restore_photos = 0x7f0a0012;
		public static final int menu_resync = 0x7f0a0015;
		public static final int menu_settings = 0x7f0a000e;
		public static final int menu_show_image = 0x7f0a0013;
		public static final int menu_video = 0x7f0a0014;
		public static final int photoGridView = 0x7f0a0004;
		public static final int syncAll = 0x7f0a0006;
		public static final int syncCancel = 0x7f0a0009;
		public static final int syncSelected = 0x7f0a0005;
		public static final int uploadFileText1 = 0x7f0a000a;
		public static final int uploadProgress = 0x7f0a0008;
		public static final int uploadText = 0x7f0a0007;
		public static final int view_pager = 0x7f0a0000;
	}

	public static final class layout {
		public static final int activity_image = 0x7f030000;
		public static final int activity_main = 0x7f030001;
		public static final int activity_merge = 0x7f030002;
		public static final int activity_photo_grid = 0x7f030003;
		public static final int activity_photo_grid_landscape = 0x7f030004;
		public static final int activity_upload = 0x7f030005;
	}

	public static final class menu {
		public static final int activity_folder_select = 0x7f090000;
		public static final int activity_image = 0x7f090001;
		public static final int activity_main = 0x7f090002;
		public static final int activity_photo_grid = 0x7f090003;
		public static final int activity_upload = 0x7f090004;
		public static final int activity_video_grid = 0x7f090005;
	}

	public static final class string {
		public static final int advanced_header = 0x7f060036;
		public static final int app_name = 0x7f060000;
		public static final int auto_sync_header = 0x7f060034;
		public static final int download_header = 0x7f060035;
		public static final int dummy_button = 0x7f060020;
		public static final int dummy_content = 0x7f060021;
		public static final int error = 0x7f060010;
		public static final int error_format = 0x7f060011;
		public static final int menu_account = 0x7f060007;
		public static final int menu_delete = 0x7f06000c;
		public static final int menu_hide = 0x7f060004;
		public static final int menu_merge = 0x7f060006;
		public static final int menu_new_folder = 0x7f06000b;
		public static final int menu_photo = 0x7f060002;
		public static final int menu_resize_photos = 0x7f060008;
		public static final int menu_restore_photos = 0x7f060009;
		public static final int menu_resync = 0x7f06000a;
		public static final int menu_settings = 0x7f060005;
		public static final int menu_show_images = 0x7f060003;
		public static final int menu_video = 0x7f060001;
		public static final int other_header = 0x7f060037;
		public static final int pref_auto_sync = 0x7f060030;
		public static final int pref_auto_sync_desc = 0x7f060031;
		public static final int pref_auto_sync_video = 0x7f060038;
		public static final int pref_auto_sync_video_desc = 0x7f060039;
		public static final int pref_autosync_camera = 0x7f06004e;
		public static final int pref_autosync_camera_desc = 0x7f06004f;
		public static final int pref_autosync_charging = 0x7f06004c;
		public static final int pref_autosync_charging_desc = 0x7f06004d;
		public static final int pref_cancel = 0x7f06002e;
		public static final int pref_cancel_desc = 0x7f06002f;
		public static final int pref_delete_after_upload = 0x7f060044;
		public static final int pref_delete_after_upload_desc = 0x7f060045;
		public static final int pref_delete_after_upload_manual = 0x7f060048;
		public static final int pref_delete_after_upload_manual_desc = 0x7f060049;
		public static final int pref_delete_video_after_upload = 0x7f060046;
		public static final int pref_delete_video_after_upload_desc = 0x7f060047;
		public static final int pref_download = 0x7f06003a;
		public static final int pref_download_desc = 0x7f06003b;
		public static final int pref_download_subfolder = 0x7f06003c;
		public static final int pref_download_subfolder_desc = 0x7f06003d;
		public static final int pref_gif = 0x7f060028;
		public static final int pref_gif_desc = 0x7f060029;
		public static final int pref_header_data_sync = 0x7f060056;
		public static final int pref_header_general = 0x7f060023;
		public static final int pref_header_notifications = 0x7f060059;
		public static final int pref_legacy = 0x7f060052;
		public static final int pref_legacy_desc = 0x7f060053;
		public static final int pref_no_notification = 0x7f060032;
		public static final int pref_no_notification_desc = 0x7f060033;
		public static final int pref_png = 0x7f060026;
		public static final int pref_png_desc = 0x7f060027;
		public static final int pref_resize_after_upload = 0x7f060042;
		public static final int pref_resize_after_upload_desc = 0x7f060043;
		public static final int pref_ringtone_silent = 0x7f06005c;
		public static final int pref_subfolder = 0x7f06002a;
		public static final int pref_subfolder_desc = 0x7f06002b;
		public static final int pref_sync_all = 0x7f06002c;
		public static final int pref_sync_all_desc = 0x7f06002d;
		public static final int pref_sync_drive_deletes = 0x7f06004a;
		public static final int pref_sync_drive_deletes_desc = 0x7f06004b;
		public static final int pref_sync_interval = 0x7f060054;
		public static final int pref_sync_interval_desc = 0x7f060055;
		public static final int pref_title_new_message_notifications = 0x7f06005a;
		public static final int pref_title_ringtone = 0x7f06005b;
		public static final int pref_title_sync_frequency = 0x7f060057;
		public static final int pref_title_system_sync_settings = 0x7f060058;
		public static final int pref_title_vibrate = 0x7f06005d;
		public static final int pref_use_sd_card = 0x7f060040;
		public static final int pref_use_sd_card_desc = 0x7f060041;
		public static final int pref_use_upload_folder = 0x7f06003e;
		public static final int pref_use_upload_folder_desc = 0x7f06003f;
		public static final int pref_video_size_restriction = 0x7f060050;
		public static final int pref_video_size_restriction_desc = 0x7f060051;
		public static final int pref_wifi = 0x7f060024;
		public static final int pref_wifi_desc = 0x7f060025;
		public static final int select_intro = 0x7f06000f;
		public static final int sync_all = 0x7f06001b;
		public static final int sync_cancel = 0x7f06001c;
		public static final int sync_selected = 0x7f06001a;
		public static final int title_activity_autosync_grid = 0x7f060013;
		public static final int title_activity_folder_grid = 0x7f060012;
		public static final int title_activity_image = 0x7f06001f;
		public static final int title_activity_main = 0x7f06000d;
		public static final int title_activity_merge = 0x7f06001d;
		public static final int title_activity_merge_grid = 0x7f060017;
		public static final int title_activity_photo_grid = 0x7f060015;
		public static final int title_activity_play_video_grid = 0x7f060016;
		public static final int title_activity_settings = 0x7f060022;
		public static final int title_activity_short = 0x7f06000e;
		public static final int title_activity_sync_all = 0x7f060014;
		public static final int title_activity_upload = 0x7f060019;
		public static final int title_activity_video_grid = 0x7f06001e;
		public static final int upload_completed = 0x7f060018;
	}

	public static final class style {
		public static final int AppTheme = 0x7f080000;
		public static final int TitleBarProgressIndicator = 0x7f080001;
		public static final int boldText = 0x7f080002;
		public static final int normalText = 0x7f080003;
		public static final int syncButton = 0x7f080004;
		public static final int ButtonBar = 0x7f080006;
		public static final int ButtonBarButton = 0x7f080007;
		public static final int FullscreenActionBarStyle = 0x7f080008;
		public static final int FullscreenTheme = 0x7f080005;
	}

	public static final class styleable {
		public static final int[] ButtonBarContainerTheme = { 0x7f010000,
				0x7f010001 };
		/** Index of buttonBarButtonStyle in ButtonBarContainerTheme. */
		public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
		/** Index of buttonBarStyle in ButtonBarContainerTheme. */
		public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
		public static final int[] PicGallery = { 0x0101004c };
		/** Index of android:galleryItemBackground in PicGallery. */
		public static final int PicGallery_android_galleryItemBackground = 0;
	};

	public static final class xml {
		public static final int pref_data_sync = 0x7f040000;
		public static final int pref_general = 0x7f040001;
		public static final int pref_headers = 0x7f040002;
		public static final int pref_notification = 0x7f040003;
	}
}
