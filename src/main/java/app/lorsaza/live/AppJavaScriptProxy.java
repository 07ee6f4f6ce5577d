/*
 * Exposes methods to page script in the main activity's WebView. Script calls arrive on a WebView
 * background thread, not the main thread, so anything that touches views, the player or the
 * activity lifecycle is wrapped in webView.post. Plain reads return directly instead. The methods
 * cover settings, closing and reloading with cookies saved first, opening the log-report screen,
 * starting, listing and deleting downloads, and player control. Downloads are described by .info
 * JSON files kept beside the media. Listing methods always return a JSON string with body, error,
 * error_code and error_message, so script sees one shape even when storage permission is missing.
 */
package app.lorsaza.live;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppJavaScriptProxy {
    public static String TAG = "AppJavaScriptProxy";
    private ActivityMain activity = null;

    public AppJavaScriptProxy(ActivityMain activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setSetting(final String name, final String value) {
        // The write is posted and this call returns before it happens, so an immediate getSetting
        // from script may still read the old value.
        activity.webView.post(new Runnable() {
            public void run() {
                PluginTools.setSetting(activity, name, value);
            }
        });
    }

    @JavascriptInterface
    public String getSetting(final String name, final String defaultValue) {
        String settingDefault = defaultValue;
        // An empty default for download_folder is replaced by the public Downloads path, so script
        // passing "" gets a real folder when nothing is stored.
        if ("download_folder".equals(name) && "".equals(defaultValue)) {
            settingDefault = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        return PluginTools.getSetting(ApplicationContext.getAppContext(), name, settingDefault);
    }

    @JavascriptInterface
    public void close() {
        activity.webView.post(new Runnable() {
            public void run() {
                // saveCookies runs before finish() inside the same posted task, so the save is
                // complete before teardown begins.
                activity.saveCookies();
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void sendLog() {
        Intent intent = new Intent(activity, ActivitySendLog.class);
        activity.startActivity(intent);
    }


    @JavascriptInterface
    public void log(String s) {
        Log.d("platform", s);
    }

    @JavascriptInterface
    public void reload() {
        activity.webView.post(new Runnable() {
            public void run() {
                activity.saveCookies();
                activity.webView.reload();
            }
        });
    }

    @JavascriptInterface
    public String getAllDownloadFolders() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The check passes if either write or read permission is granted. Otherwise a request
            // is started with request code 2 and an empty list is returned at once, because the
            // user's answer arrives later; script must call again afterwards.
            if (!(activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                Log.v(TAG, "We need to request for permission");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return emptyResponse().toString();
            }
        }
        // Scans two directory levels under /mnt: with level 2, /mnt/a and /mnt/a/b are listed but
        // /mnt/a/b/c is not.
        File mntFilesDir = new File("/mnt");
        final List<String> downloadFolders = getListFiles(mntFilesDir, 2);

        JSONObject ret = new JSONObject();
        try {
            JSONArray jsonItems = new JSONArray();
            for (String item : downloadFolders) {
                JSONObject jsonItem = new JSONObject();
                // Each folder path becomes an object of the form {"title": path}.
                jsonItem.put("title", item);
                jsonItems.put(jsonItem);
            }
            ret.put("body", jsonItems);
            ret.put("error", false);
            ret.put("error_code", "200");
            ret.put("error_message", "");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return ret.toString();
    }

    @JavascriptInterface
    public String getAllDownloads(String downloadFolder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!(activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                Log.v(TAG, "We need to request for permission");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return emptyResponse().toString();
            }
        }
        String folderPath = downloadFolder;
        // An empty argument falls back to the public Downloads folder and stores it as
        // download_path, the key that startDownload and deleteDownload read.
        if ("".equals(downloadFolder)) {
            folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            setSetting("download_path", folderPath);
        }
        File folder = new File(folderPath);
        File[] files = folder.listFiles();
        // listFiles returns null for a missing, unreadable or non-directory path; treating that as
        // empty gives a normal response with an empty body.
        if (files == null) {
            files = new File[]{};
        }
        JSONObject ret = new JSONObject();
        try {
            JSONArray jsonItems = new JSONArray();
            for (File file : files) {
                // Only files ending in .info, in any letter case, are read. Each holds the JSON
                // that startDownload wrote, so the list returns those objects as stored.
                if (file.getName().toLowerCase().endsWith(".info")) {
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        // readLine drops line endings, so a '\n' is added back; JSON parsing
                        // ignores that whitespace.
                        stringBuilder.append(line).append('\n');
                    }
                    bufferedReader.close();
                    String content = stringBuilder.toString();
                    try {
                        JSONObject jsonItem = new JSONObject(content);
                        jsonItems.put(jsonItem);
                    } catch (JSONException e) { // a damaged info file is left out of the list
                        Log.e(TAG, file.getPath(), e);
                    }
                }
            }
            ret.put("body", jsonItems);
            ret.put("error", false);
            ret.put("error_code", "200");
            ret.put("error_message", "");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return ret.toString();
    }

    @JavascriptInterface
    public void startDownload(final String json) {
        try {
            // media_url, subtitle_url, filename and subtitle_file_name must all be present before
            // anything is written. media_file_name is read only after the .info file is written
            // and the subtitle download posted, so if it is missing those two steps still stand.
            JSONObject vodJson = new JSONObject(json);
            final String mediaUrl = vodJson.getString("media_url");
            final String subtitleUrl = vodJson.getString("subtitle_url");
            final String fileName = vodJson.getString("filename");
            final String subtitleName = vodJson.getString("subtitle_file_name");
            final String basePath = PluginTools.getSetting(activity, "download_path", "");
            String folder = basePath;
            if ("".equals(basePath)) {
                folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                setSetting("download_path", folder);
            }
            // isInsideFolder rejects names such as "../x" whose resolved path leaves the folder.
            // That raises an IOException, which the catch below only logs, so no file is written
            // and no download starts.
            File file = new File(folder, fileName + ".info");
            if (!isInsideFolder(folder, file)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            // PrintWriter(File) creates or truncates the file, and the JSON string from script is
            // saved unchanged for getAllDownloads to parse back.
            PrintWriter pw = new PrintWriter(file);
            pw.println(json);
            pw.close();
            // Both downloads are posted to the main thread in order, subtitle first. Each gets the
            // trimmed filename plus its own target name.
            activity.webView.post(new Runnable() {
                public void run() {
                    activity.download(subtitleUrl, fileName.trim(), subtitleName);


                }
            });
            final String videoName = vodJson.getString("media_file_name");
            activity.webView.post(new Runnable() {
                public void run() {
                    activity.download(mediaUrl, fileName.trim(), videoName);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        // Runs after the download steps whatever their outcome; it only asks for permission and
        // does not redo or undo anything above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!(activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                Log.v(TAG, "We need to request for permission");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
    }

    @JavascriptInterface
    public void deleteDownload(String filename) {
        String folder = PluginTools.getSetting(activity, "download_path");
        try {
            // Three separate try blocks mean a failure on the .mp4 does not stop removal of the
            // .srt and .info files. Only this first step shows a toast, when the file is missing
            // or resolves outside the folder.
            File file = new File(folder, filename + ".mp4");
            if (isInsideFolder(folder, file) && file.exists()) {
                file.delete();
            } else {
                Toast.makeText(activity, "No se ha podido borrar el fichero", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(activity, "Se ha producido un error al borrar el fichero", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "", e);
        }

        try {
            File file = new File(folder, filename + ".srt");
            // The .srt and .info deletes need only the containment check; delete() on a missing
            // file just returns false.
            if (isInsideFolder(folder, file)) {
                file.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        try {
            File file = new File(folder, filename + ".info");
            if (isInsideFolder(folder, file)) {
                file.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The file's path must begin
     * with the folder path plus a separator, and that separator is appended when missing. For
     * example, /data/dl2/x does not pass for the folder /data/dl, because "/data/dl/" is not a
     * prefix of it.
     */
    private static boolean isInsideFolder(String folder, File file) throws IOException {
        String basePath = new File(folder == null ? "" : folder).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Has the same shape as a successful listing but with an empty body, so script need not
     * special-case the permission path.
     */
    private JSONObject emptyResponse() {
        JSONObject ret = new JSONObject();
        JSONArray jsonItems = new JSONArray();
        try {
            ret.put("body", jsonItems);
            ret.put("error", false);
            ret.put("error_code", "200");
            ret.put("error_message", "");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return ret;
    }

    /**
     * level is the number of levels still to descend: 0 returns an empty list, and 1 lists only
     * direct subdirectories. Plain files are ignored. Directories whose names start with "." are
     * not added themselves but are still descended into, so their visible subdirectories can
     * appear.
     */
    private List<String> getListFiles(File parentDir, int level) {
        List<String> inFiles = new ArrayList<String>();
        if (level == 0) {
            return inFiles;
        }
        String[] fileNames = parentDir.list();
        Log.d(TAG, "fileNames=" + fileNames);
        File[] files = parentDir.listFiles();
        Log.d(TAG, "files=" + files);
        // Null when the directory cannot be read; that branch yields nothing instead of failing.
        if (files == null) {
            return inFiles;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (!file.getName().startsWith(".")) {
                    inFiles.add(file.getAbsolutePath());
                }
                inFiles.addAll(getListFiles(file, level - 1));
            }
        }
        return inFiles;
    }

    @JavascriptInterface
    public void showLoader() {
        activity.webView.post(new Runnable() {
            public void run() {
                activity.loader.setVisibility(View.VISIBLE);
            }
        });
    }

    @JavascriptInterface
    public void hideLoader() {
        activity.webView.post(new Runnable() {
            public void run() {
                activity.loader.setVisibility(View.INVISIBLE);
            }
        });
    }

    @JavascriptInterface
    public void videoPlay(final String url) {
        activity.webView.post(new Runnable() {
            public void run() {
                activity.startPlaying(url);
            }
        });
    }

    @JavascriptInterface
    public void videoStop() {
        activity.webView.post(new Runnable() {
            public void run() {
                activity.stopPlaying();
            }
        });
    }

    @JavascriptInterface
    public void videoPause() {
        activity.webView.post(new Runnable() {
            public void run() {
                // Toggles play and pause: a playing player is paused, and a paused one resumes.
                if (activity.player.getPlayWhenReady()) {
                    activity.player.setPlayWhenReady(false);
                } else {
                    activity.player.setPlayWhenReady(true);
                }
            }
        });
    }

    @JavascriptInterface
    public boolean videoIsPaused() {
        return !activity.player.getPlayWhenReady();
    }

    @JavascriptInterface
    public long videoGetCurrentTime() {
        // Converts milliseconds to seconds with +400 before integer division. 1599 ms gives
        // 1999/1000 = 1, and 1600 ms gives 2000/1000 = 2, so a fraction of 0.6 s or more rounds
        // up.
        return (activity.player.getCurrentPosition() + 400) / 1000;
    }

    @JavascriptInterface
    public long videoGetDuration() {
        long duration = activity.player.getDuration();
        // A negative duration is reported as 0, and the result is truncated to whole seconds, so
        // 9999 ms gives 9.
        if (duration < 0) {
            duration = 0;
        }
        return duration / 1000;
    }

    @JavascriptInterface
    public void videoSkip(final long seconds) {
        activity.webView.post(new Runnable() {
            public void run() {
                // seconds may be negative to skip back. It is converted to milliseconds, so 10
                // adds 10000 ms, and the position is passed to seekTo without clamping.
                long position = activity.player.getCurrentPosition() + seconds * 1000;
                activity.player.seekTo(position);
            }
        });
    }


    @JavascriptInterface
    public void nextAudioTrack() {
        activity.webView.post(new Runnable() {
            public void run() {
                activity.nextAudioTrack();
            }
        });
    }

    @JavascriptInterface
    public void setCurrentAudioTrack(final int index) {
        activity.webView.post(new Runnable() {
            public void run() {
                activity.setCurrentAudioTrack(index);
            }
        });
    }

    @JavascriptInterface
    public String getCurrentAudioTrack() {
        // Returned directly without posting; the string's format is decided by the activity.
        return activity.getCurrentAudioTrack();
    }

    @JavascriptInterface
    public String getAllAudioTracks() {
        return activity.getAllAudioTracks();
    }


}
