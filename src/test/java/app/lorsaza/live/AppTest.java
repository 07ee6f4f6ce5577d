/*
 * Base for every Robolectric test here. Each test gets its own MockWebServer, set as the JVM's
 * HTTP proxy so that all plain-HTTP requests of the app reach it, and the server answers only what
 * the test put in answers. JUnit runs this class's @Before before a subclass's, so the server and
 * Device are ready when the subclass's start calls startApp.
 */
package app.lorsaza.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.lorsaza.live.host.Device;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Starts ActivityMain as Android does on the stand-in device, with the app's hosts served by a MockWebServer behind the JVM's proxy settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DownloadService.class)
public abstract class AppTest {
    /** Answers by the request's url, without its query. */
    protected final Map<String, MockResponse> answers = new HashMap<String, MockResponse>();
    protected final MockWebServer server = new MockWebServer();
    protected ActivityController<ActivityMain> controller;
    protected ActivityMain activity;
    protected AppJavaScriptProxy bridge;

    @Before
    public void startServer() throws IOException {
        Device.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse answer = answers.get(request.getRequestLine().split(" ")[1].split("\\?")[0]);
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws IOException {
        // Cleared after every test, so a later test in the same JVM does not send its requests to
        // a server that has been shut down.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    protected void startApp() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        // The cast fails if the object registered under androidAppProxy is of another type.
        bridge = (AppJavaScriptProxy) shadowOf(activity.webView).getJavascriptInterface("androidAppProxy");
    }

    /** What the page hands startDownload for a film and its subtitles on tvhost.example/media. */
    protected static String vod(String filename) throws Exception {
        return new JSONObject()
                .put("media_url", "http://tvhost.example/media/" + filename + ".mp4")
                .put("subtitle_url", "http://tvhost.example/media/" + filename + ".srt")
                .put("filename", filename)
                .put("media_file_name", filename + ".mp4")
                .put("subtitle_file_name", filename + ".srt").toString();
    }

    protected byte[] resource(String name) throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/" + name)) {
            // A missing resource makes getResourceAsStream give null, and readAllBytes then
            // throws.
            return in.readAllBytes();
        }
    }

    protected static void idle() {
        // Runs only what is due now; posts delayed to a later time stay queued, and waitFor
        // advances the clock for those.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's loopers and background threads run until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round sleeps so background threads can progress, and moves the main looper's clock
        // 10 ms so delayed posts come due. After 1000 rounds, about 10 seconds of real time, the
        // test fails.
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
