package com.zendanix.mljt.mi;

public final class R {

    public static final class string {
        public static final int ZMSCREORIEN = 2131099648;
        public static final int app_name = 2131099649;
        public static final int gameurl = 2131099650;
    }

    public static final class mipmap {
        public static final int start_font = 2130903040;
        public static final int start_icon = 2130903041;
    }

    public static final class layout {
        public static final int activity_center = 2130968576;
        public static final int activity_game_runner = 2130968577;
    }

    public static final class id {
        public static final int gamesplash = 2131165192;
        public static final int logo1 = 2131165190;
        public static final int progressbar = 2131165185;
        public static final int splashscreen = 2131165187;
        public static final int start_icon = 2131165188;
        public static final int webView1 = 2131165186;
        public static final int zm_text = 2131165189;
        public static final int zm_webview = 2131165184;
        public static final int zmsdk_info = 2131165191;
    }

    public static final class drawable {
        public static final int backgroundh = 2130837504;
        public static final int backgroundv = 2130837505;
        public static final int ic_launcher = 2130837506;
        public static final int ic_launcher_bak = 2130837507;
        public static final int index_03 = 2130837508;
        public static final int network_not_connect = 2130837509;
        public static final int res_err = 2130837510;
        public static final int start_font = 2130837511;
        public static final int start_icon = 2130837512;
    }

    public static final class color {
        public static final int colorAccent = 2131034112;
        public static final int colorPrimary = 2131034113;
        public static final int colorPrimaryDark = 2131034114;
    }

    public static final class attr {
    }
}
