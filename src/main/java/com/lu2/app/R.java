package com.lu2.app;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_album = 2131165292;

        public static int ic_flashlight_off = 2131165299;

        public static int ic_flashlight_on = 2131165300;

        public static int ic_launcher_background = 2131165301;

        public static int ic_menu = 2131165302;
    }

    public static final class id {
        private id() {}

        public static int ivAlbum = 2131230828;

        public static int ivFlashlight = 2131230829;

        public static int menu_btn = 2131230835;

        public static int preview_view_camerax = 2131230849;

        public static int progress_bar = 2131230850;

        public static int swipe_refresh = 2131230885;

        public static int titleText = 2131230907;

        public static int toolbar = 2131230909;

        public static int webview = 2131230921;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;

        public static int activity_scan = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_foreground = 2131492865;

        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int album = 2131558427;

        public static int app_name = 2131558429;

        public static int back_button_desc = 2131558430;

        public static int camera_permission_denied = 2131558438;

        public static int flashlight = 2131558457;

        public static int gallery_permission_required_toast = 2131558458;

        public static int loading = 2131558459;

        public static int menu_back = 2131558460;

        public static int menu_button_desc = 2131558461;

        public static int menu_clear_cache = 2131558462;

        public static int menu_copy_url = 2131558463;

        public static int menu_forward = 2131558464;

        public static int menu_home = 2131558465;

        public static int menu_open_in_browser = 2131558466;

        public static int menu_refresh = 2131558467;

        public static int no_network = 2131558468;

        public static int no_qrcode_found = 2131558469;

        public static int qrcode_recognition_failed = 2131558470;

        public static int read_storage_permission_denied = 2131558471;

        public static int select_image_for_scan = 2131558473;

        public static int toolbar_title = 2131558475;
    }
}
