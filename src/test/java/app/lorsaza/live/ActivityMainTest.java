/*
 * Checks the main screen as the web page sees it: startApp leaves the WebView with the host page
 * loaded and the bridge object registered, and each test drives the activity through that bridge
 * or through key events. Bridge calls that change the screen or the settings are followed by
 * idle() before any assertion, because their effects appear only once the main looper has run.
 */
package app.lorsaza.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class ActivityMainTest extends AppTest {

    @Before
    public void start() {
        startApp();
    }

    @Test
    public void startLoadsThePageWithTheBridge() {
        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals("http://tvhost.example/v3/devices/androidtv/drixmobile/", webView.getLastLoadedUrl());
        assertNotNull(bridge);
        assertEquals("Androidmobile3.1", activity.webView.getSettings().getUserAgentString());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(View.INVISIBLE, activity.loader.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void remoteKeysGoToThePage() {
        // The back key reaches the page as KEY_RETURN and the D-pad keys under their own names,
        // each by evaluating a controller.key_down call.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("controller.key_down(KEY_RETURN)", shadowOf(activity.webView).getLastEvaluatedJavascript());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("controller.key_down(KEY_LEFT)", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void settingsAreKeptForTheNextStart() {
        // Before anything is set, download_folder defaults to the public Downloads folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                bridge.getSetting("download_folder", ""));
        bridge.setSetting("user", "ana");
        // The setting must be stored before the activity is finished; startApp then builds a new
        // activity and bridge, which read it back.
        idle();
        activity.finish();
        startApp();
        assertEquals("ana", bridge.getSetting("user", ""));
    }

    @Test
    public void pageReloadsLogsAndCloses() {
        bridge.reload();
        bridge.log("hello from the page");
        idle();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        // Messages the page logs go out under the platform tag.
        assertEquals("hello from the page", ShadowLog.getLogsForTag("platform").get(0).msg);
        bridge.close();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loaderShowsAndHides() {
        bridge.showLoader();
        idle();
        assertEquals(View.VISIBLE, activity.loader.getVisibility());
        bridge.hideLoader();
        idle();
        assertEquals(View.INVISIBLE, activity.loader.getVisibility());
    }
}
