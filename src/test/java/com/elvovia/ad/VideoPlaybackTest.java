package com.elvovia.ad;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback of a cached ad video through VideoPlayerView, as the ad views run it: the codec engine
 * (CodecMoviePlayer) on ad.mp4 (see Mp4DemuxerTest) and ad.faststart.mp4 (made by the same command
 * with -t 2 -movflags +faststart: 2 s, moov first), and the platform MediaPlayer (SimpleMoviePlayer).
 * Robolectric's codecs pass samples through, output buffer i holding input buffer i until released;
 * the TimeAnimator clock ticks once per idleFor(100 ms) of the paused Choreographer, once per frame.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FileStorage store = new FileStorage(context, null);
    private final CacheEntry entry = new CacheEntry("http://127.0.0.1/ad.mp4", true);
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> ticks = new ArrayList<>();
    private int audioBytes;
    private byte[] firstAudio;
    private ShadowMediaPlayer mediaPlayer;
    private byte[] file;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        // Buffers larger than the file's samples (the default 512 bytes cuts them); output format =
        // input format, so the audio output has no pcm-encoding key.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes += data.length);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> firstAudio = firstAudio == null ? data : firstAudio);
        // Loads AudioTrack's classes now, so that the audio thread keeps pace with the fast test clock.
        new AudioTrack(AudioManager.STREAM_MUSIC, 22050, 4, 2, 1024, AudioTrack.MODE_STREAM).release();
        store.createStorageDir();
    }

    @Test
    public void codecPlaysToCompletionWithProgressAndSound() throws Exception {
        VideoPlayerView view = open("ad.mp4", Integer.MAX_VALUE, true);
        view.setSoundOn(false);
        CodecMoviePlayer player = (CodecMoviePlayer) view.getPlayer();
        view.start();
        pumpUntil(() -> view.getPosition() >= 300);
        assertEquals(0, audioBytes);
        view.setSoundOn(true);
        pumpUntil(() -> view.playState == 5);
        assertEquals(Arrays.asList(), errors);
        assertTrue(audioBytes > 0);
        assertEquals(900000, player.videoPlayer.value.lastQueuedUs); // the last frame was shown
        assertTrue(ticks.toString(), ticks.stream().filter(t -> t > 0 && t < 1000).distinct().count() >= 3);
        assertEquals(1000, view.getPosition());
    }

    @Test
    public void codecUnmutedSoundStartsAtThePicture() throws Exception {
        VideoPlayerView view = open("ad.mp4", Integer.MAX_VALUE, true);
        view.setSoundOn(false);
        view.start();
        pumpUntil(() -> view.getPosition() >= 600);
        int unmutedAt = view.getPosition();
        view.setSoundOn(true);
        pumpUntil(() -> firstAudio != null);
        pumpUntil(() -> view.playState == 5); // played out: no player left running for the tests after this one
        // The codecs pass the bytes through: the first audio written is ffprobe's packet at that
        // pos in the file (ad.packets.csv, see Mp4DemuxerTest), not the one at 0 ms (pos 48).
        String pos = "," + new String(file, ISO_8859_1).indexOf(new String(firstAudio, ISO_8859_1)) + ",K_";
        try (InputStream in = getClass().getResourceAsStream("ad.packets.csv")) {
            String packet = Arrays.stream(new String(in.readAllBytes()).split("\n")).filter(l -> l.endsWith(pos)).findFirst().get();
            long ms = Long.parseLong(packet.split(",")[2]) * 1000 / 22050;
            assertTrue(packet + " at " + unmutedAt + " ms", Math.abs(ms - unmutedAt) < 100);
        }
    }

    @Test
    public void codecPausesAndSeeks() throws Exception {
        VideoPlayerView view = open("ad.mp4", Integer.MAX_VALUE, true);
        CodecMoviePlayer player = (CodecMoviePlayer) view.getPlayer();
        view.start();
        pumpUntil(() -> view.getPosition() >= 200);
        view.pause();
        int paused = view.getPosition();
        long until = SystemClock.uptimeMillis() + 300;
        pumpUntil(() -> SystemClock.uptimeMillis() >= until);
        assertEquals(4, view.playState);
        assertEquals(paused, view.getPosition());
        // Key frame at 500 ms: the decoder still holds frames from before the pause.
        boolean[] seeked = {false};
        player.seekTo(500, () -> seeked[0] = true);
        pumpUntil(() -> seeked[0]);
        assertEquals(500, player.getCurrentPosition());
        ticks.clear();
        view.start();
        pumpUntil(() -> view.playState == 5);
        assertTrue(ticks.toString(), ticks.stream().allMatch(t -> t >= 500));
        assertEquals(Arrays.asList(), errors);
    }

    @Test
    public void codecStallsWhileDownloadingAndResumes() throws Exception {
        // moov and the samples up to 1.4 s of video (of 2 s)
        VideoPlayerView view = open("ad.faststart.mp4", 6805, true);
        CodecMoviePlayer player = (CodecMoviePlayer) view.getPlayer();
        view.start();
        pumpUntil(() -> view.stalled);
        assertEquals(View.VISIBLE, view.spinner.getVisibility());
        assertEquals(1400, player.getCurrentPosition()); // the last frame received was shown
        receive(6805, file.length);
        entry.finish();
        pumpUntil(() -> view.playState == 5);
        assertEquals(Arrays.asList(), errors);
        assertEquals(View.GONE, view.spinner.getVisibility());
        assertEquals(1900000, player.videoPlayer.value.lastQueuedUs);
    }

    @Test
    public void codecPausedAndStartedAgainStillResumesAfterAStall() throws Exception {
        VideoPlayerView view = open("ad.faststart.mp4", 6805, true);
        view.start();
        pumpUntil(() -> view.getPosition() >= 200);
        view.pause();
        view.start();
        pumpUntil(() -> view.stalled);
        receive(6805, file.length);
        entry.finish();
        pumpUntil(() -> view.playState == 5);
        assertEquals(Arrays.asList(), errors);
    }

    @Test
    public void twoThreadsReadTheCacheFileEachAtItsOwnRange() throws Exception {
        // While the movie downloads, the extractor and the download thread both read samples.
        try (InputStream in = getClass().getResourceAsStream("ad.mp4")) {
            file = in.readAllBytes();
        }
        receive(0, file.length);
        LocalFileReader reader = new LocalFileReader(store, entry);
        Thread other = new Thread(() -> readOver(reader, 0));
        other.start();
        readOver(reader, 4000);
        other.join();
        assertEquals(Arrays.asList(), errors);
    }

    private void readOver(LocalFileReader reader, int start) {
        for (int i = 0; i < 20000; i++) {
            reader.readRange(start, start + 100, (data, offset, length, at, last) -> {
                if (!Arrays.equals(Arrays.copyOfRange(data, offset, offset + length), Arrays.copyOfRange(file, at, at + length))) {
                    errors.add("wrong bytes at " + at);
                }
            }, error -> errors.add(error.toString()));
        }
    }

    @Test
    public void truncatedFileReachesTheErrorPath() throws Exception {
        VideoPlayerView view = open("ad.mp4", -100, true);
        pumpUntil(() -> view.playState == -1);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("STORAGE_BROKEN_FILE_ERROR"));
        // The entry is failed, so that the file is fetched again.
        assertEquals(0, entry.receivedBytes);
    }

    @Test
    public void mediaPlayerPlaysToCompletion() throws Exception {
        VideoPlayerView view = open("ad.mp4", Integer.MAX_VALUE, null);
        assertTrue(view.getPlayer() instanceof SimpleMoviePlayer);
        view.start();
        pumpUntil(() -> view.getPosition() >= 300);
        assertEquals(1, mediaPlayer.getLeftVolume(), 0);
        view.setSoundOn(false);
        assertEquals(0, mediaPlayer.getLeftVolume(), 0);
        pumpUntil(() -> view.playState == 5);
        assertEquals(Arrays.asList(), errors);
        assertTrue(ticks.toString(), ticks.stream().filter(t -> t > 0 && t < 1000).distinct().count() >= 3);
        assertEquals(1000, view.getPosition());
    }

    // HttpFetcher's part: the bytes go to the cache file, then to the entry.
    private void receive(int from, int to) throws IOException {
        try (FileOutputStream out = store.openOutputStream(entry).value) {
            out.write(file, from, to - from);
        }
        entry.append(Arrays.copyOfRange(file, from, to), to - from);
    }

    // A view on the file's first `received` bytes (negative: all but the last), complete unless
    // received is less than the file; codec null = the MediaPlayer path. Returns it prepared,
    // unless preparing fails.
    private VideoPlayerView open(String name, int received, Boolean codec) throws Exception {
        try (InputStream in = getClass().getResourceAsStream(name)) {
            file = in.readAllBytes();
        }
        int length = received < 0 ? file.length + received : Math.min(received, file.length);
        receive(0, length);
        if (length != received) {
            entry.finish();
        }
        AdConfig.ImpressionConfig config = new AdConfig.ImpressionConfig();
        config.enabled = codec != null;
        if (codec == null) {
            ShadowMediaPlayer.setCreateListener((created, shadow) -> mediaPlayer = shadow);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(entry.filePath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.sink = new AdRequestHandler(store, null, null, null, null, null, null, null);
        VideoPlayerView view = new VideoPlayerView(context, store, dispatcher, new AdSize(64, 48), entry, config, null, false);
        view.errorHandlerRef.set(e -> errors.add(e.toString()));
        view.frameHandlerRef.set(v -> ticks.add(v.getPosition()));
        view.start();
        // Robolectric's TextureView never reports its surface.
        view.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
        pumpUntil(() -> view.playState != 1);
        return view;
    }

    private static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
