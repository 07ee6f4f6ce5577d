/*
 * Exercises the bridge's download methods against Robolectric's DownloadManager, which only
 * records requests; Device.runDownloads fetches them from the mock server and broadcasts each
 * completion. As the tests show, a download is kept as a .info file holding the page's JSON beside
 * its .mp4 and .srt files. These sit in the folder named by the download_path setting, which
 * defaults to the public Downloads folder. Storage access is granted on the shadow application by
 * grantStorage, because answering the app's permission request only produces a toast.
 */
package app.lorsaza.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import app.lorsaza.live.host.Device;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class DownloadsTest extends AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Evaluated when the test object is built, once per test; it is the app's default download
     * folder.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    @Before
    public void start() {
        startApp();
    }

    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent folders first, since Files.write makes none.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void foldersAreListedOnceStorageIsAllowed() throws Exception {
        assertEquals(0, new JSONObject(bridge.getAllDownloadFolders()).getJSONArray("body").length());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Listing folders without storage access gives an empty body and asks for the permission
        // with request code 2.
        assertEquals(2, request.requestCode);
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());

        grantStorage();
        // A fresh folder under /mnt, its name made unique by nanoTime. The app lists it and its
        // direct subfolders, but not deeper ones or folders whose names start with a dot.
        File disk = new File("/mnt/lorsaza-test-" + System.nanoTime());
        try {
            assertTrue(new File(disk, "movies/deeper").mkdirs());
            assertTrue(new File(disk, ".hidden").mkdirs());
            JSONObject answer = new JSONObject(bridge.getAllDownloadFolders());
            assertEquals("200", answer.getString("error_code"));
            List<String> titles = new ArrayList<String>();
            for (int i = 0; i < answer.getJSONArray("body").length(); i++) {
                titles.add(answer.getJSONArray("body").getJSONObject(i).getString("title"));
            }
            assertTrue(titles.contains(disk.getPath()));
            assertTrue(titles.contains(disk.getPath() + "/movies"));
            assertFalse(titles.contains(disk.getPath() + "/movies/deeper"));
            assertFalse(titles.contains(disk.getPath() + "/.hidden"));
        } finally {
            // Deleted innermost first, because File.delete removes only empty folders.
            new File(disk, "movies/deeper").delete();
            new File(disk, "movies").delete();
            new File(disk, ".hidden").delete();
            disk.delete();
        }
    }

    @Test
    public void downloadStartsOnAFreshInstall() throws Exception {
        grantStorage();
        answers.put("http://tvhost.example/media/film.mp4", new MockResponse().setBody("video bytes"));
        answers.put("http://tvhost.example/media/film.srt", new MockResponse().setBody("subtitles"));
        bridge.startDownload(vod("film"));
        idle();
        // The .info file, holding the JSON and a newline, is written when the download is started,
        // before anything is fetched. The default folder is also stored as download_path.
        assertEquals(vod("film") + "\n", Files.readString(new File(downloads, "film.info").toPath()));
        assertEquals(downloads.getAbsolutePath(), bridge.getSetting("download_path", ""));
        assertEquals(2, downloadManager().getRequestCount());
        // The subtitles are queued before the video, so request 0 is the .srt and request 1 is the
        // .mp4.
        assertEquals("http://tvhost.example/media/film.srt", shadowOf(downloadManager().getRequest(0)).getUri().toString());
        assertEquals("http://tvhost.example/media/film.mp4", shadowOf(downloadManager().getRequest(1)).getUri().toString());

        Device.runDownloads(activity);
        assertEquals("video bytes", Files.readString(new File(downloads, "film.mp4").toPath()));
        assertEquals("subtitles", Files.readString(new File(downloads, "film.srt").toPath()));
    }

    @Test
    public void finishedDownloadsMoveIntoTheChosenFolder() throws Exception {
        grantStorage();
        answers.put("http://tvhost.example/media/film.mp4", new MockResponse().setBody("video bytes"));
        answers.put("http://tvhost.example/media/film.srt", new MockResponse().setBody("subtitles"));
        File folder = temp.newFolder("chosen");
        // idle lets the setting be stored before the download starts and reads it.
        bridge.setSetting("download_path", folder.getPath());
        idle();
        bridge.startDownload(vod("film"));
        idle();
        Device.runDownloads(activity);
        assertEquals("subtitles", Files.readString(new File(folder, "film.srt").toPath()));
        assertEquals("video bytes", Files.readString(new File(folder, "film.mp4").toPath()));
        // With a chosen folder, files still arrive in Downloads first. The app moves each one on
        // completion, leaves none behind, and shows a toast when the video is done.
        assertFalse(new File(downloads, "film.mp4").exists());
        assertEquals("Download completed film.mp4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadRemovedBeforeItsProgressIsReadIsLeft() throws Exception {
        bridge.startDownload(vod("film"));
        idle();
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(0, 1);
        // Two seconds of looper time let the app's delayed progress checks run on downloads that
        // no longer exist; the count staying at 0 shows that nothing was queued again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, downloadManager().getRequestCount());
    }

    @Test
    public void aFilenameThatLeavesTheFolderIsRefused() throws Exception {
        grantStorage();
        File folder = temp.newFolder("chosen");
        bridge.setSetting("download_path", folder.getPath());
        idle();
        // ../escaped would place escaped.info in the temporary root, one level above chosen; the
        // app must write nothing there and queue no download.
        bridge.startDownload(vod("../escaped"));
        idle();
        assertFalse(new File(temp.getRoot(), "escaped.info").exists());
        assertEquals(0, downloadManager().getRequestCount());
    }

    @Test
    public void downloadsAreListedFromTheirInfoFiles() throws Exception {
        grantStorage();
        File folder = temp.newFolder("chosen");
        write(new File(folder, "one.info"), vod("one"));
        write(new File(folder, "one.mp4"), "video");
        // Listing reads each .info file of the folder and answers with its JSON in body.
        JSONArray body = new JSONObject(bridge.getAllDownloads(folder.getPath())).getJSONArray("body");
        assertEquals(1, body.length());
        assertEquals("one", body.getJSONObject(0).getString("filename"));

        write(new File(downloads, "two.info"), vod("two"));
        // An empty folder argument lists the default Downloads folder and stores it as
        // download_path; idle lets that setting land before it is read.
        body = new JSONObject(bridge.getAllDownloads("")).getJSONArray("body");
        assertEquals("two", body.getJSONObject(0).getString("filename"));
        idle();
        assertEquals(downloads.getAbsolutePath(), bridge.getSetting("download_path", ""));
    }

    @Test
    public void aDownloadIsDeleted() throws Exception {
        File folder = temp.newFolder("chosen");
        bridge.setSetting("download_path", folder.getPath());
        idle();
        for (String ending : new String[]{".mp4", ".srt", ".info"}) {
            write(new File(folder, "film" + ending), "x");
        }
        // Deleting removes the .mp4, .srt and .info files of that name without a toast; a second
        // call finds nothing and shows a failure toast instead.
        bridge.deleteDownload("film");
        assertEquals(0, folder.list().length);
        assertEquals(null, ShadowToast.getLatestToast());
        bridge.deleteDownload("film");
        assertEquals("No se ha podido borrar el fichero", ShadowToast.getTextOfLatestToast());
    }
}
