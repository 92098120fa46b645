/*
 * Demuxes an MP4 file, read through an AdFileReader, into H.264 video samples and AAC audio
 * samples. readUntilEnd has to run first. It streams the file and walks top-level box headers
 * until the movie box is buffered and parsed. Then it builds a SampleTable and a decoder config
 * for the video and sound tracks. The two tables map each sample index to a file offset, a size, a
 * microsecond time and sync flags. readSample and readSampleAsync fetch one video or audio sample
 * at a time and advance their own cursor on delivery, while seekTo moves the video cursor and
 * prepare aligns the audio cursor to a time.
 */
package com.elvovia.ad;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*pkg*/ class Mp4Demuxer implements SampleIndex {

    /**
     * Key passed to the logger factory in the constructor to obtain this demuxer's logger.
     */
    private static final String className = "com.elvovia.ad.dn";

    private final AdFileReader dataSource;
    private ActionFactory loggerFactory;
    private Action logger;

    /**
     * Index of the next video sample readSample will deliver; it advances only when a sample is
     * handed to the callback.
     */
    private int videoSampleIndex = 0;
    /**
     * Index of the next audio sample readSampleAsync will deliver, advanced the same way.
     */
    private int audioSampleIndex = 0;

    /**
     * Box reader used while looking for the movie box; readUntilEnd creates it, replaces it when
     * skipping to a later range, and sets it to null once the tracks are parsed.
     */
    private BoxReader parser;
    /**
     * Becomes true only after findAvcAudioTrackInformation succeeds; getSampleIndex exposes this
     * object only from then on.
     */
    private boolean parsed = false;
    private MovieBox movieBox;
    /**
     * Movie duration in milliseconds from the movie header; stays 0 until parsing succeeds.
     */
    private int durationMs;

    /*pkg*/ AvcConfig videoFormat;
    /**
     * Video sample table, null until a 'vide' track is parsed, so the video read, seek and
     * position methods need a successful parse first.
     */
    private SampleTable videoSamples;

    /*pkg*/ AacConfig audioFormat;
    /**
     * Audio sample table, null when the file has no 'soun' track; prepare then does nothing and
     * prefetchUntil uses only the video end offset.
     */
    private SampleTable audioSamples;

    /**
     * Aligns the audio cursor to the time of the next video sample, so calling it right after
     * seekTo starts audio where the chosen video key frame starts.
     */
    public final void prepare() {
        prepare(videoSamples.getSampleTime(videoSampleIndex));
    }

    /**
     * Moves the audio cursor to the audio sample at or just before positionUs, or to index 0 if
     * the time precedes every sample; video is left untouched.
     */
    public final void prepare(long positionUs) {
        if (audioSamples != null) {
            audioSampleIndex = audioSamples.findSampleIndexForTime(positionUs);
        }
    }

    /**
     * Moves only the video cursor; when the track has a sync-sample table the cursor lands on the
     * key frame at or before the time. Audio does not move until prepare is called.
     */
    public final void seekTo(long presentationTimeUs) {
        videoSampleIndex = videoSamples.findSampleIndexForTime(presentationTimeUs);
    }

    /**
     * Computes the furthest byte either track needs to play up to positionUs and asks the reader
     * to prefetch to it. Each end is the end of the sample at or before the time, a negative video
     * end is clamped to 0, and audio's end is raised to at least video's: video end 50000 and
     * audio end 42000 prefetch to 50000.
     */
    public final void prefetchUntil(long positionUs, final ReadCallback callback) {
        int videoOffset = videoSamples != null ? Math.max(0,
                videoSamples.getSampleEndOffset(positionUs)) : 0;
        int audioOffset = audioSamples != null ? Math.max(videoOffset,
                audioSamples.getSampleEndOffset(positionUs)) : videoOffset;
        dataSource.prefetch(audioOffset, callback);
    }

    /**
     * Returns the track's own microsecond time array, not a copy, or null for an unknown kind or
     * an absent track.
     */
    @Override
    public final long[] getSampleTimes(int trackType) {
        if (trackType == TrackKind.AUDIO) {
            // Reads the field once into a local so the null check and the return see the same
            // table.
            SampleTable audioSamples = this.audioSamples;
            if (audioSamples != null) {
                return audioSamples.sampleTimes;
            }
            return null;
        }
        if (trackType == TrackKind.VIDEO) {
            SampleTable videoSamples = this.videoSamples;
            if (videoSamples != null) {
                return videoSamples.sampleTimes;
            }
            return null;
        }
        return null;
    }

    /**
     * Per-track lookup built from a sample table box: it precomputes each sample's chunk and its
     * presentation time in microseconds, and answers offset, size, time and sync queries by index.
     * Sizes come from the regular size box when present, else the compact one; chunk offsets come
     * from the 32-bit table when present, else the 64-bit one.
     */
    private static final class SampleTable {

        /**
         * The number of samples in the track.
         */
        /*pkg*/ final int sampleCount;
        /**
         * Track ticks per second, used to turn sample durations into microseconds.
         */
        private final long timescale;
        /**
         * Presentation time of each sample in microseconds; entries not covered by the
         * time-to-sample box stay 0.
         */
        private final long[] sampleTimes;
        /**
         * Zero-based chunk number of each sample, filled in the constructor.
         */
        private final int[] chunkIndexes;
        private final SampleToChunkBox sampleToChunk;
        private final SampleSizeBox sampleSizes;
        private final CompactSampleSizeBox compactSizes;
        private final ChunkOffsetBox chunkOffsets;
        private final ChunkLargeOffsetBox largeChunkOffsets;
        /**
         * One-based numbers of the sync samples, or null when the track has no sync table, in
         * which case every sample counts as a key frame.
         */
        private final long[] keyFrameNumbers;

        /**
         * If sampleTimes contain the target time, returns the associated sample index. If
         * sampleTimes do not contain the target time, returns the sample index with the
         * largest sample time smaller than the target time. If the target time is smaller
         * than the first time in the sample times, returns 0. When key frame numbers are
         * present, the result is moved back to the nearest preceding key frame.
         */
        /*pkg*/ final int findSampleIndexForTime(long targetSampleTime) {
            // A negative floor index means the target precedes the first sample, so the first
            // sample is used.
            int sampleIndex = BinarySearch.floorIndex(sampleTimes, targetSampleTime);
            sampleIndex = sampleIndex >= 0 ? sampleIndex : 0;
            if (keyFrameNumbers == null) {
                return sampleIndex;
            }
            if (sampleIndex <= 0) {
                return 0;
            }
            // Converts to a one-based number, finds the sync sample at or before it and converts
            // back: with key frames 1, 31, 61 and sampleIndex 45, the search for 46 hits 31 and
            // returns index 30.
            int keyFrameIndex = BinarySearch.floorIndex(keyFrameNumbers, sampleIndex + 1);
            return (int)(keyFrameNumbers[keyFrameIndex >= 0 ? keyFrameIndex : 0] - 1);
        }

        private Action logger;

        /**
         * Finds the boxes it needs only among stbl's direct children, then derives chunk indexes,
         * times and sync numbers.
         */
        SampleTable(long timescale, SampleTableBox stbl, Action logger) {
            this.logger = logger;

            this.timescale = timescale;
            this.sampleToChunk = findBox(stbl, SampleToChunkBox.class);
            this.sampleSizes = findBox(stbl, SampleSizeBox.class);
            this.compactSizes = findBox(stbl, CompactSampleSizeBox.class);
            SyncSampleBox stss = findBox(stbl, SyncSampleBox.class);
            this.chunkOffsets = findBox(stbl, ChunkOffsetBox.class);
            this.largeChunkOffsets = findBox(stbl, ChunkLargeOffsetBox.class);
            // With neither size box the track has 0 samples and every array is empty.
            this.sampleCount = sampleSizes != null ? sampleSizes.sampleCount
                    : compactSizes != null ? compactSizes.sizes.length : 0;

            // Expands the sample-to-chunk runs into one chunk index per sample. A run's firstChunk
            // is one-based and holds until the next run starts; between runs the chunk number just
            // increments with the same samples per chunk. Example: runs (1, 2) and (3, 1) over 5
            // samples yield [0, 0, 1, 1, 2].
            chunkIndexes = new int[sampleCount];
            int i = 0;
            int j = 0;
            int currChunk = 0;
            int nextSamplesPerChunk = 0;
            int currSamplesPerChunk = 0;
            while (i < sampleCount) {
                // Reached when the current chunk is full: either the next run starts at the
                // following chunk (one-based currChunk + 2), or the same per-chunk count carries
                // on into the next chunk.
                if (currSamplesPerChunk <= 0) {
                    // Without a sample-to-chunk box every sample stays in chunk 0, so offsets are
                    // summed from the first chunk's offset.
                    if (sampleToChunk != null) {
                        if (sampleToChunk.entries.size() > j && sampleToChunk.entries.get(j).firstChunk <= currChunk + 2) {
                            currChunk = sampleToChunk.entries.get(j).firstChunk - 1;
                            nextSamplesPerChunk = sampleToChunk.entries.get(j).samplesPerChunk;
                            j++;
                            currSamplesPerChunk = nextSamplesPerChunk;
                        } else {
                            currChunk++;
                            currSamplesPerChunk = nextSamplesPerChunk;
                        }
                    }
                }
                chunkIndexes[i] = currChunk;
                currSamplesPerChunk--;
                i++;
            }

            TimeToSampleBox stts = findBox(stbl, TimeToSampleBox.class);
            this.sampleTimes = new long[sampleCount];
            if (stts != null) {
                i = 0;
                long currentTime = 0;
                for (TimeToSampleEntry entry : stts.entries) {
                    // Stops at sampleCount even if the time-to-sample entries describe more
                    // samples.
                    for (j = 0; j < entry.count && i < sampleCount; j++) {
                        // Integer division to microseconds: timescale 90000 and delta 3000 give 0,
                        // 33333, 66666. A zero timescale makes this division throw
                        // ArithmeticException.
                        sampleTimes[i] = currentTime * 1000000 / timescale;
                        currentTime += entry.delta;
                        i++;
                    }
                }
            }

            if (stss != null) {
                // Copies the sync-sample numbers into a primitive array for
                // BinarySearch.floorIndex.
                this.keyFrameNumbers = new long[stss.sampleNumbers.size()];
                for (i = 0; i < keyFrameNumbers.length; i++) {
                    this.keyFrameNumbers[i] = stss.sampleNumbers.get(i);
                }
            } else {
                this.keyFrameNumbers = null;
            }
        }

        /**
         * File offset of a sample: its chunk's offset plus the sizes of the earlier samples in the
         * same chunk, found by walking back until the chunk index changes. A chunk offset of 1000
         * with two earlier 400-byte samples gives 1800. Returns -1 when the chunk is not in the
         * offset table.
         */
        final int getSampleOffset(int sample) {
            int chunk = chunkIndexes[sample];
            int offset = 0;
            for (int i = sample - 1; i >= 0; --i) {
                if (chunkIndexes[i] != chunk) break;
                offset += getSampleSize(i);
            }

            if (chunk < 0) {
                return -1;
            }

            int sampleOffset;
            // The 32-bit offset table is used whenever present, the 64-bit one only otherwise.
            if (chunkOffsets != null) {
                if (chunkOffsets.offsets.size() <= chunk) {
                    return -1;
                }
                sampleOffset = chunkOffsets.offsets.get(chunk);
            } else {
                assert largeChunkOffsets != null;
                if (largeChunkOffsets.offsets.size() <= chunk) {
                    return -1;
                }
                sampleOffset = largeChunkOffsets.offsets.get(chunk);
            }
            return sampleOffset + offset;
        }

        /**
         * A non-zero uniformSize means every sample has that size and the per-sample array is
         * skipped; otherwise the size comes from the array. An index at or past the count gives
         * -1.
         */
        final int getSampleSize(int sample) {
            if (sampleSizes != null) {
                if (sample >= sampleSizes.sampleCount) {
                    return -1;
                }
                if (sampleSizes.uniformSize == 0) {
                    if (sample < 0 || sample >= sampleSizes.sizes.length) {
                        return -1;
                    }
                    return sampleSizes.sizes[sample];
                } else {
                    return sampleSizes.uniformSize;
                }
            } else {
                assert compactSizes != null;
                if (sample >= compactSizes.sizes.length) {
                    return -1;
                }
                else {
                    return compactSizes.sizes[sample];
                }
            }
        }

        /**
         * If sample exist:  returns the end offset of the sample. That is, sample offset + sample size.
         * Otherwise: returns 0.
         */
        final int getSampleEndOffset(long positionUs) {
            // With times 0, 33333, 66666, a position of 50000 selects sample 1 and returns its
            // offset plus size; a position earlier than the first sample returns 0.
            int sampleIndex = BinarySearch.floorIndex(sampleTimes, positionUs);
            if (sampleIndex < 0) {
                return 0;
            }
            return getSampleOffset(sampleIndex) + getSampleSize(sampleIndex);
        }

        final long getSampleTime(int sampleIndex) {
            // Past the last sample it returns -1, so getCurrentPosition reports -1 at the end of
            // the track.
            if (sampleTimes.length <= sampleIndex) {
                return -1;
            }
            return sampleTimes[sampleIndex];
        }

        final int getSampleFlags(int sampleIndex) {
            // An index at or past the count reports end of stream instead of indexing the tables.
            if (sampleCount <= sampleIndex) {
                return MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }
            if (keyFrameNumbers == null) {
                return MediaCodec.BUFFER_FLAG_SYNC_FRAME;
            }
            // sample indexes in keyFrameNumbers are 1-based.
            sampleIndex++;
            int i = BinarySearch.floorIndex(keyFrameNumbers, sampleIndex);
            // A sample is a key frame only when its number appears exactly in the sync list.
            if (i >= 0 && keyFrameNumbers[i] == sampleIndex) {
                return MediaCodec.BUFFER_FLAG_SYNC_FRAME;
            } else {
                return 0;
            }
        }
    }

    /**
     * Reads the video sample at the cursor: it computes the offset and size, collects the bytes
     * into a buffer as readRange delivers them, and on the last chunk hands the whole sample with
     * its time and flags to the callback before advancing. At the end of the track it calls
     * onEndOfStream instead; a negative offset or size, or a failed readRange result, goes to
     * errorCallback.
     */
    public final void readSample(final SampleCallback callback, final ErrorCallback errorCallback) {
        if (videoSampleIndex >= videoSamples.sampleCount) {
            callback.onEndOfStream();
            return;
        }
        // Remembers which sample this read was issued for, to detect below whether another read
        // already delivered it.
        final int sample = videoSampleIndex;
        int sampleOffset = videoSamples.getSampleOffset(videoSampleIndex);
        final int sampleSize = videoSamples.getSampleSize(videoSampleIndex);
        if (sampleOffset < 0 || sampleSize < 0) {
            errorCallback.onError(MediaErrorType.MOVIE_FILE_PARSE_ERROR);
            return;
        }
        // Sized exactly to the sample; the chunks of the range fill it end to end.
        final ByteBuffer buffer = ByteBuffer.allocate(sampleSize);
        Result readVideoResult = dataSource.readRange(sampleOffset, sampleOffset + sampleSize, new ByteChunkCallback() {
            @Override
            public void onChunk(byte[] data, int offset, int length,
                                int fileOffset, boolean last) {
                buffer.put(data, offset, length);
                if (last) {
                    // Several reads may wait for one sample while it downloads: the first one
                    // delivers it, each later one reads the next sample instead.
                    if (sample != videoSampleIndex) {
                        readSample(callback, errorCallback);
                        return;
                    }
                    // The cursor equals sample here, so time and flags belong to the delivered
                    // bytes.
                    callback.onData(buffer.array(), buffer.arrayOffset(),
                            sampleSize,
                            videoSamples.getSampleTime(videoSampleIndex),
                            videoSamples.getSampleFlags(videoSampleIndex));
                    // Advancing only after delivery keeps the cursor on the sample until its bytes
                    // have arrived.
                    videoSampleIndex++;
                }
            }
        }, errorCallback);
        if (!readVideoResult.success) {
            errorCallback.onError(readVideoResult.error);
        }
    }

    /**
     * Audio counterpart of readSample, using the audio table and cursor with the same
     * end-of-stream, error and advance-on-delivery handling.
     */
    public final void readSampleAsync(final SampleCallback callback, final ErrorCallback errorCallback) {
        if (audioSampleIndex >= audioSamples.sampleCount) {
            callback.onEndOfStream();
            return;
        }
        int sampleOffset = audioSamples.getSampleOffset(audioSampleIndex);
        final int sampleSize = audioSamples.getSampleSize(audioSampleIndex);
        if (sampleOffset < 0 || sampleSize < 0) {
            errorCallback.onError(MediaErrorType.MOVIE_FILE_PARSE_ERROR);
            return;
        }
        final ByteBuffer buffer = ByteBuffer.allocate(sampleSize);
        Result readAudioResult = dataSource.readRange(sampleOffset, sampleOffset + sampleSize, new ByteChunkCallback() {
            @Override
            public void onChunk(byte[] data, int offset, int length,
                                int fileOffset, boolean last) {
                buffer.put(data, offset, length);
                if (last) {
                    callback.onData(buffer.array(), buffer.arrayOffset(),
                            sampleSize,
                            audioSamples.getSampleTime(audioSampleIndex),
                            audioSamples.getSampleFlags(audioSampleIndex));
                    audioSampleIndex++;
                }
            }
        }, errorCallback);
        if (!readAudioResult.success) {
            errorCallback.onError(readAudioResult.error);
        }
    }

    /**
     * Closes the AdFileReader passed to the constructor.
     */
    public final void release() {
        dataSource.close();
    }

    /**
     * Keeps the reader, which release closes, and gets its logger from the factory under
     * className.
     */
    Mp4Demuxer(AdFileReader dataSource, ActionFactory loggerFactory) {
        this.dataSource = dataSource;
        this.loggerFactory = loggerFactory;
        logger = this.loggerFactory.getAction(className);
    }

    /**
     * Streams the file to find and parse the movie box, then builds the track tables; callback
     * runs after a successful parse, and parse or read failures go to errorCallback. Each chunk is
     * appended to the reader's byte queue, and a header-walking state machine skips whole boxes
     * until the movie box is fully buffered. If the data runs out first, readNext on the reader
     * supplies a range, which is read with this same chunk callback.
     */
    public final void readUntilEnd(final Runnable callback, final ErrorCallback errorCallback) {
        parser = new BoxReader(loggerFactory);
        dataSource.readAll(new ByteChunkCallback() {
            @Override
            public void onChunk(byte[] data, int offset, int length,
                                int fileOffset, boolean last) {
                BoxReader reader = parser;
                // Once the movie box is parsed, later chunks are not buffered.
                if (reader.movieBox == null) {
                    ByteQueue queue = reader.queue;
                    // Copies the chunk's slice so the queue holds its own bytes, and grows the
                    // queue length by the chunk size.
                    queue.buffers.add(ByteBuffer.wrap(Arrays.copyOfRange(data, offset, offset + length)));
                    queue.length += length;
                    // Starts reading at the first buffer when no buffer was current yet.
                    if (queue.bufferIndex < 0) {
                        queue.bufferIndex = 0;
                    }
                    // Walk the buffered box headers until more data is needed or the movie box is parsed.
                    while (true) {
                        int state = reader.state;
                        // Reads the 32-bit size as unsigned and starts a new header, so headerSize
                        // is reset first.
                        if (state == BoxReader.State.READ_SIZE) {
                            reader.headerSize = 0L;
                            if (queue.length < queue.position() + 4) {
                                reader.bytesNeeded = queue.position() + 8 - queue.length;
                                break;
                            }
                            reader.boxSize = BoxParser.toUnsignedLong(queue.readInt());
                            reader.state = BoxReader.State.READ_TYPE;
                            reader.headerSize += 4L;
                        } else if (state == BoxReader.State.READ_TYPE) {
                            if (queue.length < queue.position() + 4) {
                                reader.bytesNeeded = queue.position() + 4 - queue.length;
                                break;
                            }
                            queue.read(reader.boxType);
                            reader.state = BoxReader.State.READ_LARGE_SIZE;
                            reader.headerSize += 4L;
                        } else if (state == BoxReader.State.READ_LARGE_SIZE) {
                            if (reader.boxSize == 0L) {
                                // a box that runs to the end of the file is not supported
                                reader.state = BoxReader.State.READ_USER_TYPE;
                                // -1 records the unsupported size and stops the walk.
                                reader.bytesNeeded = -1;
                                break;
                            }
                            // Size 1 means the real size follows as a 64-bit value, adding 8 bytes
                            // to the header.
                            if (reader.boxSize == 1L) {
                                if (queue.length < queue.position() + 8) {
                                    reader.bytesNeeded = queue.position() + 8 - queue.length;
                                    break;
                                }
                                reader.boxSize = queue.readLong();
                                reader.state = BoxReader.State.READ_USER_TYPE;
                                reader.headerSize += 8L;
                            } else {
                                reader.state = BoxReader.State.READ_USER_TYPE;
                            }
                        } else if (state == BoxReader.State.READ_USER_TYPE) {
                            // A 'uuid' box carries an extended type right after the header, adding
                            // 16 bytes.
                            if (Arrays.equals(reader.boxType, Box.UUID)) {
                                if (queue.length < queue.position() + reader.userType.length) {
                                    reader.bytesNeeded = reader.userType.length + queue.position() - queue.length;
                                    break;
                                }
                                queue.read(reader.userType);
                                reader.state = BoxReader.State.READ_BODY;
                                reader.headerSize += 16L;
                            } else {
                                reader.state = BoxReader.State.READ_BODY;
                            }
                        } else if (state == BoxReader.State.READ_BODY) {
                            // boxSize includes the header, which is already consumed, so the body
                            // ends headerSize bytes earlier: a 1000-byte box with an 8-byte header
                            // read from position 0 ends at 8 + 1000 - 8 = 1000.
                            int boxEnd = (int) (queue.position() + reader.boxSize - reader.headerSize);
                            // The movie box is parsed only once it is fully buffered; -3 records
                            // success and -1 a parse failure.
                            if (Arrays.equals(reader.boxType, MovieBox.typeOf(MovieBox.class))) {
                                if (queue.length < boxEnd) {
                                    reader.bytesNeeded = boxEnd - queue.length;
                                    break;
                                }
                                try {
                                    reader.movieBox = (MovieBox) BoxParser.parseBox(queue, reader.boxSize,
                                            reader.boxType, reader.userType, (int) reader.headerSize,
                                            reader.loggerFactory);
                                    reader.bytesNeeded = -3;
                                } catch (BoxParseException ex) {
                                    reader.bytesNeeded = -1;
                                }
                                break;
                            }
                            // Other boxes are skipped only when their whole body is buffered;
                            // otherwise -2 stops the walk.
                            if (queue.length < boxEnd) {
                                reader.bytesNeeded = -2;
                                break;
                            }
                            // Jumps over the body and loops back for the next box header.
                            queue.seek(boxEnd);
                            reader.state = BoxReader.State.READ_SIZE;
                        }
                    }
                }
                // Tracks are extracted by the chunk that completes the movie box; parsed keeps
                // this from running twice.
                if (!parsed && parser.movieBox != null) {
                    movieBox = parser.movieBox;
                    parsed = findAvcAudioTrackInformation();
                    if (parsed) {
                        // The reader is dropped once the tracks are known.
                        parser = null;
                        callback.run();
                    } else {
                        errorCallback.onError(MediaErrorType.MOVIE_FILE_PARSE_ERROR);
                    }
                } else if (last) {
                    // Reached on the last chunk while the movie box is still missing; readNext
                    // yields a range, relative to the end of this chunk, or null on failure.
                    TimeRange read = parser.readNext();
                    if (read == null) {
                        // parse error
                        errorCallback.onError(MediaErrorType.MOVIE_FILE_PARSE_ERROR);
                    } else if (read.start == 0) {
                        // A range starting at 0 continues right after this chunk with the same
                        // reader, so the partly buffered box keeps growing.
                        Result readMoovResult = dataSource.readRange(
                                fileOffset + length,
                                (int) (fileOffset + length + read.end),
                                this, errorCallback);
                        if (!readMoovResult.success) {
                            errorCallback.onError(readMoovResult.error);
                        }
                    } else {
                        // A range starting further on skips bytes, so a fresh reader starts on the
                        // new data.
                        parser = new BoxReader(loggerFactory);
                        Result readMdatResult = dataSource.readRange(
                                (int)(fileOffset + length + read.start),
                                (int)(fileOffset + length + read.end),
                                this, errorCallback);
                        if (!readMdatResult.success) {
                            errorCallback.onError(readMdatResult.error);
                        }
                    }
                }
            }
        }, errorCallback);
    }

    public final int getDurationMs() {
        return durationMs;
    }

    /**
     * Time in microseconds of the next video sample to be read, or -1 after the last one.
     */
    public final long getCurrentPosition() {
        return videoSamples.getSampleTime(videoSampleIndex);
    }

    /**
     * Null until the movie box has been parsed and the tracks accepted.
     */
    public final SampleIndex getSampleIndex() {
        return parsed ? this : null;
    }

    /**
     * Reads the movie duration and scans each track directly under the movie box, building the
     * video table and AVC config for a 'vide' handler and the audio table and AAC config for a
     * 'soun' handler. It returns false as soon as a required box is missing, including a track
     * without media or handler boxes; other handler types are ignored. It returns true even when
     * neither track type is present.
     */
    private boolean findAvcAudioTrackInformation() {
        if (movieBox == null) {
            return false;
        }
        MovieHeader mvhd = findBox(movieBox, MovieHeader.class);
        if (mvhd == null) {
            return false;
        }
        // Movie ticks to milliseconds: duration 9000 at timescale 600 gives 15000; the int cast
        // truncates any fraction.
        durationMs = (int)(mvhd.duration * 1000L / mvhd.timescale);
        List<TrackBox> trakBoxes = new ArrayList<>();
        for (Box child : movieBox.children) {
            if (TrackBox.class.isInstance(child)) {
                trakBoxes.add(TrackBox.class.cast(child));
            }
        }
        for (TrackBox trakBox : trakBoxes) {
            MediaBox mdia = findBox(trakBox, MediaBox.class);
            if (mdia == null) {
                return false;
            }
            MediaHeader mdhd = findBox(mdia, MediaHeader.class);

            HandlerBox hdlr = findBox(mdia, HandlerBox.class);
            if (hdlr == null) {
                return false;
            }
            if (Arrays.equals(hdlr.handlerType, "vide".getBytes())) {
                MediaInformationBox minf = findBox(mdia, MediaInformationBox.class);
                if (minf == null) {
                    return false;
                }
                SampleTableBox stbl = findBox(minf, SampleTableBox.class);
                if (mdhd == null) {
                    return false;
                }
                if (stbl == null) {
                    return false;
                }
                // The table is built before the description boxes are checked, so a false result
                // can leave videoSamples set.
                videoSamples = new SampleTable(mdhd.timescale, stbl, logger);
                SampleDescriptionBox stsd = findBox(stbl, SampleDescriptionBox.class);
                if (stsd == null) {
                    return false;
                }
                AvcSampleEntry avc1 = findBox(stsd, AvcSampleEntry.class);
                if (avc1 == null) {
                    return false;
                }
                AvcConfigBox avcc = findBox(avc1, AvcConfigBox.class);
                if (avcc == null) {
                    return false;
                }
                // Only the first SPS and PPS are used; each gets a 00 00 00 01 start code and is
                // rewound to position 0.
                ByteBuffer spsByteBuffer = ByteBuffer.allocate(4 + avcc.spsList[0].length);
                spsByteBuffer.put(new byte[]{0, 0, 0, 1});
                spsByteBuffer.put(avcc.spsList[0]);
                ((Buffer) spsByteBuffer).rewind();
                ByteBuffer ppsByteBuffer = ByteBuffer.allocate(4 + avcc.ppsList[0].length);
                ppsByteBuffer.put(new byte[]{0, 0, 0, 1});
                ppsByteBuffer.put(avcc.ppsList[0]);
                ((Buffer) ppsByteBuffer).rewind();
                videoFormat = new AvcConfig(avc1.width, avc1.height, spsByteBuffer, ppsByteBuffer, avcc.profile, avcc.level);
            }
            if (Arrays.equals(hdlr.handlerType, "soun".getBytes())) {
                MediaInformationBox minf = findBox(mdia, MediaInformationBox.class);
                if (minf == null) {
                    return false;
                }
                SampleTableBox stbl = findBox(minf, SampleTableBox.class);
                if (mdhd == null) {
                    return false;
                }
                if (stbl == null) {
                    return false;
                }
                audioSamples = new SampleTable(mdhd.timescale, stbl, logger);
                SampleDescriptionBox stsd = findBox(stbl, SampleDescriptionBox.class);
                if (stsd == null) {
                    return false;
                }
                AudioSampleEntry mp4a = findBox(stsd, AudioSampleEntry.class);
                if (mp4a == null) {
                    return false;
                }
                EsdsBox esds = findBox(mp4a, EsdsBox.class);
                if (esds == null) {
                    return false;
                }
                // The decoder config is looked up among the descriptor's direct children, and the
                // decoder-specific info among its children in turn; those bytes become the AAC
                // codec config.
                DecoderConfigDescriptor decoderConfigDescriptor = findDescriptor(esds.descriptor, DecoderConfigDescriptor.class);
                if (decoderConfigDescriptor == null) {
                    return false;
                }
                DecoderSpecificInfo decSpecificInfo = findDescriptor(decoderConfigDescriptor, DecoderSpecificInfo.class);
                if (decSpecificInfo == null) {
                    return false;
                }
                audioFormat = new AacConfig(mp4a.sampleRate, mp4a.channelCount, ByteBuffer.wrap(decSpecificInfo.data));
            }
        }
        return true;
    }

    /**
     * Returns the first direct child of the given class, or null; it does not search deeper.
     */
    private static <T extends Box>T findBox(Box parent, Class<T> klass) {
        for (Box child : parent.children) {
            if (klass.isInstance(child)) {
                return klass.cast(child);
            }
        }
        return null;
    }

    /**
     * Same lookup over a descriptor's direct children.
     */
    private static <T extends Descriptor>T findDescriptor(Descriptor desc, Class<T> klass) {
        for (Descriptor child : desc.children) {
            if (klass.isInstance(child)) {
                return klass.cast(child);
            }
        }
        return null;
    }
}
