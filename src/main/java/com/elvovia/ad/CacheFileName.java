package com.elvovia.ad;

// キャッシュファイル名
final class CacheFileName {
    private final Object lock = new Object();
    private String hash = null;
    private final String uniqueId;

    // 獲得
    final String getHash(final AdIdInfo adIdInfo) {
        // Computed once under the lock from the ad id and the unique id. When hashing
        // returns null, a fixed placeholder string is cached, so the hash is never retried.
        synchronized (lock) {
            if (hash == null) {
                final String x = AdUtil.sha256Base64(adIdInfo.id + "-" + uniqueId);
                hash = (x != null) ? x : "00000000000000000000000000000000000000000000000";
            }
        }
        return hash;
    }

    // コンストラクタ
    CacheFileName(final String _uniqueId) {
        this.uniqueId = _uniqueId;
    }

    // コンストラクタ
    CacheFileName(final String _namespace, final String _resourceType) {
        // The id combines namespace, type, current milliseconds and a random number below
        // 1,000,000.
        this.uniqueId = _namespace + "-" + _resourceType + "-" + System.currentTimeMillis() + "-" + (int)(Math.random() * 1000 * 1000);
    }
}
