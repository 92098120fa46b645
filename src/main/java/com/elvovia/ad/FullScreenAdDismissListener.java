/*
 * Routes a dismissal of the full-screen dialog into exitFullScreen and reports any error instead
 * of throwing; the released flag makes repeat exits no-ops.
 */
package com.elvovia.ad;

import android.content.DialogInterface;

final class FullScreenAdDismissListener implements DialogInterface.OnDismissListener {
    final FullScreenAd fullScreenAd;
    FullScreenAdDismissListener(FullScreenAd fullScreenAd) {
        this.fullScreenAd = fullScreenAd;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        try {
            this.fullScreenAd.exitFullScreen();
        } catch (Throwable t) {
            ErrorReporter.reportError(t);
        }
    }
}
