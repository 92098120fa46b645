/*
 * Relays ad events to listeners on the Android main thread. Each notify method posts a SafeTask to
 * a Handler bound to the main looper. When the task runs it calls the matching callback on the
 * FiveAdListener with its FiveAdInterface, then on the FiveContentListener with its
 * FiveContentInterface, and skips a pair when either half is null. The fields are read when the
 * task runs, not when it is posted, so a listener set or cleared in between already counts.
 * Stalled and recovered go only to the content listener; every other event goes to both.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

final class AdListenerDispatcher {
    /**
     * Bound to the main looper in the private constructor, so every callback below runs on the UI
     * thread whichever thread calls a notify method. Posts made from one thread are delivered in
     * the order they were made.
     */
    @NonNull private Handler handler;

    /**
     * Ad-side pair. A callback is delivered only when both the interface and its listener are
     * non-null.
     */
    @Nullable
    FiveAdInterface adInterface;
    @Nullable FiveAdListener adListener;
    /**
     * Content-side pair. The constructors shown leave both null, so content callbacks fire only
     * after other code in the package assigns them.
     */
    @Nullable FiveContentInterface contentInterface;
    @Nullable FiveContentListener contentListener;

    /**
     * Shared setup for the public constructor: creates the main-thread Handler and clears all four
     * targets.
     */
    private AdListenerDispatcher() {
        this.handler = new Handler(Looper.getMainLooper());
        this.adInterface = null;
        this.adListener = null;
        this.contentInterface = null;
        this.contentListener = null;
    }

    /**
     * Chains to the private constructor first so the handler exists before any notify call. Null
     * arguments are accepted and simply suppress the ad callbacks.
     */
    AdListenerDispatcher(FiveAdInterface adInterface, FiveAdListener adListener) {
        this();
        this.adInterface = adInterface;
        this.adListener = adListener;
    }

    /**
     * Posts instead of calling the listener directly, so the caller returns at once and the
     * listener runs later on the main thread.
     */
    final void notifyLoad() {
        this.handler.post(new SafeTask() {
            @Override
            final void execute() {
                // In every method where both pairs are set, the ad listener is called before the
                // content listener within the same task.
                if(AdListenerDispatcher.this.adInterface != null && AdListenerDispatcher.this.adListener != null) {
                    AdListenerDispatcher.this.adListener.onFiveAdLoad(AdListenerDispatcher.this.adInterface);
                }
                // FiveContentのlistenerを配信
                if(AdListenerDispatcher.this.contentInterface != null && AdListenerDispatcher.this.contentListener != null) {
                    AdListenerDispatcher.this.contentListener.onFiveContentLoad(AdListenerDispatcher.this.contentInterface);
                }
            }
        });
    }

    /**
     * Content-only event: an ad listener never receives a stalled callback.
     */
    final void notifyStalled() {
        this.handler.post(new SafeTask() {
            @Override
            final void execute() {
                if(AdListenerDispatcher.this.contentInterface != null && AdListenerDispatcher.this.contentListener != null) {
                    AdListenerDispatcher.this.contentListener.onFiveContentStalled(AdListenerDispatcher.this.contentInterface);
                }
            }
        });
    }

    /**
     * Counterpart of notifyStalled, and likewise delivered only to the content listener.
     */
    final void notifyRecovered() {
        this.handler.post(new SafeTask() {
            @Override
            final void execute() {
                if(AdListenerDispatcher.this.contentInterface != null && AdListenerDispatcher.this.contentListener != null) {
                    AdListenerDispatcher.this.contentListener.onFiveContentRecovered(AdListenerDispatcher.this.contentInterface);
                }
            }
        });
    }

    /**
     * errorCode is final so the posted task can capture it. The same code is handed to both
     * listeners.
     */
    final void notifyError(final FiveAdListener.ErrorCode errorCode) {
        this.handler.post(new SafeTask() {
            @Override
            final void execute() {
                if(AdListenerDispatcher.this.adInterface != null && AdListenerDispatcher.this.adListener != null) {
                    AdListenerDispatcher.this.adListener.onFiveAdError(AdListenerDispatcher.this.adInterface, errorCode);
                }
                if(AdListenerDispatcher.this.contentInterface != null && AdListenerDispatcher.this.contentListener != null) {
                    AdListenerDispatcher.this.contentListener.onFiveContentError(AdListenerDispatcher.this.contentInterface, errorCode);
                }
            }
        });

    }

    final void notifyClick() {
        this.handler.post(new SafeTask() {
            @Override
            final void execute() {
                if(AdListenerDispatcher.this.adInterface != null && AdListenerDispatcher.this.adListener != null) {
                    AdListenerDispatcher.this.adListener.onFiveAdClick(AdListenerDispatcher.this.adInterface);
                }
                if(AdListenerDispatcher.this.contentInterface != null && AdListenerDispatcher.this.contentListener != null) {
                    AdListenerDispatcher.this.contentListener.onFiveContentClick(AdListenerDispatcher.this.contentInterface);
                }
            }
        });
    }

    /**
     * Close follows the same two-pair delivery as load, so a content listener registered later
     * still hears it if it is set before the task runs.
     */
    final void notifyClose() {
        this.handler.post(new SafeTask() {
            @Override
            final void execute() {
                if(AdListenerDispatcher.this.adInterface != null && AdListenerDispatcher.this.adListener != null) {
                    AdListenerDispatcher.this.adListener.onFiveAdClose(AdListenerDispatcher.this.adInterface);
                }
                if(AdListenerDispatcher.this.contentInterface != null && AdListenerDispatcher.this.contentListener != null) {
                    AdListenerDispatcher.this.contentListener.onFiveContentClose(AdListenerDispatcher.this.contentInterface);
                }
            }
        });
    }

    final void notifyStart() {
        this.handler.post(new SafeTask() {
            @Override
            final void execute() {
                if(AdListenerDispatcher.this.adInterface != null && AdListenerDispatcher.this.adListener != null) {
                    AdListenerDispatcher.this.adListener.onFiveAdStart(AdListenerDispatcher.this.adInterface);
                }
                if(AdListenerDispatcher.this.contentInterface != null && AdListenerDispatcher.this.contentListener != null) {
                    AdListenerDispatcher.this.contentListener.onFiveContentStart(AdListenerDispatcher.this.contentInterface);
                }
            }
        });
    }

    final void notifyPause() {
        this.handler.post(new SafeTask() {
            @Override
            final void execute() {
                if(AdListenerDispatcher.this.adInterface != null && AdListenerDispatcher.this.adListener != null) {
                    AdListenerDispatcher.this.adListener.onFiveAdPause(AdListenerDispatcher.this.adInterface);
                }
                if(AdListenerDispatcher.this.contentInterface != null && AdListenerDispatcher.this.contentListener != null) {
                    AdListenerDispatcher.this.contentListener.onFiveContentPause(AdListenerDispatcher.this.contentInterface);
                }
            }
        });
    }

    final void notifyResume() {
        this.handler.post(new SafeTask() {
            @Override
            final void execute() {
                if(AdListenerDispatcher.this.adInterface != null && AdListenerDispatcher.this.adListener != null) {
                    AdListenerDispatcher.this.adListener.onFiveAdResume(AdListenerDispatcher.this.adInterface);
                }
                if(AdListenerDispatcher.this.contentInterface != null && AdListenerDispatcher.this.contentListener != null) {
                    AdListenerDispatcher.this.contentListener.onFiveContentResume(AdListenerDispatcher.this.contentInterface);
                }
            }
        });
    }

    final void notifyViewThrough() {
        this.handler.post(new SafeTask() {
            @Override
            final void execute() {
                if(AdListenerDispatcher.this.adInterface != null && AdListenerDispatcher.this.adListener != null) {
                    AdListenerDispatcher.this.adListener.onFiveAdViewThrough(AdListenerDispatcher.this.adInterface);
                }
                if(AdListenerDispatcher.this.contentInterface != null && AdListenerDispatcher.this.contentListener != null) {
                    AdListenerDispatcher.this.contentListener.onFiveContentViewThrough(AdListenerDispatcher.this.contentInterface);
                }
            }
        });
    }

    final void notifyReplay() {
        this.handler.post(new SafeTask() {
            @Override
            final void execute() {
                if(AdListenerDispatcher.this.adInterface != null && AdListenerDispatcher.this.adListener != null) {
                    AdListenerDispatcher.this.adListener.onFiveAdReplay(AdListenerDispatcher.this.adInterface);
                }
                if(AdListenerDispatcher.this.contentInterface != null && AdListenerDispatcher.this.contentListener != null) {
                    AdListenerDispatcher.this.contentListener.onFiveContentReplay(AdListenerDispatcher.this.contentInterface);
                }
            }
        });
    }
}
