/*
 * Persists SDK data as files in a "com.elvovia.ad" directory under the app's files dir. Small
 * records (sdk version, media and user config, metadata, per-adType responses) are written with an
 * empty "<name>_SUCCESS" marker and count as present only when both files exist, so a half-written
 * record is not read back. Cache entries are named from CacheEntry.key via toFileName, prefixed
 * "pres." when persistent. They are appended through openOutputStream, measured by loadFileInfo
 * and marked done by markComplete. createStorageDir prepares the directory, and checkSdkVersion
 * wipes it, keeping only user config, when the stored version differs.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

// does file-based storage, including reading and writing.
class FileStorage implements AdCacheStore {
    private static final String TAG = FileStorage.class.getName();
    /**
     * Written to sdk.version. A stored value that differs after trimming makes checkSdkVersion
     * clear the directory.
     */
    private static final String SDK_VERSION = "20181016";

    private final Context context;
    private final ResponseParser parser;

    FileStorage(Context context, ResponseParser parser) {
        this.context = context;
        this.parser = parser;
    }

    @Override
    public final FetchResult createStorageDir() {
        // ディレクトリの作成と権限設定
        final File cacheDir = this.getStorageDir();
        // An existing directory is used as it is. A new one must be created, made world-readable,
        // owner-only writable and world-executable, and a failure at any step returns
        // STORAGE_ERROR.
        if(!cacheDir.exists()) {
            if(!(cacheDir.mkdirs() && cacheDir.setReadable(true, false) && cacheDir.setWritable(true, true) && cacheDir.setExecutable(true, false))) {
                return FetchResult.error(MediaErrorType.STORAGE_ERROR);
            }
        }
        return FetchResult.ok();
    }

    @Override
    public final FetchResult checkSdkVersion() {
        // バージョンチェック
        final Result<byte[]> sdkVersionFile = this.readBytes("sdk.version");
        // readBytes fails when the file or its marker is missing, so a first run or a half-written
        // version file takes the wipe branch. The trim ignores surrounding whitespace such as a
        // trailing newline.
        if(sdkVersionFile.success && new String(sdkVersionFile.value).trim().equals(SDK_VERSION)) {
            // 新しい sdk.version に更新する必要はない
        } else {
            // 古いファイルを削除
            final File cacheDir = this.getStorageDir();
            final File[] files = cacheDir.listFiles();
            for (File f : files) {
                // 下記は削除しない
                if (!(f.getName().equals("user_config.txt") || f.getName().equals("user_config.txt_SUCCESS"))) {
                    // The first failed delete aborts before sdk.version is rewritten, so the next
                    // call sees a mismatch again and retries the wipe.
                    if (!f.delete()) {
                        return FetchResult.error(MediaErrorType.STORAGE_ERROR);
                    }
                }
            }
            // 新しい sdk.version を書き込み
            return this.writeVerified(SDK_VERSION.getBytes(), "sdk.version");
        }
        return FetchResult.ok();
    }

    @Override
    public final FetchResult saveResponse(AdResponse response) {
        // The file name depends only on adType, so a later response of the same adType replaces
        // the earlier one.
        return this.writeVerified(response.adId.getBytes(), toResponseFileName(response.adType));
    }

    @Override
    public final FetchResult saveMediaConfig(AdConfig config) {
        // Deleting first removes the old marker, so if the rewrite fails midway the record reads
        // as absent instead of returning stale or partial data.
        this.deleteFile("media_config.json");
        return this.writeVerified(config.name.getBytes(), "media_config.json");
    }

    @Override
    public final FetchResult saveUserConfig(@NonNull SoundSettings settings) {
        // Same delete-then-write sequence as saveMediaConfig.
        this.deleteFile("user_config.txt");
        return this.writeVerified(settings.toString().getBytes(), "user_config.txt");
    }

    @Override
    public final FetchResult saveMetaData(AdStore mutable) {
        this.deleteFile("ad_mutable_meta_data.csv");
        return this.writeVerified(mutable.toString().getBytes(), "ad_mutable_meta_data.csv");
    }

    @Override
    public final void removeCacheFile(String fileId) {
        (new File(fileId + "_SUCCESS")).delete();
        (new File(fileId)).delete();
    }

    @Override
    public final Result<String> loadMediaConfig() {
        // Returns an empty string when nothing is saved (file or marker missing) and a failure
        // only when a present file cannot be read.
        String id = "";
        if(this.fileExists("media_config.json")) {
            final Result<byte[]> content = this.readBytes("media_config.json");
            if(content.success) {
                id = new String(content.value);
            } else {
                return Result.failure(content.error);
            }
        }
        return Result.success(id);
    }

    @Override
    public final Result<String> loadUserConfig() {
        // Same contract as loadMediaConfig: empty when absent, failure only on a read error.
        String id = "";
        if(this.fileExists("user_config.txt")) {
            final Result<byte[]> content = this.readBytes("user_config.txt");
            if(content.success) {
                id = new String(content.value);
            } else {
                return Result.failure(content.error);
            }
        }
        return Result.success(id);
    }

    @Override
    public final Result<String> loadMetaData() {
        // Same contract as loadMediaConfig, for ad_mutable_meta_data.csv.
        String id = "";
        if(this.fileExists("ad_mutable_meta_data.csv")) {
            final Result<byte[]> content = this.readBytes("ad_mutable_meta_data.csv");
            if(content.success) {
                id = new String(content.value);
            } else {
                return Result.failure(content.error);
            }
        }
        return Result.success(id);
    }

    @Override
    public final Collection<String> getCachedFileNames() {
        // Leaves only plain cache files. For example, "abc", "abc_SUCCESS", "pres.xyz" and
        // "video.response.json" yield just "abc", because markers, bookkeeping files and
        // persistent "pres." entries are filtered out.
        final String[] names = this.getStorageDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.equals("sdk.version") &&
                        !name.endsWith("response.json") &&
                        !name.equals("media_config.json") &&
                        !name.equals("user_config.txt") &&
                        !name.equals("media_user_attribute.txt") &&
                        !name.equals("ad_mutable_meta_data.csv") &&
                        !name.endsWith("_SUCCESS") &&
                        !name.startsWith("pres.");
            }
        });
        final Collection<String> files = new ArrayList<String>();
        for(String name : names) {
            files.add(this.getFile(name).getAbsolutePath());
        }
        return files;
    }

    @Override
    public final Result<AdListResponse> listAds() {
        final AdListResponse list = new AdListResponse();
        list.ads = new ArrayList<AdResponse>();
        for (final File f : this.getStorageDir().listFiles()) {
            final String name = f.getName();
            if (name.endsWith("response.json")) {
                // ファイル名から読み出す
                final Result<byte[]> contentOrError = this.readBytes(name);
                // A response that cannot be read, including one without its marker, is deleted so
                // it does not fail again on the next listing.
                if (!contentOrError.success) {
                    this.deleteFile(name);
                } else {
                    try {
                        // 読み出したがJSONとしてデコードできなければ削除
                        final AdResponse response = this.parser.parse(new String(contentOrError.value));
                        list.ads.add(response);
                    } catch(JSONException e) {
                        Log.getStackTraceString(e);
                        // A response file that does not parse as JSON is deleted and left out of
                        // the list.
                        this.deleteFile(name);
                    }
                }
            }
        }
        // Returns success even when some or all response files were dropped.
        return Result.success(list);
    }

    @Override
    public final FetchResult loadFileInfo(CacheEntry entry) {
        // Cache files are not gated by their marker here. A partly downloaded file still reports
        // its size, for example 4096 bytes with no marker giving setFileInfo(path, false, 4096).
        final File file = this.getFile(toFileName(entry.key, entry.persistent));
        FileInputStream fis = null;
        try {
            int length;
            fis = new FileInputStream(file);
            {
                // The size is taken from the file channel and cast to int.
                length = (int)fis.getChannel().size();
                fis.read(new byte[length]);
            }
            final FileInputStream opened = fis;
            // Nulled so the finally block does not close the stream a second time; a failed close
            // is reported as STORAGE_ERROR.
            fis = null;
            try {
                opened.close();
            } catch(IOException e) {
                Log.getStackTraceString(e);
                return FetchResult.error(MediaErrorType.STORAGE_ERROR);
            }
            // The data is treated as complete only if the marker written by markComplete
            // exists.
            final boolean success = (new File(file.getAbsolutePath() + "_SUCCESS")).exists();
            // キャッシュモデルにファイル情報を書き込み。
            entry.setFileInfo(file.getAbsolutePath(), success, length);
            return FetchResult.ok();
        } catch(FileNotFoundException e) {
            // A missing file is not an error: the entry gets no path, incomplete status and length
            // 0.
            entry.setFileInfo(null, false, 0);
            return FetchResult.ok();
        } catch(IOException e) {
            Log.getStackTraceString(e);
            // Any other I/O failure marks the entry failed as well as returning the error.
            entry.fail(MediaErrorType.STORAGE_ERROR);
            return FetchResult.error(MediaErrorType.STORAGE_ERROR);
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch(IOException e) {
                    Log.getStackTraceString(e);
                    return FetchResult.error(MediaErrorType.STORAGE_ERROR);
                }
            }
        }
    }

    @Override
    public final FetchResult markComplete(CacheEntry i) {
        final String name = toFileName(i.key, i.persistent);
        // ダウンロード完了判定用の空ファイルを作る。
        final FetchResult res = this.writeFile(new byte[0], name + "_SUCCESS");
        if(!res.success) {
            return res;
        }

        return FetchResult.ok();
    }

    @Override
    public final Result<FileOutputStream> openOutputStream(CacheEntry i) {
        final String name = toFileName(i.key, i.persistent);
        final File file = this.getFile(name);
        try {
            // Append mode, so a resumed download adds to the bytes that loadFileInfo already
            // counted. filePath is set only when the stream opens, and
            // StorageBundle.subtractSavedFiles matches on it.
            final FileOutputStream fos = new FileOutputStream(file, true);
            i.filePath = file.getAbsolutePath();
            return Result.success(fos);
        } catch(FileNotFoundException e) {
            return Result.failure(MediaErrorType.STORAGE_FILE_NOT_FOUND_ERROR);
        }
    }

    @Override
    public final Result<FileInputStream> openInputStream(CacheEntry i) {
        final String name = toFileName(i.key, i.persistent);
        final File file = this.getFile(name);
        try {
            // Opens the data file without checking for a completion marker.
            final FileInputStream fis = new FileInputStream(file);
            return Result.success(fis);
        } catch(FileNotFoundException e) {
            return Result.failure(MediaErrorType.STORAGE_FILE_NOT_FOUND_ERROR);
        }
    }

    // 出力先のファイル名を返す。
    @Override
    public final String getFileName(CacheEntry i) {
        return toFileName(i.key, i.persistent);
    }

    @Override
    public final void removeAd(AdManifestState i) {
        // Response files are keyed by adType, so this removes the stored response for that type
        // together with its marker.
        final String name = toResponseFileName(i.manifest.adType);
        this.deleteFile(name);
    }

    // 書き込みでエラーになった場合は削除する
    private FetchResult writeVerified(byte bytes[], String name) {
        // The marker is written only after the data write has been synced, so its presence implies
        // complete data. A failure in either step deletes both files.
        FetchResult res = this.writeFile(bytes, name);
        if(!res.success) {
            this.deleteFile(name);
            return res;
        }
        res = this.writeFile(new byte[0], name + "_SUCCESS");
        if(!res.success) {
            this.deleteFile(name);
            return res;
        }
        return FetchResult.ok();
    }

    private FetchResult writeFile(byte bytes[], String name) {
        FileOutputStream out = null;
        try {
            // 書き込み処理
            File file = this.getFile(name);
            // Truncating mode, unlike the append mode used for cache entries.
            out = new FileOutputStream(file);
            out.write(bytes);
            if(!file.setReadable(true, false)) {
                return FetchResult.error(MediaErrorType.STORAGE_ERROR);
            }
            out.flush();
            // Forces the bytes to disk before reporting success, so a marker written afterwards
            // cannot precede its data.
            out.getFD().sync();
            return FetchResult.ok();
        } catch(IOException e) {
            Log.getStackTraceString(e);
            return FetchResult.error(MediaErrorType.STORAGE_ERROR);
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch(IOException e) {
                    Log.getStackTraceString(e);
                    return FetchResult.error(MediaErrorType.STORAGE_ERROR);
                }
            }
        }
    }

    private Result<byte[]> readBytes(String name) {
        FileInputStream in = null;
        try {
            // A missing marker counts as a missing file, and any stray half of the pair is
            // removed.
            if(!this.fileExists(name)) {
                this.deleteFile(name);
                return Result.failure(MediaErrorType.STORAGE_ERROR);
            }
            in = new FileInputStream(this.getFile(name));
            // The buffer is sized from the channel size, so the whole file is read in one call.
            final byte[] buf = new byte[(int)in.getChannel().size()];
            in.read(buf);
            return Result.success(buf);
        } catch(IOException e) {
            Log.getStackTraceString(e);
            return Result.failure(MediaErrorType.STORAGE_ERROR);
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException e) {
                    Log.getStackTraceString(e);
                    return Result.failure(MediaErrorType.STORAGE_ERROR);
                }
            }
        }
    }

    private void deleteFile(String name) {
        // The marker goes first, so if deleting the data fails the file already reads as absent.
        this.getFile(name + "_SUCCESS").delete();
        this.getFile(name).delete();
    }

    private boolean fileExists(String name) {
        return this.getFile(name + "_SUCCESS").exists() && this.getFile(name).exists();
    }

    private File getFile(String name) {
        return new File(this.getStorageDir(), name);
    }

    private File getStorageDir() {
        // The directory is not created here. createStorageDir creates it when it is missing.
        return new File(this.context.getFilesDir(), "com.elvovia.ad");
    }

    private static String toResponseFileName(String adType) {
        return adType + ".response.json";
    }

    private static String toFileName(String key, boolean persistent) {
        String base = AdUtil.sha256Base64(key);
        if(base == null) {
            base = key.replaceAll("[^a-zA-Z0-9]", "_");
        }
        if(persistent) {
            return "pres." + base;
        } else {
            return base;
        }
    }
}
