package com.elvovia.ad;

import org.json.JSONException;

/**
 * Turns the server's JSON into the data model.
 */
interface ResponseParser {
    AdResponse parse(String json) throws JSONException;

    AdConfig parseMediaConfig(String json) throws JSONException;

    CurrentAdHolder parseCurrentAd(String json) throws JSONException;

    AdListResponse parseAdList(String json) throws JSONException;
}
