/*
 * Answers DeviceInfo queries from Android system services, build constants and resources reached
 * through the stored Context. Most methods read a value fresh on each call and fall back to a
 * fixed default when the lookup fails. The advertising ID is the exception: it is computed once
 * and cached. getAdIdInfo prefers the Play Services advertising ID, falls back to an ID kept in
 * shared preferences, and must not be called on the main thread because both paths can block.
 */
package com.elvovia.ad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

// システム状態を問い合わせる専用のメソッド群をここに集める。

class DeviceInfoProvider implements DeviceInfo {
    /**
     * Used by every lookup here except isConnected, which takes its own Context.
     */
    private final Context context;
    // null if not created, AdIdInfo if created.
    private final AtomicReference<AdIdInfo> cachedAdIdInfo =
            new AtomicReference<>(null);

    /**
     * Class.toString prefixes the fully qualified name with "class ".
     */
    private static final String TAG = DeviceInfoProvider.class.toString();

    DeviceInfoProvider(Context context) {
        this.context = context;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Nullable
    private AdIdInfo fetchAdvertisingIdInfo() {
        try {
            // Looking the class up by name first makes a missing Play Services ads-identifier
            // library end in null through the ClassNotFoundException branch.
            Class cls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            if (cls != null) {
                // Up to three attempts: each of the four caught exceptions moves on to the next
                // attempt, the first success returns, and three failures end in null. Other
                // exceptions are not caught here.
                for (int i = 1; i <= 3; ++i) {
                    // とりあえず3回だけリトライをしてみる。
                    try {
                        // This call blocks on Play Services, one reason the public getAdIdInfo
                        // refuses the main thread.
                        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);

                        String id = info.getId();

                        boolean adTrackingLimited = info.isLimitAdTrackingEnabled();
                        return new AdIdInfo(id, adTrackingLimited);

                    } catch (GooglePlayServicesRepairableException e) {
                        ;
                    } catch (GooglePlayServicesNotAvailableException e) {
                        ;
                    } catch (IOException e) {
                        ;
                    } catch (NullPointerException e) {
                        ;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // com.google.android.gms.ads.identifier.AdvertisingIdClient not found
        }
        return null;
    }

    @NonNull
    private synchronized AdIdInfo loadOrCreateUuid() {
        // The ID is kept in the default shared preferences under a fixed key, so the same value
        // survives restarts. A non-string value under that key is treated as absent and
        // overwritten. Synchronized, so that two first callers do not each store an ID of their
        // own, the one kept in memory differing from the one stored.
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = null;
        try {
            uuid = sharedPref.getString("com.elvovia.ad.uuid", null);
        } catch (ClassCastException e) {
            ;
        }
        if (uuid != null) {
            // load成功
            return new AdIdInfo(uuid, /* adTrackingLimited */ false);
        } else {
            // create new.
            boolean emulatorHint = Build.FINGERPRINT.startsWith("generic");

            // Example: a fingerprint starting with "generic" gives "e" plus a 36-character random
            // UUID, 37 characters in all; any other build gives the "r" prefix.
            uuid = (emulatorHint ? "e" : "r") + UUID.randomUUID().toString();

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("com.elvovia.ad.uuid", uuid);
            // commit() writes synchronously. That is acceptable because getAdIdInfo() refuses to run on the
            // main thread.
            editor.commit();

            return new AdIdInfo(uuid, /* adTrackingLimited */ false);
        }
    }

    @Override
    public final double getVolume() {
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The music stream is the default, used when the context is not an Activity.
        int streamType = AudioManager.STREAM_MUSIC;

        int streamVolume = audioManager.getStreamVolume(streamType);
        int streamMaxVolume = audioManager.getStreamMaxVolume(streamType);

        // An Activity's own volume-control stream replaces the default; if a lookup throws
        // IllegalArgumentException, the values read before it stay in use.
        if (this.context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                streamType = activity.getWindow().getVolumeControlStream();
                streamVolume = audioManager.getStreamVolume(streamType);
                streamMaxVolume = audioManager.getStreamMaxVolume(streamType);
            } catch (IllegalArgumentException e) {
                // ;
            }
        }
        // Example: volume 5 with a maximum of 15 gives 0.333.
        return ((double) streamVolume) / ((double) streamMaxVolume);
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final AdIdInfo getAdIdInfo() {
        // Both ID paths may block, so the check comes before any work is done.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new RuntimeException("UI Thread cannot run this method");
        }

        // Two callers arriving before the cache is set can both compute an ID; compareAndSet keeps
        // whichever finishes first, and the final get returns that one to both.
        if (cachedAdIdInfo.get() == null) {
            // compare-and-set to set this up lazily.

            // try to fetch com.google.android.gms.ads.identifier.Info.
            AdIdInfo adIdInfo = fetchAdvertisingIdInfo();
            // fetch failed. load or create from shared preferences.
            if (adIdInfo == null) {
                // The stored ID never reports tracking as limited.
                adIdInfo = loadOrCreateUuid();
            }

            cachedAdIdInfo.compareAndSet(null, adIdInfo);
        }

        return cachedAdIdInfo.get();
    }

    @Override
    public final int dpToPx(int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // DIP units scale by display density and the cast truncates: 15 dp at density 1.5 gives
        // 22.5, returned as 22.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    @Override
    public final String getAppVersion() {
        // "0" is returned only when the package lookup throws; otherwise versionName is returned
        // as the package manager reports it.
        String appVersion = "0";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appVersion = packageInfo.versionName;
        } catch (Throwable t) {        // 強制 app version "0" にしてコンティニュー
            // do nothing.
        }
        return appVersion;
    }

    @Override
    public final String getCarrierName() {
        // Empty string when READ_PHONE_STATE is not granted or no TelephonyManager is available.
        String sim_operator_name = "";
        boolean has_permission =
                context.getPackageManager().checkPermission(
                        Manifest.permission.READ_PHONE_STATE,
                        context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        if (has_permission) {
            TelephonyManager telMng = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telMng != null) {
                sim_operator_name = telMng.getSimOperatorName();
            }
        }
        return sim_operator_name;
    }

    @Override
    public final String getNetworkType() {
        // Result codes: "1" for connected Wi-Fi, "0" for connected mobile data, null for neither
        // or when any lookup throws.
        String net_type = null;
        try {
            ConnectivityManager conn_mng =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi_info = conn_mng.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile_info = conn_mng.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Wi-Fi is checked first, so it wins when both networks are connected.
            if (wifi_info != null && wifi_info.isAvailable() &&
                    wifi_info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                net_type = "1";
            } else if (mobile_info != null && mobile_info.isAvailable() &&
                    mobile_info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                net_type = "0";
            }
        } catch (Throwable t) {
            net_type = null;
        }
        return net_type;
    }

    @Override
    public final String getModel() {
        return Build.MODEL;
    }

    @Override
    public final int getWidth() {
        // API 17 and above use getRealSize, which includes areas taken by system decorations.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point p = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            disp.getRealSize(p);
            return p.x;
        }
        if (Build.VERSION.SDK_INT >= 13) {
            // try to obtain undecorated width via
            // undocumented reflection api
            try {
                // If the hidden method is missing or the call fails, the deprecated getWidth is
                // used instead.
                Method method_getRawWidth = Display.class.getMethod("getRawWidth");
                return (Integer) method_getRawWidth.invoke(disp);
            } catch (Exception e) {
                // gracefully fall back via deprecated API
                return disp.getWidth();
            }
        }
        // Below API 13 only the deprecated getWidth is available.
        return disp.getWidth();
    }

    @Override
    public final int getHeight() {
        // Same rules as getWidth(), applied to the height.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point p = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            disp.getRealSize(p);
            return p.y;
        }
        if (Build.VERSION.SDK_INT >= 13) {
            try {
                Method method_getRawHeight = Display.class.getMethod("getRawHeight");
                return (Integer) method_getRawHeight.invoke(disp);
            } catch (Exception e) {
                return disp.getHeight();
            }
        }
        return disp.getHeight();
    }

    @Override
    @Nullable
    public final int getOrientation() {
        // Undefined or any other orientation returns 0.
        Configuration config = context.getResources().getConfiguration();
        // Returns 1 for portrait and 2 for landscape, the values of the Configuration constants
        // themselves.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else if (config.orientation == Configuration.ORIENTATION_UNDEFINED) {
        }
        return 0;
    }

    @Override
    public final String getLocale() {
        // Locale.toString form, such as en_US.
        return Locale.getDefault().toString();
    }

    @Override
    public final float getDensity() {
        // Density comes from the default display's metrics, for example 2.0 on a 320 dpi screen.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display d = wm.getDefaultDisplay();
        d.getMetrics(dm);
        return dm.density;
    }

    @Override
    public final String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public final boolean isConnected(Context ctx) {
        // Reads the active network from the Context passed in, not the stored one; no active
        // network gives false.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        } else {
            return networkInfo.isConnected();
        }
    }
}
