/*
 * Shows a web-based ad in a translucent activity, either full screen or as a fixed-size rounded
 * popup. The static launchers set the shared kind and listener, then start the activity. onCreate
 * builds the layout and calls adShow, which loads the ad URL at once or hands the work to an
 * AdThread. The lifecycle blanks the WebView on pause and reloads it on resume, and once an ad
 * link has launched, the next resume closes the activity. Closing from page JavaScript, a tagged
 * button or adClose all end in finish, which notifies the listener first.
 */
package com.ixdetro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.dorroren.*;

public class FullAdView extends Activity implements OnClickListener, AdViewInterface {

    /**
     * Kind values stored in knd; setLayout picks popup or full-screen sizing from them and
     * loadAdToWebview maps them to a banner_type.
     */
    public static final int FULL = 1;
    public static final int POP = 2;
    public static final int OUT_FUL = 3;
    public static final int OUT_POP = 4;
    /**
     * Static so the launcher methods can pass them to the instance Android creates; a later launch
     * overwrites them for any instance still showing.
     */
    private static FullAdListener callback = null;
    private static int knd = FULL;

    private WebView wvCont = null;

    /**
     * Read once, when the activity instance is constructed.
     */
    private String url = AdParamInfo.getInstance().getBaseUrl();

    /**
     * Set through adLinkLaunched; onResume then finishes instead of reloading.
     */
    private boolean adLaunced = false;
    /**
     * Set by any touch, cleared on resume and in adShow, and read through getTouched.
     */
    private boolean isTouched = false;

    /**
     * True while the WebView holds the ad, so onPause blanks it only once and onResume reloads
     * only after a blank.
     */
    private boolean active = true;

    /**
     * Created on the thread that constructs the activity, which is the main thread; the JavaScript
     * bridge posts to it.
     */
    private final Handler handler = new Handler();

    public static void pushFullAd(Context ctx, FullAdListener cbk) {
        knd = FULL;
        callback = cbk;
        Intent it = new Intent(ctx, FullAdView.class);
        // NEW_TASK lets the caller pass a non-activity context.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(it);
    }

    public static void pushFullAdBack(Context ctx, int bckKnd) {
        // Any value other than FULL selects OUT_POP.
        if (bckKnd == FULL)
            knd = OUT_FUL;
        else
            knd = OUT_POP;
        // Cleared so that finish notifies no listener for this launch.
        callback = null;
        Intent it = new Intent(ctx, FullAdView.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ctx.startActivity(it);
    }

    public static void pushPopAd(Context ctx, FullAdListener cbk) {
        knd = POP;
        callback = cbk;
        Intent it = new Intent(ctx, FullAdView.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(it);
    }

    private void setLayout() {
        LinearLayout llVarticalMain = new LinearLayout(this);
        LayoutParams lpOriginal = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        llVarticalMain.setOrientation(LinearLayout.VERTICAL);
        llVarticalMain.setGravity(Gravity.CENTER);
        // 0x88000000 is black at about half opacity, dimming whatever lies behind the ad.
        llVarticalMain.setBackgroundColor(0x88000000);

        this.addContentView(llVarticalMain, lpOriginal);

        wvCont = new WebView(this);
        wvCont.setMinimumHeight(100);
        wvCont.setMinimumWidth(100);
        wvCont.setBackgroundColor(Color.WHITE);
        wvCont.setVerticalScrollBarEnabled(false);
        wvCont.setHorizontalScrollBarEnabled(false);
        wvCont.setScrollContainer(false);
        wvCont.getSettings().setLoadWithOverviewMode(true);
        wvCont.getSettings().setJavaScriptEnabled(true);
        wvCont.getSettings().setDisplayZoomControls(false);
        // Page scripts reach setClose through the object name tpmn_android.
        wvCont.addJavascriptInterface(new AdWebViewJavascriptBrigde(), "tpmn_android");
        wvCont.setWebViewClient(new AdViewClient(this));
        wvCont.getSettings().setSupportMultipleWindows(true);
        wvCont.setWebChromeClient(new AdChromeClient(this));
        LinearLayout llContWrap = new LinearLayout(this);
        llContWrap.setOrientation(LinearLayout.VERTICAL);
        if (knd == POP || knd == OUT_POP) {
            // Example: at display density 2.0, 10dp gives pixelsEdge 20 px, a 10 px stroke, and a
            // WebView of 600 by 500 px.
            int pixelsEdge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            GradientDrawable gdWrap = new GradientDrawable();
            gdWrap.setShape(GradientDrawable.RECTANGLE);
            gdWrap.setCornerRadii(new float[]{
                    pixelsEdge, pixelsEdge,
                    pixelsEdge, pixelsEdge,
                    pixelsEdge, pixelsEdge,
                    pixelsEdge, pixelsEdge
            });
            gdWrap.setColor(Color.WHITE);
            gdWrap.setStroke(pixelsEdge / 2, Color.DKGRAY);

            llContWrap.setBackgroundDrawable(gdWrap);
            llContWrap.setPadding(pixelsEdge, pixelsEdge, pixelsEdge, pixelsEdge);
            llVarticalMain.addView(llContWrap, new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            ));
            int pixelsW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
            int pixelsH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
            LayoutParams lpCont = new LayoutParams(pixelsW, pixelsH);
            llContWrap.addView(wvCont, lpCont);
        } else {
            llVarticalMain.addView(llContWrap, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            ));
            LayoutParams lpCont = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            llContWrap.addView(wvCont, lpCont);
        }
    }

