package com.talralin;

public final class R {
    public static final class layout {
        public static final int loading_alert = 2130903082;
        public static final int mintegral_jscommon_authoritylayout = 2130903089;

        private layout() {}
    }
    public static final class id {
        // TextView, ProgressBar
        public static final int progressBar1 = 2131427547;
        public static final int textView = 2131427548;
        public static final int linescroll = 2131427550;
        public static final int mintegral_jscommon_okbutton = 2131427551;
        // 메인 웹뷰
        public static final int mintegral_jscommon_webcontent = 2131427552;
        public static final int mintegral_jscommon_checkBox = 2131427553;

        private id() {}
    }
    public static final class drawable {
        public static final int mintegral_cm_backward = 2130837657;
        public static final int mintegral_cm_backward_disabled = 2130837658;
        public static final int mintegral_cm_backward_nor = 2130837659;
        public static final int mintegral_cm_backward_selected = 2130837660;
        public static final int mintegral_cm_end_animation = 2130837661;
        public static final int mintegral_cm_exits = 2130837662;
        public static final int mintegral_cm_exits_nor = 2130837663;
        public static final int mintegral_cm_exits_selected = 2130837664;
        public static final int mintegral_cm_forward = 2130837665;
        public static final int mintegral_cm_forward_disabled = 2130837666;
        public static final int mintegral_cm_forward_nor = 2130837667;
        public static final int mintegral_cm_forward_selected = 2130837668;
        public static final int mintegral_cm_head = 2130837669;
        public static final int mintegral_cm_highlight = 2130837670;
        public static final int mintegral_cm_progress = 2130837671;
        public static final int mintegral_cm_refresh = 2130837672;
        public static final int mintegral_cm_refresh_nor = 2130837673;
        public static final int mintegral_cm_refresh_selected = 2130837674;
        public static final int mintegral_cm_tail = 2130837675;

        private drawable() {}
    }
    private R() {}
}
