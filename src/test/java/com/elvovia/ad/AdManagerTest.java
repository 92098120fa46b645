/*
 * Checks what AdManager.initialize does with the library's folder under the app's files directory.
 * It creates the folder and writes sdk.version; for an older version it wipes the folder but keeps
 * user_config.txt; for the current version it loads stored responses, the media config and the ad
 * metadata, and deletes expired ads. The put helper writes fixture files together with the
 * _SUCCESS marker the library writes beside each finished file. The server property points at a
 * port with no listener, so the refresh that initialize starts fails at once and leaves the loaded
 * state as it came from disk.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Initialisation: the cache folder, the SDK version wipe, and what is loaded from disk.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private Context context;
    /**
     * The library's own folder, which the tests read and prefill.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Nothing listens here: requests of the first refresh are refused at once.
        System.setProperty("com.elvovia.ad.server", "http://127.0.0.1:9");
        context = RuntimeEnvironment.getApplication();
        dir = new File(context.getFilesDir(), "com.elvovia.ad");
        // Clears any instance a previous test left, so initialize runs its disk setup again.
        setInstance(null);
    }

    @After
    public void tearDown() throws Exception {
        setInstance(null);
        System.clearProperty("com.elvovia.ad.server");
    }

    /** Sets the library's single instance (null: none yet); the other ad library tests use it too. */
    static void setInstance(AdManager manager) throws Exception {
        // instance is a private static field, so it is reached by reflection and set with a null
        // target.
        Field f = AdManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, manager);
    }

    private void put(String name, String content) throws IOException {
        // mkdirs creates the folder on first use and does nothing if it already exists.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // Without this marker the file would not be marked finished the way the library marks its
        // own files; createNewFile leaves an existing marker alone.
        new File(dir, name + "_SUCCESS").createNewFile();
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Version is 2, so the ad's AdInfo is (1, 2, id); a past expireTimeMs such as 1 makes the ad
     * expired, and Long.MAX_VALUE never expires.
     */
    private static String response(String adType, int id, long expireTimeMs) {
        return "{\"adType\":\"" + adType + "\",\"videoSize\":{\"name\":1,\"version\":2,\"id\":" + id + "},"
                + "\"startTimeMs\":0,\"expireTimeMs\":" + expireTimeMs + ",\"priority\":1,"
                + "\"adSource\":{\"width\":320,\"height\":180},\"mainLink\":{\"url\":\"http://127.0.0.1:9/" + adType + ".mp4\"},"
                + "\"cardList\":[{\"unit\":\"slot\",\"value\":7}],\"elementList\":[{\"id\":7}]}";
    }

    private AdSdkContainer initialize() {
        // A fixed app id is enough here, since no request ever succeeds.
        AdManager.initialize(context, new FiveAdConfig("app"));
        return AdManager.getInstance().container;
    }

    @Test
    public void initialisesAnEmptyFolder() throws Exception {
        AdSdkContainer container = initialize();

        assertTrue(dir.isDirectory());
        assertEquals("20181016", read("sdk.version"));
        assertTrue(new File(dir, "sdk.version_SUCCESS").exists());
        // initialize registers a receiver for connectivity changes.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("android.net.conn.CONNECTIVITY_CHANGE")));
        assertTrue(container.adRequestHandler.getAds().isEmpty());
        // An empty folder is no storage failure, although the failed refresh may set another
        // error.
        assertNotEquals(MediaErrorType.STORAGE_ERROR, container.lastError.get());
        assertTrue(AdManager.getInstance().isSoundEnabled());
    }

    @Test
    public void wipesAFolderOfAnOlderSdkVersionButKeepsTheUserConfig() throws Exception {
        // A version file older than the one the library writes triggers the wipe.
        put("sdk.version", "20170401");
        put("a1.response.json", response("a1", 3, Long.MAX_VALUE));
        put("user_config.txt", "soundEnabled:DISABLED\n");

        AdSdkContainer container = initialize();

        assertFalse(new File(dir, "a1.response.json").exists());
        assertTrue(container.adRequestHandler.getAds().isEmpty());
        assertEquals("20181016", read("sdk.version"));
        // The user config survives the wipe: sound stays disabled.
        assertFalse(AdManager.getInstance().isSoundEnabled());
    }

    @Test
    public void loadsStoredResponsesMediaConfigAndMetadataAndDropsExpiredAds() throws Exception {
        put("sdk.version", "20181016");
        put("a1.response.json", response("a1", 3, Long.MAX_VALUE));
        // Expiry at 1 ms is long past, so this ad is dropped and its file deleted on load.
        put("a0.response.json", response("a0", 4, 1));
        put("media_config.json", "{\"formats\":[{\"name\":\"slot\",\"supportedFormats\":[1]}]}");
        // One metadata row followed by blank lines, which loading tolerates.
        put("ad_mutable_meta_data.csv", "1,2,3,1000\n\n\n");

        AdSdkContainer container = initialize();

        // Only ad 3 (a1) remains; ad 4 (a0) expired.
        assertEquals(Collections.singletonList(new AdInfo(1, 2, 3)), container.adRequestHandler.getAds());
        assertFalse(new File(dir, "a0.response.json").exists());
        assertTrue(new File(dir, "a1.response.json").exists());
        assertNotNull(container.mediaConfigRef.get());
        assertEquals(FiveAdFormat.W320_H180, container.mediaConfigRef.get().formats.get(0).supportedFormats.get(0));
        // The row's last field, 1000, is loaded as the expiry of ad (1, 2, 3).
        assertEquals(Long.valueOf(1000), container.metaDataStore.getExpiry(new AdInfo(1, 2, 3)));
    }
}
