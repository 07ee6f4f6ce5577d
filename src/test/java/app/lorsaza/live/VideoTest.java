/*
 * Plays a two-second clip with English and Spanish audio, copied from the test resources, through
 * the bridge's video methods and ExoPlayer. The player works on its own playback thread, so each
 * command is followed by idle(), and any state the player settles later is awaited with waitFor.
 * Stopping or replacing a video must end that thread. Leaving the app releases the player but
 * keeps its position and paused state for the return.
 */
package app.lorsaza.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.Player;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoTest extends AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private String media;

    @Before
    public void start() throws Exception {
        startApp();
        File file = new File(temp.getRoot(), "two-languages.mp4");
        Files.write(file.toPath(), resource("two-languages.mp4"));
        media = Uri.fromFile(file).toString();
    }

    private void progressEventsRun() {
        // Evaluating an empty command first means the ontimeupdate seen afterwards must come from
        // the progress events of the next 500 ms.
        activity.runJavascriptCommand("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("controller.player_event('ontimeupdate')", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    private void waitUntilReady() throws Exception {
        // Ready alone is not enough; the audio track list fills in separately.
        waitFor(() -> activity.player.getPlaybackState() == Player.STATE_READY && activity.audioTracks.size() == 2);
    }

    private void startPaused() throws Exception {
        bridge.videoPlay(media);
        bridge.videoPause();
        idle();
        waitUntilReady();
    }

    @Test
    public void videoPlaysPausesSkipsAndStops() throws Exception {
        startPaused();
        assertTrue(bridge.videoIsPaused());
        assertEquals(2, bridge.videoGetDuration());
        assertEquals(0, bridge.videoGetCurrentTime());
        bridge.videoSkip(1);
        idle();
        assertEquals(1, bridge.videoGetCurrentTime());
        // videoPause toggles: called while paused, it resumes playback.
        bridge.videoPause();
        idle();
        assertFalse(bridge.videoIsPaused());
        progressEventsRun();

        // Taken before stopping, since stopping sets the player field to null.
        Thread playback = activity.player.getPlaybackLooper().getThread();
        bridge.videoStop();
        idle();
        assertNull(activity.player);
        waitFor(() -> !playback.isAlive());
    }

    @Test
    public void aNewVideoReleasesThePlayerBefore() throws Exception {
        startPaused();
        Thread playback = activity.player.getPlaybackLooper().getThread();
        bridge.videoPlay(media);
        idle();
        waitFor(() -> !playback.isAlive());
    }

    @Test
    public void audioTracksAreListedAndSwitched() throws Exception {
        startPaused();
        assertEquals("[\"en\",\"es\"]", bridge.getAllAudioTracks());
        assertEquals("en", bridge.getCurrentAudioTrack());
        // Tracks are indexed in listed order, so 1 is es, and nextAudioTrack wraps from the last
        // track back to the first.
        bridge.setCurrentAudioTrack(1);
        idle();
        waitFor(() -> "es".equals(bridge.getCurrentAudioTrack()));
        bridge.nextAudioTrack();
        idle();
        waitFor(() -> "en".equals(bridge.getCurrentAudioTrack()));
        bridge.nextAudioTrack();
        idle();
        waitFor(() -> "es".equals(bridge.getCurrentAudioTrack()));
    }

    @Test
    public void playbackComesBackAfterLeavingTheApp() throws Exception {
        startPaused();
        bridge.videoSkip(1);
        idle();
        controller.pause().stop();
        assertNull(activity.player);
        controller.start().resume();
        waitUntilReady();
        assertEquals(1, bridge.videoGetCurrentTime());
        assertTrue(bridge.videoIsPaused());
        progressEventsRun();

        bridge.videoPause();
        idle();
        // Left while playing, the video is playing again after coming back.
        controller.pause().stop().start().resume();
        assertFalse(bridge.videoIsPaused());
    }
}
