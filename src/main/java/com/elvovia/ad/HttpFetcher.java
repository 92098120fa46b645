/*
 * Downloads a cache entry's URL into its file over HTTP, resuming from the bytes already received
 * and asking for a byte range. fetch serialises work per file path through a reference-counted
 * lock from LockRegistry, loads the entry's file info, skips complete entries and otherwise calls
 * downloadRange. downloadRange streams the body through writeStream and writeChunk, and marks the
 * entry complete when the Content-Range total is reached or no Content-Range comes back. Failures
 * map to MediaErrorType values, some also sent to the error reporter.
 */
package com.elvovia.ad;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class HttpFetcher implements Fetcher {
    private static final String TAG = "com.elvovia.ad.eh";
    final AdCacheStore storage;
    private final LockRegistry locks;
    private final EventDispatcher errorReporter;

    /**
     * The request starts at receivedBytes and end is exclusive: with 1000 bytes received and end
     * 5000 it sends "bytes=1000-4999". An end at or above 1073741824 sends no upper bound, and
     * with nothing received no Range header at all, so the whole body comes.
     */
    final FetchResult downloadRange(CacheEntry e, int end) {
        final int startPos = e.receivedBytes;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (new URL(e.key)).openConnection();
            conn.setConnectTimeout(10000); // 10 secs
            conn.setReadTimeout(10000); // 10 secs
            conn.setUseCaches(true);
            conn.setDoInput(true);
            if (end < 1073741824) {
                conn.setRequestProperty("Range", "bytes=" + startPos + "-" + (end - 1));
            } else {
                if (startPos > 0) {
                    conn.setRequestProperty("Range", "bytes=" + startPos + "-");
                }
            }
            conn.connect();
            final int status = conn.getResponseCode();
            // Any 2xx status counts as received, including 206 for a partial body.
            if ((HttpURLConnection.HTTP_OK <= status) && (status < HttpURLConnection.HTTP_MULT_CHOICE)) {
                // 正常に受信できました
                if (status == HttpURLConnection.HTTP_OK && startPos > 0) {
                    // The server ignored the Range header and sends the whole file, which
                    // replaces the bytes already on disk.
                    new FileOutputStream(e.filePath).close();
                    e.setFileInfo(e.filePath, false, 0);
                }
                // The body is written before the headers are checked, so a failed write returns
                // without marking anything complete.
                final FetchResult received = writeStream(conn.getInputStream(), e);
                if (!received.success) {
                    return received;
                }
                final String range = conn.getHeaderField("content-range");
                boolean fetchCompleted = false;
                if (range != null) {
                    final String[] sizes = range.split("/", 2);
                    final String[] ranges = sizes[0].split("-");
                    // For "bytes 0-999/5000" the last byte is 999 and the total is 5000. Since
                    // 5000 > 1000 the entry stays incomplete for a later range.
                    // A total of "*" (unknown) leaves the entry incomplete for a later range.
                    if (!"*".equals(sizes[1]) && Integer.parseInt(sizes[1], 10) <= (Integer.parseInt(ranges[1], 10) + 1)) {
                        fetchCompleted = true;
                    }
                } else {
                    // Content-Rangeヘッダが返ってこない場合はロード完了とみなす
                    fetchCompleted = true;
                }
                // A failure to mark the entry complete is reported and returned, and the entry is
                // not finished.
                if (fetchCompleted) {
                    // ファイルサイズを取得します
                    final FetchResult metadataFetchResult = storage.markComplete(e);
                    if (!metadataFetchResult.success) {
                        errorReporter.dispatch(e, metadataFetchResult.error);
                        return metadataFetchResult;
                    }
                    // 全て受信しました。
                    e.finish();
                }
            } else if (status == HttpStatus.RANGE_NOT_SATISFIABLE) {
                // すでにファイルをすべて受信しました
                // ファイルサイズを取得します。
                final FetchResult metadataFetchResult = storage.markComplete(e);
                // finish runs whatever markComplete returned, and that result goes back to the
                // caller.
                e.finish();
                return metadataFetchResult;
            } else if ((status / 100) == 3) {
                errorReporter.dispatch(e, MediaErrorType.NETWORK_CLIENT_ERROR);
                return FetchResult.error(MediaErrorType.NETWORK_CLIENT_ERROR);
            } else if ((status / 100) == 4) {
                errorReporter.dispatch(e, MediaErrorType.NETWORK_CLIENT_ERROR);
                return FetchResult.error(MediaErrorType.NETWORK_CLIENT_ERROR);
            } else if ((status / 100) == 5) {
                // Server errors are returned without going to the error reporter.
                return FetchResult.error(MediaErrorType.NETWORK_SERVER_ERROR);
            } else {
                return FetchResult.error(MediaErrorType.NETWORK_CONNECTION_ERROR);
            }
            // Also reached when the range received is not the last, leaving the entry incomplete
            // for a later call.
            return FetchResult.ok();
        } catch (final MalformedURLException mue) {
            errorReporter.dispatch(e, MediaErrorType.NETWORK_CLIENT_ERROR);
            return FetchResult.error(MediaErrorType.NETWORK_CLIENT_ERROR);
        } catch (final IOException ioe) {
            // Connection failures are returned without going to the error reporter.
            return FetchResult.error(MediaErrorType.NETWORK_CONNECTION_ERROR);
        } finally {
            // Runs on every path, including early returns, so the connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Copies the stream into the entry's file in 16 KiB reads until end of stream. A read timeout
     * throws SocketTimeoutException, a subclass of InterruptedIOException, so a stalled download
     * after 10 seconds yields NETWORK_INTERRUPTED_ERROR.
     */
    private FetchResult writeStream(final InputStream in, final CacheEntry e) {
        final Result<FileOutputStream> fileStream = storage.openOutputStream(e);
        if (fileStream.success == false) {
            e.fail(fileStream.error);
            return FetchResult.error(fileStream.error);
        }
        try {
            final FileOutputStream out = fileStream.value;
            final FileChannel ch = out.getChannel();
            final byte[] tmp = new byte[16 * 1024];
            while (true) {
                final int read;
                try {
                    read = in.read(tmp);
                } catch (final InterruptedIOException ioe) {
                    return FetchResult.error(MediaErrorType.NETWORK_INTERRUPTED_ERROR);
                } catch (final IOException ioe) {
                    return FetchResult.error(MediaErrorType.NETWORK_CONNECTION_ERROR);
                }
                if (read < 0) {
                    break;
                } else if (read == 0) {
                    continue;
                }
                // The channel's current position is passed as the chunk's start so an interrupted
                // write can be cut back to it.
                final FetchResult r = writeChunk(e, ch, ch.position(), tmp, read);
                if (!r.success) {
                    return r;
                }
            }
        } catch (final IOException ioe) {
            errorReporter.dispatch(e, MediaErrorType.STORAGE_ERROR);
            return FetchResult.error(MediaErrorType.STORAGE_ERROR);
        } finally {
            try {
                // This return inside finally replaces any earlier result, so a failed close turns
                // even an ok into STORAGE_ERROR.
                fileStream.value.close();
            } catch (final IOException ioe) {
                errorReporter.dispatch(e, MediaErrorType.STORAGE_ERROR);
                return FetchResult.error(MediaErrorType.STORAGE_ERROR);
            }
        }
        return FetchResult.ok();
    }

    HttpFetcher(AdCacheStore storage, LockRegistry locks, EventDispatcher errorReporter) {
        this.storage = storage;
        this.locks = locks;
        this.errorReporter = errorReporter;
    }

    /**
     * Writes one chunk, calling the channel up to 128 times until all read bytes are out; if 16384
     * bytes remain unwritten after that, it throws IOException, which writeStream turns into
     * STORAGE_ERROR.
     */
    private FetchResult writeChunk(final CacheEntry e, final FileChannel ch,
                                   final long startPos, final byte[] buf, final int read)
            throws IOException {
        try {
            final ByteBuffer b = ByteBuffer.wrap(buf, 0, read);
            int written = 0;
            for (int writeRetry = 0; writeRetry < 128 && written < read; writeRetry++) {
                written += ch.write(b);
            }
            if (written < read) {
                throw new IOException("FileChannel can not complete writing. Maybe DiskFull.");
            }
        } catch (final java.io.InterruptedIOException ioe) {
            // Truncate back to the start position and write the chunk again.
            writeChunk(e, ch.truncate(startPos), startPos, buf, read);
            // The interrupted error is returned even after the rewrite, which ends writeStream's
            // loop.
            return FetchResult.error(MediaErrorType.NETWORK_INTERRUPTED_ERROR);
        }
        // The entry is updated only after the bytes are on disk, keeping its count in step with
        // the file.
        e.append(buf, read);
        return FetchResult.ok();
    }

    @Override
    public final FetchResult fetch(final CacheEntry e, final int rangeEnd) {
        final String filePath = storage.getFileName(e);
        // execute stores its outcome in result; if it throws, SafeTask catches it and result keeps
        // the EMPTY error default.
        final FetchTask t = new FetchTask() {
            @Override
            final void execute() {
                final FetchResult createResult = storage.loadFileInfo(e);
                if (!createResult.success) {
                    result = createResult;
                    return;
                }
                if (e.complete) {
                    result = FetchResult.ok();
                    return;
                }
                final FetchResult downloadResult = downloadRange(e, rangeEnd);
                if (!downloadResult.success) {
                    result = FetchResult.error(downloadResult.error);
                    return;
                }
                result = FetchResult.ok();
            }
        };
        try {
            final LockRegistry r = locks;
            final LockRegistry.LockEntry lockEntry;
            // A new LockEntry starts with refCount 1; each later user of the same path adds one.
            synchronized (r.entries) {
                final LockRegistry.LockEntry newEntry;
                if (r.entries.containsKey(filePath)) {
                    final LockRegistry.LockEntry existed = r.entries.get(filePath);
                    existed.refCount++;
                    newEntry = existed;
                } else {
                    final LockRegistry.LockEntry created = new LockRegistry.LockEntry();
                    r.entries.put(filePath, created);
                    newEntry = created;
                }
                lockEntry = newEntry;
            }
            try {
                // If the thread is interrupted while waiting, InterruptedException skips the task
                // and the method returns NETWORK_INTERRUPTED_ERROR.
                lockEntry.lock.lockInterruptibly();
                t.run();
            } finally {
                // lockInterruptibly may throw before acquiring, so unlock is only called when this
                // thread holds the lock.
                if (lockEntry.lock.isHeldByCurrentThread()) {
                    lockEntry.lock.unlock();
                }
                synchronized (r.entries) {
                    lockEntry.refCount--;
                    // The last user removes the path's entry, so the map holds only paths in use.
                    if (lockEntry.refCount <= 0) {
                        r.entries.remove(filePath);
                    }
                }
            }
        } catch (final java.lang.InterruptedException e1) {
            return FetchResult.error(MediaErrorType.NETWORK_INTERRUPTED_ERROR);
        }

        return t.result;
    }

    /**
     * Base for the per-fetch task; result starts as an EMPTY error until execute sets it.
     */
    abstract class FetchTask extends SafeTask {
        FetchResult result = FetchResult.error(MediaErrorType.EMPTY);
    }
}
