/*
 * Holds the outcome of loading one URL: a status code plus optional text or bytes. Each
 * constructor that takes a status code delegates to the private one, which sets hasData to true.
 * The url-only constructor leaves hasData false and statusCode 0. getText prefers stored text,
 * falls back to decoding the bytes, and returns null when there is neither.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

// 読み込まれたリソース
final class ResourceData {
    boolean hasData;
    String text;
    byte[] bytes;
    private String url;
    private String contentType;
    int statusCode;

    ResourceData(final String _url, final int _statusCode) {
        // A status-only result still has hasData true, but getText returns null.
        this(_url, _statusCode, null, null, null);
    }

    // w/ text
    ResourceData(final String _url, final int _statusCode, final String _contentType, final String _text) {
        this(_url, _statusCode, _contentType, null, _text);
    }

    // w/ raw binary data
    ResourceData(final String _url, final int _statusCode, final String _contentType, final byte[] _bytes) {
        this(_url, _statusCode, _contentType, _bytes, null);
    }

    private ResourceData(final String _url, final int _statusCode, final String _contentType, final byte[] _bytes, final String _text) {
        this.url = _url;
        this.hasData = true;
        this.statusCode = _statusCode;
        this.contentType = _contentType;
        this.text = _text;
        this.bytes = _bytes;
    }

    // テキストの取得
    @Nullable
    String getText() {
        if (this.text != null) {
            return this.text;
        } else if (this.bytes != null) {
            // Bytes are decoded as UTF-8 whatever contentType says.
            return new String(this.bytes, Charsets.UTF8);
        } else {
            return null;
        }
    }

    // データなし
    ResourceData(final String _url) {
        this.url = _url;
        // statusCode keeps its default of 0 here.
        this.hasData = false;
    }
}