    @Override
    public void finish() {
        // The listener hears of the close before the page is blanked; wvCont exists here because
        // setLayout runs in onCreate.
        if (callback != null) {
            callback.adClosed();
            AdParamInfo.cslog("ONCANCEL", "ADCLOSE EXCUTE.");
        }
        wvCont.loadUrl("about:blank");
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
        AdParamInfo.cslog("adview", "FULL AD : OFF");
        if (active) {
            wvCont.loadUrl("about:blank");
            active = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning after an ad link opened elsewhere closes the ad rather than showing it again.
        if (adLaunced)
            finish();
        else {
            AdParamInfo.cslog("adview", "FULL AD : ON");
            if (!active) {
                loadAdToWebview();
                active = true;
            }
            isTouched = false;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must come before super.onCreate for the translucent, title-less theme to take effect.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
        setLayout();
        adShow();
    }

    private class AdWebViewJavascriptBrigde {
        @JavascriptInterface
        public void setClose(final String arg) {
            // JavascriptInterface methods are called on a WebView worker thread, so finish is
            // posted to the main-thread handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AdParamInfo.cslog("close called", arg);
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only views tagged butClose close the ad.
        if (v.getTag().equals("butClose")) {
            wvCont.loadUrl("about:blank");
            finish();
        }
    }

    @Override
    public void loadAdToWebview() {
        // FULL, and any value not matched below, gives banner_type=1; POP gives 3, OUT_FUL 7 and
        // OUT_POP 6. The extra parameters are appended after it.
        String banner_type = "?banner_type=1";
        if (knd == POP)
            banner_type = "?banner_type=3";
        else if (knd == OUT_FUL)
            banner_type = "?banner_type=7";
        else if (knd == OUT_POP)
            banner_type = "?banner_type=6";

        String addParam = banner_type + AdParamInfo.getInstance().getAddParamString(this);

        String adUrl = url + addParam;
        wvCont.loadUrl(adUrl);

        AdParamInfo.cslog("PUSH", "++++++++++++++++++++++++++++++++++");
        AdParamInfo.cslog("PUSH", this.getClass().getName());
        AdParamInfo.cslog("PUSH", adUrl);
        AdParamInfo.cslog("PUSH", "++++++++++++++++++++++++++++++++++");
    }

    @Override
    public void adLinkLaunched() {
        adLaunced = true;
    }

    @Override
    public void adShow() {
        // When canGo is false, no URL is loaded here; a new AdThread is given this activity as
        // both its context and its AdViewInterface.
        if (AdParamInfo.getInstance().canGo())
            loadAdToWebview();
        else
            new AdThread(this, this);
        isTouched = false;
    }

    @Override
    public boolean canLaunch() {
        // This view never declines a launch.
        return true;
    }

    @Override
    public void adClose() {
        wvCont.loadUrl("about:blank");
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records every touch before normal dispatch, so the flag is set even if a child view
        // consumes the event.
        AdParamInfo.cslog("dispatchTouchEvent");
        isTouched = true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public WebView getWebView() {
        return wvCont;
    }

    @Override
    public boolean getTouched() {
        return isTouched;
    }
}
