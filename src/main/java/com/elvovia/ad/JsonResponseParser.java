package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON of the ad server. The keys are the names of the fields they fill, enums are
 * given by their int codes, and an ad is named by {"name","version","id"}. A parsed response keeps
 * its own JSON in adId and a media config in name, so that FileStorage can store them as received.
 * Elements are read with their id only; their presentation trees are not read yet.
 */
final class JsonResponseParser implements ResponseParser {

    @Override
    public final AdResponse parse(String json) throws JSONException {
        return parseAd(new JSONObject(json));
    }

    @Override
    public final AdConfig parseMediaConfig(String json) throws JSONException {
        return parseMediaConfig(new JSONObject(json));
    }

    @Override
    public final CurrentAdHolder parseCurrentAd(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        CurrentAdHolder holder = new CurrentAdHolder();
        holder.movie = o.has("movie") ? parseAdInfo(o.getJSONObject("movie")) : null;
        return holder;
    }

    @Override
    public final AdListResponse parseAdList(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        AdListResponse list = new AdListResponse();
        list.mediaConfig = o.has("mediaConfig") ? parseMediaConfig(o.getJSONObject("mediaConfig")) : null;
        if (o.has("commands")) {
            list.commands = new ArrayList<>();
            JSONArray a = o.getJSONArray("commands");
            for (int i = 0; i < a.length(); i++) {
                JSONObject c = a.getJSONObject(i);
                AdCommand cmd = new AdCommand();
                cmd.type = AdCommand.Type.valueOf(c.getString("type"));
                cmd.key = c.optString("key", null);
                cmd.values = c.has("values") ? parseSlotPairs(c.getJSONArray("values")) : null;
                cmd.ad = c.has("ad") ? parseAdInfo(c.getJSONObject("ad")) : null;
                list.commands.add(cmd);
            }
        }
        if (o.has("slotsByKey")) {
            list.slotsByKey = new HashMap<>();
            JSONObject slots = o.getJSONObject("slotsByKey");
            JSONArray names = slots.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                list.slotsByKey.put(names.getString(i), parseSlotPairs(slots.getJSONArray(names.getString(i))));
            }
        }
        list.ads = new ArrayList<>();
        JSONArray ads = o.optJSONArray("ads");
        for (int i = 0; ads != null && i < ads.length(); i++) {
            list.ads.add(parseAd(ads.getJSONObject(i)));
        }
        return list;
    }

    private static AdResponse parseAd(JSONObject o) throws JSONException {
        AdResponse r = new AdResponse();
        r.adId = o.toString();
        r.adType = o.getString("adType");
        r.videoSize = parseAdInfo(o.getJSONObject("videoSize"));
        r.startTimeMs = o.getLong("startTimeMs");
        r.expireTimeMs = o.getLong("expireTimeMs");
        r.priority = o.getInt("priority");
        r.skipOffset = o.optInt("skipOffset", 0);
        r.durationMs = o.has("durationMs") ? o.getInt("durationMs") : null;
        r.commitTiming = o.optInt("commitTiming", 0);
        r.vimpTimeMs = o.has("vimpTimeMs") ? o.getLong("vimpTimeMs") : null;
        JSONObject size = o.getJSONObject("adSource");
        r.adSource = new AdSize(size.getInt("width"), size.getInt("height"));
        r.mainLink = parseLink(o.getJSONObject("mainLink"));
        r.secondaryLink = o.has("secondaryLink") ? parseLink(o.getJSONObject("secondaryLink")) : null;
        r.tertiaryLink = o.has("tertiaryLink") ? parseLink(o.getJSONObject("tertiaryLink")) : null;
        r.clickUrl = optString(o, "clickUrl");
        r.iconUrl = optString(o, "iconUrl");
        r.bannerUrl = optString(o, "bannerUrl");
        r.videoUrl = optString(o, "videoUrl");
        r.title = optString(o, "title");
        r.description = optString(o, "description");
        r.landingUrl = optString(o, "landingUrl");
        r.impressionUrls = optStrings(o, "impressionUrls");
        r.clickTrackers = optStrings(o, "clickTrackers");
        r.extra = o.opt("extra");
        if (o.has("viewabilityThreshold")) {
            r.viewabilityThreshold = o.getDouble("viewabilityThreshold");
        }
        try {
            if (o.has("redirectType")) {
                r.redirectType = AdResponse.RedirectType.fromValue(o.getInt("redirectType"));
            }
            JSONArray trackers = o.optJSONArray("trackerList");
            for (int i = 0; trackers != null && i < trackers.length(); i++) {
                JSONObject t = trackers.getJSONObject(i);
                AdResponse.Verification v = new AdResponse.Verification();
                v.event = AdResponse.VideoEvent.fromValue(t.getInt("event"));
                v.offset = t.has("offset") ? t.getInt("offset") : null;
                v.url = t.getString("url");
                r.trackerList.add(v);
            }
        } catch (AdResponse.ParseException e) {
            throw new JSONException(e.getMessage());
        }
        JSONArray companions = o.optJSONArray("companions");
        if (companions != null) {
            r.companions = new ArrayList<>();
            for (int i = 0; i < companions.length(); i++) {
                AdResponse.TimeSpan span = new AdResponse.TimeSpan();
                span.start = companions.getJSONObject(i).getLong("start");
                span.end = companions.getJSONObject(i).getLong("end");
                r.companions.add(span);
            }
        }
        JSONArray cards = o.optJSONArray("cardList");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            AdResponse.Dimension card = new AdResponse.Dimension();
            card.unit = cards.getJSONObject(i).getString("unit");
            card.value = cards.getJSONObject(i).getInt("value");
            r.cardList.add(card);
        }
        JSONArray elements = o.optJSONArray("elementList");
        for (int i = 0; elements != null && i < elements.length(); i++) {
            AdResponse.Element element = new AdResponse.Element();
            element.id = elements.getJSONObject(i).getInt("id");
            r.elementList.add(element);
        }
        return r;
    }

    private static AdConfig parseMediaConfig(JSONObject o) throws JSONException {
        AdConfig config = new AdConfig();
        config.name = o.toString();
        config.enabled = o.optBoolean("enabled", true);
        config.formats = new ArrayList<>();
        JSONArray formats = o.optJSONArray("formats");
        for (int i = 0; formats != null && i < formats.length(); i++) {
            JSONObject f = formats.getJSONObject(i);
            AdConfig.FormatConfig fc = new AdConfig.FormatConfig();
            fc.name = f.getString("name");
            fc.weight = f.optDouble("weight", 0.0);
            fc.enabled = f.optBoolean("enabled", true);
            JSONObject player = f.optJSONObject("config");
            if (player != null) {
                fc.config.enabled = player.optBoolean("enabled", false);
                fc.config.timeoutMs = player.optLong("timeoutMs", fc.config.timeoutMs);
            }
            fc.supportedFormats = new ArrayList<>();
            JSONArray codes = f.optJSONArray("supportedFormats");
            for (int j = 0; codes != null && j < codes.length(); j++) {
                FiveAdFormat format = FiveAdFormat.fromCode(codes.getInt(j));
                if (format == null) {
                    throw new JSONException("Unknown format: " + codes.getInt(j));
                }
                fc.supportedFormats.add(format);
            }
            config.formats.add(fc);
        }
        JSONObject settings = o.optJSONObject("settings");
        if (settings != null) {
            config.settings = new AdConfig.ExtraConfig();
            JSONObject flag = settings.optJSONObject("flagConfig");
            if (flag != null) {
                config.settings.flagConfig = new AdConfig.FlagConfig();
                config.settings.flagConfig.flag = flag.getBoolean("flag");
            }
        }
        return config;
    }

    private static AdInfo parseAdInfo(JSONObject o) throws JSONException {
        return new AdInfo(o.getInt("name"), o.getInt("version"), o.getInt("id"));
    }

    private static AdResponse.Link parseLink(JSONObject o) throws JSONException {
        return AdResponse.createLink(o.getString("url"), optString(o, "fallbackUrl"));
    }

    private static List<AdSlotPair> parseSlotPairs(JSONArray a) throws JSONException {
        List<AdSlotPair> pairs = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            AdSlotPair pair = new AdSlotPair();
            pair.adInfo = parseAdInfo(a.getJSONObject(i).getJSONObject("ad"));
            pair.priority = a.getJSONObject(i).getInt("priority");
            pairs.add(pair);
        }
        return pairs;
    }

    @Nullable
    private static String optString(JSONObject o, String key) throws JSONException {
        return o.isNull(key) ? null : o.getString(key);
    }

    @Nullable
    private static List<String> optStrings(JSONObject o, String key) throws JSONException {
        JSONArray a = o.optJSONArray(key);
        if (a == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            list.add(a.getString(i));
        }
        return list;
    }
}
