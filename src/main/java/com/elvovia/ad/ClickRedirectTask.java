/*
 * Turns an ad click into a redirect: builds a beacon URL from the slot, ad, position and tracking
 * parameters and wraps it in a VIEW intent. If the app ID equals "YOUR_APP_ID", the activity start
 * is enqueued on AdManager; if clicks are delegated, the intent goes to AdManager.handleIntent;
 * otherwise a main-thread task acts on the manifest's redirect type. handleClick runs this task on
 * a new thread.
 */
package com.elvovia.ad;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.elvovia.ad.AdResponse.RedirectType;
import com.elvovia.ad.AdResponse.Tracking;

import java.util.Map;

final class ClickRedirectTask extends SafeTask {

    final PlaybackController playback;
    final Tracking tracking;
    final String slotId;
    final AdSlot slot;
    final boolean soundEnabled;
    final int position;
    final AdListenerDispatcher listener;
    final boolean notifyListener;

    ClickRedirectTask(PlaybackController playback, Tracking tracking, String slotId, AdSlot slot, boolean soundEnabled, int position, AdListenerDispatcher listener) {
        this.playback = playback;
        this.tracking = tracking;
        this.slotId = slotId;
        this.slot = slot;
        this.soundEnabled = soundEnabled;
        this.position = position;
        this.listener = listener;
        this.notifyListener = true;
    }

    @Override
    final void execute() {
        // Adds "pp" with the beacon URL only for a CLICK beacon while the controller's shared
        // ppTracked flag is still false, so across impression, view-through, play-time and click
        // at most one beacon carries it.
        Map<String, String> metaParams = this.playback.buildMetaParams(this.tracking, this.tracking != null && this.tracking.beacon != null && this.tracking.beacon.type == Tracking.EventType.CLICK);
        if (this.tracking != null) {
            // A tracking object without a name ends the task: no URL, no redirect and no click
            // notification. Null tracking only leaves out "to".
            if (this.tracking.name == null) {
                return;
            }
            metaParams.put("to", this.tracking.name);
        }
        metaParams.put("tp", "" + EventType.REDIRECT.code);
        metaParams.put("sm", "" + this.playback.getPlayMode().code);
        String bidUrl = this.playback.beaconBuilder.buildBidUrl("bc", this.slot.ad, this.slot.format, this.playback.slotInfo, this.slotId, this.slot.timestamp, this.soundEnabled, this.position, this.playback.beaconStore.replaceAd(this.slotId, this.slot.ad.manifest.videoSize), metaParams);
        Uri bidUri = Uri.parse(bidUrl);
        final Intent intent = new Intent(Intent.ACTION_VIEW, bidUri);
        // Starting an activity from a non-activity context, such as the controller's application
        // context, needs this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (AdManager.getInstance().config.appId.equals("YOUR_APP_ID")) {
            // The listener hears of the click via ClickNotifyTask on the main thread, which then
            // calls enqueue(null).
            AdManager.getInstance().enqueue(new PlaybackController.StartActivityTask(this.playback.context, intent));
            this.playback.handler.post(new ClickNotifyTask(this.playback, this.listener));
        } else if (this.playback.delegateClicks) {
            AdManager.getInstance().handleIntent(this.slotId, intent);
            // Here the listener is notified on this worker thread.
            if (this.listener != null) {
                this.listener.notifyClick();
            }
        } else {
            this.playback.handler.post(new SafeTask() {
                @Override
                final void execute() {
                    PlaybackController playback = ClickRedirectTask.this.playback;
                    RedirectType redirectType = ClickRedirectTask.this.slot.ad.manifest.redirectType;
                    // Types other than these four open nothing, but the listener is still notified
                    // after the chain.
                    if (redirectType == RedirectType.REDIRECT_IN_BROWSER) {
                        playback.startActivity(intent);
                    } else if (redirectType == RedirectType.REDIRECT_IN_WEBVIEW) {
                        // nothing is opened for this type
                    } else if (redirectType == RedirectType.BEACON) {
                        AdSlot sizedAd = playback.getSizedAd();
                        if (sizedAd == null) {
                            // sizedAd is read again at run time; when it is null an assertion
                            // error is reported, yet the listener is still notified below.
                            playback.reportError(MediaErrorType.ASSERTION_ERROR, ClickRedirectTask.this.position, PlaybackController.TAG + ": sizedAd is null on sendRedirectBeacon()");
                        } else {
                            playback.beaconSender.trackEvent(sizedAd.ad, sizedAd.format, playback.slotInfo, playback.slotId, sizedAd.timestamp, playback.soundEnabled.get(), ClickRedirectTask.this.position, EventType.REDIRECT, playback.getPlayMode(), null);
                        }
                    } else if (redirectType == RedirectType.REDIRECT_TO_APP) {
                        String appUrl = ClickRedirectTask.this.slot.ad.manifest.landingUrl;
                        boolean openedInApp = false;
                        if (appUrl != null) {
                            // The REDIRECT beacon goes out before the launch is tried, whether or
                            // not an app opens.
                            AdSlot sizedAd2 = playback.getSizedAd();
                            if (sizedAd2 == null) {
                                playback.reportError(MediaErrorType.ASSERTION_ERROR, ClickRedirectTask.this.position, PlaybackController.TAG + ": sizedAd is null on sendRedirectBeacon()");
                            } else {
                                playback.beaconSender.trackEvent(sizedAd2.ad, sizedAd2.format, playback.slotInfo, playback.slotId, sizedAd2.timestamp, playback.soundEnabled.get(), ClickRedirectTask.this.position, EventType.REDIRECT, playback.getPlayMode(), null);
                            }
                            try {
                                Intent appIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                                // The browsable category, the cleared component and selector, and
                                // the masked URI grant flags leave the parsed intent to implicit
                                // resolution without URI permissions; setSelector exists only from
                                // API 15.
                                appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                appIntent.setComponent(null);
                                if (Build.VERSION.SDK_INT >= 15) {
                                    appIntent.setSelector(null);
                                }
                                appIntent.setFlags(appIntent.getFlags()
                                        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                playback.context.startActivity(appIntent);
                                openedInApp = true;
                            } catch (Throwable th) {
                                // falls back to the browser below
                            }
                        }
                        // A null landingUrl or any Throwable, such as a malformed URI or no
                        // matching activity, falls back to opening the beacon URL in the browser.
                        if (!openedInApp) {
                            playback.startActivity(intent);
                        }
                    }
                    // notifyListener is always true from the constructor, so only a null listener
                    // skips this.
                    if (ClickRedirectTask.this.notifyListener && ClickRedirectTask.this.listener != null) {
                        ClickRedirectTask.this.listener.notifyClick();
                    }
                }
            });
        }
    }
}
