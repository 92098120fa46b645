/*
 * Builds the request URLs the ad library sends: the check, ad, bid-style, error and log URLs. Each
 * builder starts from a fixed base URL passed through server(), which can swap the scheme and host
 * through a system property. It then sets the path and appends query parameters. Those come from
 * DeviceInfo, FiveAdConfig, the context's package name and the call's own arguments. DeviceInfo is
 * read at every call, so each URL reflects the device state at build time, and the builder keeps
 * no mutable state between calls.
 */
package com.elvovia.ad;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class UrlBuilder implements UrlFactory {

    private static final String TAG = UrlBuilder.class.toString();

    /**
     * Supplies only the package name, which every request carries as s.
     */
    private final Context context;
    /**
     * Supplies appId (sent as i), the isTest flag and the format list that buildAdUrl joins into
     * af.
     */
    private final FiveAdConfig config;
    private final DeviceInfo info;
    private final Placeholder storage;

    @Override
    public final String buildCheckUrl(String poolName, FiveAdFormat fmt, List<ResourcePair> adRequests) {

        // Read once so that ty and nt in the same URL come from one AdIdInfo snapshot.
        AdIdInfo adIdInfo = info.getAdIdInfo();

        Uri.Builder out = Uri.parse(server("https://adchk.adnetwork.example")).buildUpon();
        // Replaces whatever path server() left on the base URL, so the request path is always chk
        // even when the host is overridden.
        out.path("chk");

        out.appendQueryParameter("sv", "20181016");
        out.appendQueryParameter("pv", info.getOsVersion());
        out.appendQueryParameter("dt", "Android");
        out.appendQueryParameter("dv", info.getModel());
        out.appendQueryParameter("hw", info.getAppVersion());
        out.appendQueryParameter("cr", info.getCarrierName());

        // wf is only present when a network type is known.
        String networkType = info.getNetworkType();
        if (networkType != null) {
            out.appendQueryParameter("wf", networkType);
        }

        String pn = context.getPackageName();
        out.appendQueryParameter("s", pn);
        out.appendQueryParameter("i", config.appId);

        out.appendQueryParameter("sw", "" + info.getWidth());
        out.appendQueryParameter("sh", "" + info.getHeight());
        // Three decimals are always written, e.g. density 3 gives "3.000" and 2.625 gives "2.625".
        out.appendQueryParameter("dpr", "" + String.format("%.3f", info.getDensity()));

        out.appendQueryParameter("v", String.format("%.3f", info.getVolume()));
        out.appendQueryParameter("ty", adIdInfo.id);
        // Wall-clock milliseconds at build time, so two builds of the same check differ in rt.
        out.appendQueryParameter("rt", "" + System.currentTimeMillis());
        // nt is sent only when ad tracking is limited; it is absent rather than "0" otherwise.
        if (adIdInfo.limitAdTracking) {
            out.appendQueryParameter("nt", "1");
        }
        out.appendQueryParameter("l", info.getLocale());

        if (config.isTest) {
            out.appendQueryParameter("test", "1");
        }


        // UNINITIALIZED and STARTING both map to 0, STARTED to 1 and UNAVAILABLE to 2; any other
        // status value adds no moat parameter at all.
        int moatStatus = MoatAnalyticsBridge.getStatus();
        if (moatStatus == MoatStatus.UNINITIALIZED || moatStatus == MoatStatus.STARTING) {
            out.appendQueryParameter("moat", "0");
        } else if (moatStatus == MoatStatus.STARTED) {
            out.appendQueryParameter("moat", "1");
        } else if (moatStatus == MoatStatus.UNAVAILABLE) {
            out.appendQueryParameter("moat", "2");
        }

        out.appendQueryParameter("sl", poolName);
        out.appendQueryParameter("af", Integer.toString(fmt.getCode()));

        // Each request becomes name.version.id.startTimeMs.sourceValue.adType, and the requests
        // are joined by commas; e.g. two requests give "n1.v1.i1.t1.s1.a1,n2.v2.i2.t2.s2.a2".
        StringBuilder adRequestStrs = new StringBuilder();
        for (int i=0; i<adRequests.size(); i++) {
            // The comma goes before every entry except the first, so there is never a leading or
            // trailing comma.
            if (i != 0) {
                adRequestStrs.append(",");
            }
            ResourcePair adRequest = adRequests.get(i);
            adRequestStrs.append(adRequest.format.videoSize.name).append(".")
                    .append(adRequest.format.videoSize.version).append(".")
                    .append(adRequest.format.videoSize.id).append(".")
                    .append(adRequest.format.startTimeMs).append(".")
                    .append(adRequest.source.value).append(".")
                    .append(adRequest.format.adType);
        }
        // An empty request list still sends ads, with an empty value.
        out.appendQueryParameter("ads", adRequestStrs.toString());

        return out.toString();

    }

    @Override
    public final String buildBidUrl(String path, AdManifestState m, FiveAdFormat fmt, CacheFileName fn,
                                    String poolName, long vt, boolean visible, int percent, boolean chk,
                                    @Nullable Map<String, String> adInfo) {

        String pn = context.getPackageName();

        Uri.Builder out = Uri.parse(server("https://bc2.adnetwork.example")).buildUpon();
        out.path(path);

        out.appendQueryParameter("sv", "20181016");
        out.appendQueryParameter("pv", info.getOsVersion());
        out.appendQueryParameter("t", m.manifest.adType);
        out.appendQueryParameter("at", "" + m.manifest.startTimeMs);
        out.appendQueryParameter("a", "" + m.manifest.videoSize.name);
        out.appendQueryParameter("av", "" + m.manifest.videoSize.version);
        out.appendQueryParameter("c", "" + m.manifest.videoSize.id);
        out.appendQueryParameter("af", "" + fmt.getCode());

        out.appendQueryParameter("dt", "Android");
        out.appendQueryParameter("ty", info.getAdIdInfo().id);

        out.appendQueryParameter("s", pn);
        out.appendQueryParameter("i", config.appId);

        // ld is the cache file name's hash, computed against the current AdIdInfo.
        out.appendQueryParameter("ld", fn.getHash(info.getAdIdInfo()));

        out.appendQueryParameter("sl", poolName);
        // Volume goes with a '.' decimal point, or 0.000 when not visible.
        out.appendQueryParameter("v", String.format(Locale.US, "%.3f", visible ? info.getVolume() : 0.0));
        out.appendQueryParameter("pt", String.valueOf(percent));
        out.appendQueryParameter("it", String.valueOf(vt));

        // chk is sent only when true, never as "0".
        if (chk) {
            out.appendQueryParameter("chk", "1");
        }

        if (m.manifest.clickUrl != null) {
            // ext appears only when the manifest has a click URL.
            out.appendQueryParameter("ext", "" + m.manifest.clickUrl);
        }

        // Caller entries are appended after the built-in ones; appendQueryParameter adds rather
        // than replaces, so a duplicate key yields the parameter twice.
        if (adInfo != null) {
            // The loop variable named info shadows the DeviceInfo field, so the field cannot be
            // reached inside this loop.
            for (Map.Entry<String, String> info : adInfo.entrySet()) {
                out.appendQueryParameter(info.getKey(), info.getValue());
            }
        }

        return out.toString();
    }

    @Override
    public final String buildErrorUrl(@Nullable CacheFileName fn, @Nullable String poolName, MediaErrorType err,
                                      @Nullable AdManifestState m, @Nullable FiveAdFormat fmt, @Nullable Long vt,
                                      @Nullable Integer percent, @Nullable Boolean mayHaveShouted) {
        String pn = context.getPackageName();

        Uri.Builder out = Uri.parse(server("https://bc2.adnetwork.example")).buildUpon();
        out.path("err");
        out.appendQueryParameter("c", "" + MediaErrorType.getListenerErrorCode(err).toInt());
        out.appendQueryParameter("dc", "" + err.code);

        out.appendQueryParameter("sv", "20181016");

        out.appendQueryParameter("pv", info.getOsVersion());
        out.appendQueryParameter("dt", "Android");
        out.appendQueryParameter("ty", info.getAdIdInfo().id);
        out.appendQueryParameter("s", pn);
        out.appendQueryParameter("i", config.appId);

        if (fn != null) {
            out.appendQueryParameter("ld", fn.getHash(info.getAdIdInfo()));
        }
        if (poolName != null) {
            out.appendQueryParameter("sl", poolName);
        }

        // Volume is always sent here, with no visibility check as in buildBidUrl.
        out.appendQueryParameter("v", String.format(Locale.US, "%.3f", info.getVolume()));
        if (m != null) {
            out.appendQueryParameter("t", m.manifest.adType);
            out.appendQueryParameter("at", "" + m.manifest.startTimeMs);
            out.appendQueryParameter("a", "" + m.manifest.videoSize.name);
            out.appendQueryParameter("av", "" + m.manifest.videoSize.version);
            // The video id goes under cr because c already holds the error code in this URL,
            // whereas the bid URL sends it as c.
            out.appendQueryParameter("cr", "" + m.manifest.videoSize.id);
        }

        if (fmt != null) {
            out.appendQueryParameter("af", "" + fmt.getCode());
        }
        if (percent != null) {
            out.appendQueryParameter("pt", String.valueOf(percent));
        }
        if (vt != null) {
            out.appendQueryParameter("it", String.valueOf(vt));
        }
        // The null check comes first so that unboxing a null Boolean is never attempted; null and
        // false both leave chk out.
        if (mayHaveShouted != null) {
            if (mayHaveShouted) {
                out.appendQueryParameter("chk", "1");
            }
        }

        return out.toString();
    }

    UrlBuilder(Context context, FiveAdConfig config, DeviceInfo info, Placeholder storage) {
        this.context = context;
        this.config = config;
        this.info = info;
        this.storage = storage;
    }

    /**
     * Joins name-version-id for each target with commas; e.g. two targets give "n-1-7,m-2-9", and
     * an empty collection gives "".
     */
    private static String formatAdKeys(Collection<AdInfo> targets) {
        StringBuilder out = new StringBuilder();
        // The flag suppresses the comma before the first entry only.
        boolean first = true;
        for (AdInfo i : targets) {
            if (!first) {
                out.append(",");
            } else {
                first = false;
            }
            out.append(i.name);
            out.append("-");
            out.append(i.version);
            out.append("-");
            out.append(i.id);
        }
        return out.toString();
    }

    @Override
    public final String getLogUrl() {
        return server("https://log.adnetwork.example/ander");
    }

    @Override
    public final String buildAdUrl(Collection<AdInfo> targets) {

        AdIdInfo adIdInfo = info.getAdIdInfo();

        Uri.Builder out = Uri.parse(server("https://ad2.adnetwork.example")).buildUpon();
        out.path("ad");

        out.appendQueryParameter("sv", "20181016");
        out.appendQueryParameter("pv", info.getOsVersion());
        out.appendQueryParameter("dt", "Android");
        out.appendQueryParameter("dv", info.getModel());
        out.appendQueryParameter("hw", info.getAppVersion());
        out.appendQueryParameter("cr", info.getCarrierName());

        String networkType = info.getNetworkType();
        if (networkType != null) {
            out.appendQueryParameter("wf", networkType);
        }

        String pn = context.getPackageName();
        out.appendQueryParameter("s", pn);
        out.appendQueryParameter("i", config.appId);

        out.appendQueryParameter("sw", "" + info.getWidth());
        out.appendQueryParameter("sh", "" + info.getHeight());
        out.appendQueryParameter("dpr", "" + String.format("%.3f", info.getDensity()));

        // Writes a comma before every code, and substring(1) then drops the first one; e.g. codes
        // 1 and 3 give ",1,3" and then "1,3". config.formats must not be empty, since substring(1)
        // on "" throws.
        StringBuilder fmts = new StringBuilder();
        for (FiveAdFormat i : config.formats) {
            fmts.append(',').append(i.getCode());
        }

        out.appendQueryParameter("af", fmts.toString().substring(1));
        // Built by formatAdKeys, so the fields inside each key are separated by '-' while keys are
        // separated by ','.
        out.appendQueryParameter("cc", formatAdKeys(targets));

        out.appendQueryParameter("v", String.format("%.3f", info.getVolume()));
        out.appendQueryParameter("ty", adIdInfo.id);
        out.appendQueryParameter("rt", "" + System.currentTimeMillis());
        if (adIdInfo.limitAdTracking) {
            out.appendQueryParameter("nt", "1");
        }
        // Uses the JVM default locale, whereas the check URL sends info.getLocale().
        out.appendQueryParameter("l", Locale.getDefault().toString());

        if (config.isTest) {
            out.appendQueryParameter("test", "1");
        }

        // Same status-to-value mapping as in buildCheckUrl.
        int moatStatus = MoatAnalyticsBridge.getStatus();
        if (moatStatus == MoatStatus.UNINITIALIZED || moatStatus == MoatStatus.STARTING) {
            out.appendQueryParameter("moat", "0");
        } else if (moatStatus == MoatStatus.STARTED) {
            out.appendQueryParameter("moat", "1");
        } else if (moatStatus == MoatStatus.UNAVAILABLE) {
            out.appendQueryParameter("moat", "2");
        }

        return out.toString();

    }

    /**
     * The system property com.elvovia.ad.server (such as "http://127.0.0.1:8080") replaces the
     * scheme and host of every server URL, so that a run or a test can point the library at this
     * machine.
     */
    static String server(String url) {
        // The property is read on every call, so setting or clearing it takes effect for the next
        // URL built.
        String server = System.getProperty("com.elvovia.ad.server");
        String path = Uri.parse(url).getPath();
        return server == null ? url : server + (path == null ? "" : path);
    }
}
