/*
 * Checks the self-update flow. On start the app asks update.php for the latest version code and
 * apk URL and offers a dialog when that version is newer. On yes it asks for storage with request
 * code 1, and once that is granted it downloads the apk through the DownloadManager. When the
 * download completes, an apk signed with the installed app's certificate goes to the installer
 * through the file provider, and any other apk is deleted with a toast; the activity finishes in
 * both cases.
 */
package app.lorsaza.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import app.lorsaza.live.host.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The update apks in the test resources are tm.info.drixmobile 40, signed with two different keys (a and b). */
public class UpdateTest extends AppTest {
    private static final String APK_URL = "http://tvhost.example/files/mobile/drixmobile/update.apk";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Publishes the update, starts the app signed with key a and says yes; answers the permission request. */
    private ShadowActivity.PermissionsRequest sayYes(String publishedApk) throws Exception {
        // The installed app's certificate is read from a key-a apk copied into a file, since
        // Device reads signatures from a file.
        File installed = temp.newFile("installed.apk");
        Files.write(installed.toPath(), resource("update-signed-a.apk"));
        Device.setSigner(RuntimeEnvironment.getApplication(), installed);
        // The first line is the version code and the second is the apk URL; 40 counts as newer
        // here, while 39 in nothingNewerAsksNothing does not.
        answers.put("http://tvhost.example/files/update.php", new MockResponse().setBody("40\n" + APK_URL));
        answers.put(APK_URL, new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(new okio.Buffer().write(resource(publishedApk))));
        // Set before startApp, because the check made at start sends it as the s parameter.
        PluginTools.setSetting(RuntimeEnvironment.getApplication(), "site_name", "drixmobile");
        startApp();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The request's full URL as sent through the proxy, query included, unlike the keys of
        // answers.
        assertEquals("http://tvhost.example/files/update.php?p=mobile&s=drixmobile&u=", server.takeRequest().getRequestLine().split(" ")[1]);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_body), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Offering the update already stores its URL and turns ask_for_update off, before the user
        // has answered.
        assertEquals(APK_URL, PluginTools.getSetting(activity, "update_url"));
        assertEquals("false", PluginTools.getSetting(activity, "ask_for_update"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        return request;
    }

    /** Grants the storage that the update asked for and runs the device's downloads; answers a line for each. */
    private List<String> downloadOnceGranted(ShadowActivity.PermissionsRequest request) throws Exception {
        // Reporting the result grants nothing in Robolectric, so the permission is granted on the
        // shadow application too.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Clears the activities started so far, so the next started one can only be the installer.
        shadowOf(activity).clearNextStartedActivities();
        List<String> downloads = Device.runDownloads(activity);
        assertTrue(activity.isFinishing());
        return downloads;
    }

    @Test
    public void anUpdateSignedLikeTheAppIsInstalled() throws Exception {
        downloadOnceGranted(sayYes("update-signed-a.apk"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The apk goes to the installer as a content URI from the app's file provider, not as a
        // file path.
        assertEquals("content://tm.info.drixmobile.fileprovider/downloads/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void anUpdateSignedOtherwiseIsRefused() throws Exception {
        downloadOnceGranted(sayYes("update-signed-b.apk"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        // The refused apk is also removed from Downloads.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "update.apk").exists());
    }

    @Test
    public void withoutStoragePermissionNothingDownloads() throws Exception {
        ShadowActivity.PermissionsRequest request = sayYes("update-signed-a.apk");
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_reminder), ShadowToast.getTextOfLatestToast());
        // After a denial nothing is queued, so there is nothing to run.
        assertTrue(Device.runDownloads(activity).isEmpty());
    }

    @Test
    public void nothingNewerAsksNothing() throws Exception {
        answers.put("http://tvhost.example/files/update.php", new MockResponse().setBody("39\n" + APK_URL));
        startApp();
        // With no dialog to wait for, the test waits for the app to log No update.
        waitFor(() -> ShadowLog.getLogsForTag(ActivityMain.TAG).stream().anyMatch(log -> log.msg.equals("No update")));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDownloadEndingBeforeTheUpdateLeavesItRunning() throws Exception {
        ShadowActivity.PermissionsRequest request = sayYes("update-signed-a.apk");
        bridge.startDownload(vod("film"));
        idle();
        // The film's two files were queued before the apk, so they complete first; the update must
        // still be installed after them.
        assertEquals(3, downloadOnceGranted(request).size());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
