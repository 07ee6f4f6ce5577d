// Stand-in for the device's download service: Robolectric's DownloadManager only records the requests.
// It fetches each request that is still pending (through the JVM's proxy settings), writes it where the
// request says, marks it done with the real byte counts and broadcasts ACTION_DOWNLOAD_COMPLETE.
package app.lorsaza.live.host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

public final class DownloadService {

    private DownloadService() {
    }

    /** Runs every pending download; answers a line for each: id, url, status and bytes. */
    public static List<String> runPending(Context context) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager manager = Shadow.extract(dm);
        List<String> done = new ArrayList<String>();
        for (long id = 0; id < manager.getRequestCount(); id++) {
            DownloadManager.Request request = manager.getRequest(id);
            ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
            if (shadow.getStatus() == DownloadManager.STATUS_SUCCESSFUL || shadow.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            File target = new File(shadow.getDestination().getPath());
            long bytes = 0;
            try {
                target.getParentFile().mkdirs();
                bytes = fetch(shadow.getUri().toString(), target);
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException ex) {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
            shadow.setTotalSize(bytes);
            shadow.setBytesSoFar(bytes);
            done.add("download " + id + " " + shadow.getUri() + " " + (shadow.getStatus() == DownloadManager.STATUS_SUCCESSFUL ? "done, " + bytes + " bytes" : "failed"));
            // downloads finish apart: the app handles each completion before the next one
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return done;
    }

    private static long fetch(String url, File target) throws IOException {
        long bytes = 0;
        InputStream in = new URL(url).openStream();
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return bytes;
    }
}
