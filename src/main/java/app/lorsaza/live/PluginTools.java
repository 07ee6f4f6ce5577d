/*
 * Static helpers the app shares: string settings in the default SharedPreferences, a blocking HTTP
 * GET read as UTF-8 text, file copying, byte-count formatting, file names taken from URLs, and
 * device details and logcat output for reports. All stream work goes through readAll and pipe,
 * which copy in 8 KiB chunks. readAll always closes its input, while pipe closes neither stream,
 * so its callers own both. Nothing here switches threads, so read and collectLogCat block their
 * caller.
 */
package app.lorsaza.live;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class PluginTools {
    public static String TAG = "PluginTools";

    public static String getSetting(Context context, String name, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(name, defaultValue);
    }

    public static String getSetting(Context context, String name) {
        return getSetting(context, name, null);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so a getSetting
     * straight after already sees the value.
     */
    public static void setSetting(Context context, String name, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(name, value).apply();
    }

    /**
     * An HTTP status of 400 or above makes getInputStream throw an IOException, so only a
     * successful body is returned; disconnect runs either way.
     */
    public static String read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                pipe(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of unit that fits. For 1536 bytes with si false,
        // log(1536)/log(1024) is about 1.06, so exp is 1, the prefix is Ki and the result is 1.5
        // KiB; with si true it is 1.5 kB. Negative counts are below unit and come back as plain
        // bytes.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static String getFilenameFromURL(String url) {
        String path = url.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static void logDeviceProperties(Context context) {
        Log.i(TAG, "package=" + context.getPackageName() + " version=" + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        Log.i(TAG, "manufacturer=" + Build.MANUFACTURER + " brand=" + Build.BRAND + " model=" + Build.MODEL + " device=" + Build.DEVICE);
        Log.i(TAG, "android=" + Build.VERSION.RELEASE + " sdk=" + Build.VERSION.SDK_INT + " fingerprint=" + Build.FINGERPRINT);
    }

    public static String collectLogCat() {
        try {
            // logcat -d dumps the buffer and exits instead of following it. Any failure, including
            // an interrupted wait, is logged and gives an empty string.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            String log = new String(readAll(process.getInputStream()), "UTF-8");
            process.waitFor();
            return log;
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pipe(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
