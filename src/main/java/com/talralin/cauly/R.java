package com.talralin.cauly;

public final class R {
    public static final class attr {
        public static final int appcode = 0x7f01013d;
        public static final int effect = 0x7f01013e;
        public static final int dynamicReloadInterval = 0x7f01013f;
        public static final int reloadInterval = 0x7f010140;
        public static final int threadPriority = 0x7f010141;
        /** banner view height */
        public static final int bannerHeight = 0x7f010142;
        public static final int enableDefaultBannerAd = 0x7f010143;

        private attr() {}
    }
    public static final class styleable {
        /** Attributes that can be used with an AdView. */
        public static final int[] com_cauly_android_ad_AdView = {
                0x7f01013d, 0x7f01013e, 0x7f01013f, 0x7f010140,
                0x7f010141, 0x7f010142, 0x7f010143
        };
        /** Offset of {@link R.attr#appcode} in {@link #com_cauly_android_ad_AdView}. */
        public static final int com_cauly_android_ad_AdView_appcode = 0;
        /** Offset of {@link R.attr#bannerHeight} in {@link #com_cauly_android_ad_AdView}. */
        public static final int com_cauly_android_ad_AdView_bannerHeight = 5;
        /** Offset of {@link R.attr#dynamicReloadInterval} in {@link #com_cauly_android_ad_AdView}. */
        public static final int com_cauly_android_ad_AdView_dynamicReloadInterval = 2;
        /** Offset of {@link R.attr#effect} in {@link #com_cauly_android_ad_AdView}. */
        public static final int com_cauly_android_ad_AdView_effect = 1;
        /** Offset of {@link R.attr#enableDefaultBannerAd} in {@link #com_cauly_android_ad_AdView}. */
        public static final int com_cauly_android_ad_AdView_enableDefaultBannerAd = 6;
        /** Offset of {@link R.attr#reloadInterval} in {@link #com_cauly_android_ad_AdView}. */
        public static final int com_cauly_android_ad_AdView_reloadInterval = 3;
        /** Offset of {@link R.attr#threadPriority} in {@link #com_cauly_android_ad_AdView}. */
        public static final int com_cauly_android_ad_AdView_threadPriority = 4;

        private styleable() {}
    }
    private R() {}
}
