package com.elvovia.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Mp4Demuxer on ad.mp4, a one-second file made by ffmpeg (baseline H.264 64x48 at 10 fps with key
 * frames 1 and 6, AAC mono 22050 Hz, moov after mdat), against ffprobe's packets of it (ad.packets.csv):
 * ffmpeg -f lavfi -i testsrc=size=64x48:rate=10 -f lavfi -i sine=f=440:sample_rate=22050 -t 1 -c:v libx264
 * -profile:v baseline -bf 0 -g 5 -crf 40 -pix_fmt yuv420p -c:a aac -b:a 16k -ac 1 -map_metadata -1 -fflags +bitexact
 * -flags:v +bitexact -flags:a +bitexact ad.mp4; ffprobe -v error -ignore_editlist 1
 * -show_entries stream=index,time_base:packet=stream_index,pts,size,pos,flags -of csv ad.mp4 > ad.packets.csv
 */
public class Mp4DemuxerTest {
    private final byte[] file = resource("ad.mp4");
    private final List<MediaErrorType> errors = new ArrayList<>();
    private boolean ready;

    @Test
    public void samplesAndFormatsMatchFfprobe() {
        Mp4Demuxer demuxer = open(file, file.length);
        assertTrue(ready);
        assertEquals(1000, demuxer.getDurationMs()); // the duration in ms
        AvcConfig video = demuxer.videoFormat; // extradata from ffprobe -show_data
        assertEquals("64x48 66 10", video.width + "x" + video.height + " " + video.profile + " " + video.level);
        assertEquals("000000016742c00ad9047b011000000300100000030140f1226480", hex(video.sps));
        assertEquals("0000000168cb80e4b2", hex(video.pps));
        AacConfig audio = demuxer.audioFormat; // ffmpeg's mp4a entry says 2 channels, csd-0 mono
        assertEquals("22050 2 138856e500", audio.sampleRate + " " + audio.channelCount + " " + hex(audio.csd));
        assertSamples(demuxer, 0);
        assertSamples(demuxer, 1);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void seekSnapsBackToKeyFrameAndAlignsAudio() {
        Mp4Demuxer demuxer = open(file, file.length);
        demuxer.seekTo(750000);
        assertEquals(500000, demuxer.getCurrentPosition());
        demuxer.prepare();
        assertEquals("464399", readOne(demuxer, false).split(" ")[0]); // audio sample 11, 10240 / 22050 s
    }

    @Test
    public void videoOnlyFileSeeks() {
        byte[] videoOnly = file.clone();
        videoOnly[4706] = 'X'; // the audio track's handler is no longer soun
        Mp4Demuxer demuxer = open(videoOnly, file.length);
        assertTrue(ready);
        demuxer.seekTo(750000);
        demuxer.prepare(); // as every seek ends
        assertEquals("500000 K", readOne(demuxer, true).substring(0, 8));
    }

    @Test
    public void parsesWhileDownloading() {
        long[] times = open(file, file.length).getSampleTimes(TrackKind.AUDIO);
        // cut in the ftyp header, in its body, in mdat, in moov
        for (int received : new int[] {4, 30, 1000, file.length - 100}) {
            ready = false;
            assertArrayEquals(times, open(file, received).getSampleTimes(TrackKind.AUDIO));
            assertTrue(ready);
        }
        assertTrue(errors.isEmpty());
    }

    @Test
    public void brokenFilesReachTheErrorPath() {
        byte[] badSize = file.clone();
        badSize[4398] = 0x7f; // video stsz runs past its stbl
        open(badSize, file.length);
        byte[] noAvcC = file.clone();
        noAvcC[4246] = 'X'; // avcC becomes an unknown box
        open(noAvcC, file.length);
        assertFalse(ready);
        assertEquals(Arrays.asList(MediaErrorType.MOVIE_FILE_PARSE_ERROR, MediaErrorType.MOVIE_FILE_PARSE_ERROR), errors);
    }

    private Mp4Demuxer open(byte[] data, int received) {
        Mp4Demuxer demuxer = new Mp4Demuxer(reader(data, received), name -> () -> { });
        demuxer.readUntilEnd(() -> ready = true, errors::add);
        return demuxer;
    }

    // Reads one track to its end; each sample must be ffprobe's packet: time, key flag and the bytes at its pos.
    private void assertSamples(Mp4Demuxer demuxer, int stream) {
        List<String> expected = new ArrayList<>();
        List<String> got = new ArrayList<>();
        String[] lines = new String(resource("ad.packets.csv")).split("\n");
        long timescale = 0;
        for (String line : lines) {
            if (line.startsWith("stream," + stream + ",")) {
                timescale = Long.parseLong(line.split("/")[1]);
            }
        }
        for (String line : lines) {
            String[] f = line.split(",");
            if (line.startsWith("packet," + stream + ",")) {
                int pos = Integer.parseInt(f[4]);
                expected.add(Long.parseLong(f[2]) * 1000000 / timescale + " " + f[5].charAt(0) + " "
                        + hex(ByteBuffer.wrap(file, pos, Integer.parseInt(f[3]))));
            }
        }
        expected.add("end");
        for (int i = 0; i <= expected.size() && !got.contains("end"); i++) {
            got.add(readOne(demuxer, stream == 0));
        }
        assertEquals(expected, got);
    }

    private String readOne(Mp4Demuxer demuxer, boolean video) {
        final String[] sample = {null};
        SampleCallback callback = new SampleCallback() {
            @Override
            public void onData(byte[] data, int offset, int length, long timeUs, int flags) {
                sample[0] = timeUs + " " + (flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME ? "K" : "_") + " "
                        + hex(ByteBuffer.wrap(data, offset, length));
            }

            @Override
            public void onEndOfStream() {
                sample[0] = "end";
            }
        };
        if (video) {
            demuxer.readSample(callback, errors::add);
        } else {
            demuxer.readSampleAsync(callback, errors::add);
        }
        return sample[0];
    }

    // The cache file as LocalFileReader serves it: readAll gives the bytes received so far, readRange
    // any range of the file.
    private static AdFileReader reader(final byte[] file, final int received) {
        return new AdFileReader() {
            @Override
            public FetchResult readRange(int start, int end, ByteChunkCallback callback, ErrorCallback errorCallback) {
                callback.onChunk(file, start, end - start, start, true);
                return FetchResult.ok();
            }

            @Override
            public FetchResult readAll(ByteChunkCallback callback, ErrorCallback errorCallback) {
                callback.onChunk(file, 0, received, 0, true);
                return FetchResult.ok();
            }

            @Override
            public void prefetch(int length, ReadCallback callback) {
                callback.onSuccess();
            }

            @Override
            public void close() {
            }
        };
    }

    private static String hex(ByteBuffer buffer) {
        StringBuilder s = new StringBuilder();
        for (int i = buffer.position(); i < buffer.limit(); i++) {
            s.append(String.format("%02x", buffer.get(i)));
        }
        return s.toString();
    }

    private static byte[] resource(String name) {
        try (InputStream in = Mp4DemuxerTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
