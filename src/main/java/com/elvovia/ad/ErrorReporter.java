/*
 * Sends an error report for a throwable in the background. reportError lazily starts one shared
 * handler thread under a static lock, then posts a task that builds a JSON record of SDK, OS,
 * device, app, locale, time and stack trace and posts it to the log URL. Any exception, whether
 * thrown while scheduling or while sending, is caught and dropped, so callers can report from
 * inside their own catch blocks.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

class ErrorReporter {
    private static final String TAG;
    private static final Object lock;
    private static HandlerThread handlerThread;
    private static Handler handler;

    /**
     * Takes and releases the lock without doing anything, so it returns only after any reportError
     * call that holds the lock has finished scheduling.
     */
    static void syncNoOp() {
        synchronized(lock) {
        }
    }

    static void reportError(final Throwable error) {
        synchronized(lock) {
            try {
                // The thread and handler are created on first use and then reused; the lock keeps
                // two concurrent first calls from starting two threads.
                if (handlerThread == null) {
                    handlerThread = new HandlerThread(TAG);
                    handlerThread.start();
                }

                if (handler == null) {
                    handler = new Handler(handlerThread.getLooper());
                }

                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            // The container is looked up when the task runs, not when it is
                            // posted.
                            AdSdkContainer container = AdManager.getInstance().container;
                            DeviceInfo deviceInfo = container.deviceInfo;
                            String endpoint = container.urlBuilder.getLogUrl();
                            JSONObject json = new JSONObject();
                            json.put("sv", 20181016);
                            json.put("pv", deviceInfo.getOsVersion());
                            json.put("dt", "Android");
                            json.put("ty", deviceInfo.getAdIdInfo().id);
                            json.put("s", container.context.getPackageName());
                            json.put("dv", deviceInfo.getModel());
                            json.put("hw", deviceInfo.getAppVersion());
                            json.put("rt", System.currentTimeMillis());
                            json.put("l", Locale.getDefault().toString());
                            json.put("err", error.toString());
                            json.put("st", Log.getStackTraceString(error));
                            if (!container.httpClient.post(endpoint, json.toString()).hasData) {
                                // a failed report is dropped
                            }
                        } catch (Throwable e) {
                            // reporting never throws
                        }

                    }
                });
            } catch (Throwable e) {
            }

        }
    }

    static {
        TAG = "com.elvovia.ad.du";
        lock = new Object();
    }
}
