/*
 * Drives the report screen that the page opens with sendLog. ActivitySendLog collects the device
 * log in the background and shows it. On send it posts the log to the report URL as a multipart
 * part named log with the file name logcat.txt, then answers with a dialog. A JSON answer with a
 * report id gives a dialog naming that id, and its button closes the screen; an error status gives
 * a try-again dialog and the screen stays.
 */
package app.lorsaza.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SendLogTest extends AppTest {
    private static final String REPORT_URL = "http://reports.example/v3/master/customers/send_report.php";

    /** Opens the report screen from the page, the report server giving that answer. */
    private ActivitySendLog reportScreen(MockResponse answer) {
        answers.put(REPORT_URL, answer);
        startApp();
        bridge.sendLog();
        // Robolectric records the started intent without launching it, so the screen is built from
        // that intent by hand.
        return Robolectric.buildActivity(ActivitySendLog.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theLogIsShownSentAndItsReportIdShown() throws Exception {
        ActivitySendLog screen = reportScreen(new MockResponse().setBody("{\"body\":{\"report_id\":\"R7\"}}"));
        TextView text = screen.findViewById(R.id.text);
        // The text stays empty until collection ends, so the test polls for it.
        waitFor(() -> text.getText().length() > 0);
        assertTrue(text.getText().toString().contains("model=" + android.os.Build.MODEL));

        screen.findViewById(R.id.send).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The first request on the server is the app's update check at start; the second is the
        // report.
        server.takeRequest();
        RecordedRequest report = server.takeRequest();
        assertEquals(REPORT_URL, report.getRequestLine().split(" ")[1]);
        String body = report.getBody().readUtf8();
        assertTrue(body.contains("name=\"log\"; filename=\"logcat.txt\""));
        assertTrue(body.contains(text.getText()));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your report ID is R7", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sendWaitsForTheLogGoesOnceAndTellsOfAFailure() throws Exception {
        ActivitySendLog screen = reportScreen(new MockResponse().setResponseCode(500).setBody("<html>"));
        View send = screen.findViewById(R.id.send);
        send.performClick();
        TextView text = screen.findViewById(R.id.text);
        waitFor(() -> text.getText().length() > 0);
        // The click made before the log appeared sent nothing, and these two clicks sent only one
        // report between them, as the count of 2 below shows.
        send.performClick();
        send.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(2, server.getRequestCount()); // the update check and one report

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The report could not be sent. Please try again.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(screen.isFinishing());
    }
}
