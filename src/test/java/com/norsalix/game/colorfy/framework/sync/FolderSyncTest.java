/*
 * Tests FolderSync against a ContentServer serving a temporary www folder. setUp writes a local
 * index.json with an md5 per file, two local Config files, and newer remote copies. Each test
 * writes its own remote index. A file is fetched only where the remote md5 differs from the local
 * one, and fetched files are copied into place on the next sync. sync waits until the listener
 * reports a result. The last test instead points the Application's startup at the server through a
 * system property and restarts it twice.
 */
package com.norsalix.game.colorfy.framework.sync;

import android.app.Application;
import android.os.Looper;

import com.ihs.app.framework.AppContextHolder;
import com.norsalix.game.colorfy.activities.MainActivityTest;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.localization.LocalizedContent;
import com.norsalix.game.colorfy.picture.data.impl.PathUtils;

import example.content.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FolderSyncTest {
    /**
     * Holds the served www folder; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ContentServer server;
    private File remote;
    private String local;
    /**
     * Null until the listener is called; sync polls on that null.
     */
    private Boolean result;
    /**
     * The relative paths the listener reports as fetched; stays null when the sync fails.
     */
    private List<String> doneFiles;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        remote = folder.newFolder("www");
        server = new ContentServer(remote);
        local = PathUtils.getResourceDir();
        // Local md5 values 1 and 2; a remote index entry with a different value marks that file as
        // changed.
        write(local + "index.json", "{\"Config\":{\"a.csv\":{\"md5\":\"1\"},\"b.csv\":{\"md5\":\"2\"}}}");
        write(local + "Config/a.csv", "old a");
        write(local + "Config/b.csv", "old b");
        write(remote + "/resource/Config/a.csv", "new a");
        // Both remote files differ from the local ones, but only md5 changes decide what is
        // fetched, so b stays old while its md5 is unchanged.
        write(remote + "/resource/Config/b.csv", "other b");
    }

    @After
    public void tearDown() {
        // The property would steer any later application start to this server, so it is cleared;
        // the server is stopped so its port is freed.
        System.clearProperty("colorfy.content.server");
        server.stop();
    }

    @Test
    public void syncFetchesTheChangedFileAndAppliesItOnTheNextSync() throws Exception {
        // Remote md5 for a.csv is 3 against local 1, so it is fetched; b.csv is 2 on both sides,
        // so it is skipped.
        write(remote + "/resource/index.json", "{\"Config\":{\"a.csv\":{\"md5\":\"3\"},\"b.csv\":{\"md5\":\"2\"}}}");
        sync();
        assertTrue(result);
        assertEquals(Collections.singletonList("Config/a.csv"), doneFiles);
        // The first sync only downloads: the live a.csv is unchanged until the next sync.
        assertEquals("old a", read(local + "Config/a.csv"));

        // The files fetched last time are copied in at the next sync, which is not due again yet.
        assertEquals(Collections.singletonList("Config/a.csv"), new FolderSync().sync(server.getAddress() + "/resource/", local, null));
        // The second call, without a listener, returns the files it applied; a.csv now holds the
        // fetched text.
        assertEquals("new a", read(local + "Config/a.csv"));
        assertEquals("old b", read(local + "Config/b.csv"));
        // The applied sync also stores the remote index, so a.csv's md5 3 is recorded locally.
        assertTrue(read(local + "index.json").contains("\"3\""));
    }

    @Test
    public void aFileMissingOnTheServerFailsTheSync() throws Exception {
        // c.csv is listed remotely with md5 9 but no such file is served, so the sync fails as a
        // whole.
        write(remote + "/resource/index.json", "{\"Config\":{\"a.csv\":{\"md5\":\"3\"},\"c.csv\":{\"md5\":\"9\"}}}");
        sync();
        assertFalse(result);
        assertNull(doneFiles);
        assertEquals("old a", read(local + "Config/a.csv"));
        // The failed sync neither replaces a.csv nor creates c.csv.
        assertFalse(new File(local + "Config/c.csv").exists());
    }

    @Test
    @Config(application = MainActivityTest.FreshStart.class)
    public void aStartPointedAtTheContentServerFetchesAChangedFileAndTheNextStartShowsIt() throws Exception {
        write(remote + "/resource/index.json", "{\"ContentLocalized\":{\"ContentLocalized.csv\":{\"md5\":\"9\"}}}");
        write(remote + "/resource/ContentLocalized/ContentLocalized.csv", "key,note,zh,en\n200001,tab,START,START\n");
        // Read during application start; tearDown clears it.
        System.setProperty("colorfy.content.server", server.getAddress() + "/resource/");
        // The game has started once without the setting; it starts again with it, then once more.
        Application app = RuntimeEnvironment.getApplication();
        // The runner already started the application once; this second onCreate runs with the
        // property set.
        app.onCreate();
        // Polls up to 1000 times at 10 ms, running main-looper tasks each time, until the sync
        // marks itself finished in preferences.
        for (int i = 0; i < 1000 && !PrefsUtils.getBoolean("last_folder_sync_finished", false); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // The third start copies in the file fetched during the second, and localized content then
        // reloads in the background, hence the poll below.
        app.onCreate();
        for (int i = 0; i < 500 && !LocalizedContent.getInstance().getString("200001", "").equals("START"); i++) {
            Thread.sleep(10);
        }
        assertEquals("START", LocalizedContent.getInstance().getString("200001", ""));
    }

    private void sync() throws InterruptedException {
        // The listener only records the outcome; the loop after the call does the waiting.
        new FolderSync().sync(server.getAddress() + "/resource/", local, new FolderSync.SyncListener() {
            @Override
            public void onResult(boolean ok, List<String> done) {
                result = ok;
                doneFiles = done;
            }
        });
        // Up to 1000 rounds (about 10 s) of running queued main-looper tasks and sleeping, so a
        // result posted to the main thread can arrive.
        for (int i = 0; i < 1000 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void write(String path, String text) throws Exception {
        File file = new File(path);
        // Creates missing parent folders such as Config or resource/Config first.
        file.getParentFile().mkdirs();
        // Replaces any existing content, so a test can rewrite a file that setUp created.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
