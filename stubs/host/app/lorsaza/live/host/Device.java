// Stand-in for the parts of an Android TV device that Robolectric lacks:
// - its download service: Robolectric's DownloadManager only records the requests. Each request still pending
//   is fetched (through the JVM's proxy settings), written where it says, marked done with the real byte counts,
//   and ACTION_DOWNLOAD_COMPLETE is broadcast; a downloaded apk is read as the device's package manager would.
//   Its shadow DownloadService (to be named in @Config(shadows)) answers each download's media type.
// - its media codecs: Robolectric lists none, and ExoPlayer selects no track that no codec decodes.
// - one mounted external storage: Robolectric puts the public folders (Downloads) beside the storage's root.
// - the certificate that signed the installed app, taken from a given apk.
package app.lorsaza.live.host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
    private static final Map<Long, String> mediaTypes = new HashMap<Long, String>();

    private Device() {
    }

    @Implements(DownloadManager.class)
    public static class DownloadService extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return mediaTypes.get(id);
        }
    }

    /** Mounts the external storage and lists an AAC decoder, which Robolectric's MediaCodec then runs. */
    public static void start() {
        mediaTypes.clear();
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the file provider keeps the storage roots it first read, and each Robolectric test has its own storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("device.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build())
                .build());
    }

    /** The installed app is taken as signed with the certificates of the given apk. */
    public static void setSigner(Context context, File apk) throws IOException {
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = signatures(apk);
    }

    /** Runs every pending download; answers a line for each. */
    public static List<String> runDownloads(Context context) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager manager = Shadow.extract(dm);
        List<String> done = new ArrayList<String>();
        // Requests run only when a test calls runDownloads, one at a time in id order, unlike
        // Android's service, which downloads on its own in the background.
        for (long id = 0; id < manager.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(manager.getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL || request.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            File target = new File(request.getDestination().getPath());
            long bytes = 0;
            try {
                target.getParentFile().mkdirs();
                URLConnection connection = new URL(request.getUri().toString()).openConnection();
                bytes = fetch(connection, target);
                mediaTypes.put(id, connection.getContentType());
                if (target.getName().endsWith(".apk")) {
                    // Only the package name, version code and signatures are set, whereas
                    // Android's getPackageArchiveInfo reads these and much more from the apk's
                    // manifest.
                    Shadows.shadowOf(context.getPackageManager()).setPackageArchiveInfo(target.getAbsolutePath(), readApk(target));
                }
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException ex) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            request.setTotalSize(bytes);
            request.setBytesSoFar(bytes);
            done.add("download " + id + " " + request.getUri() + " " + (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL ? "done, " + bytes + " bytes" : "failed"));
            // downloads finish apart: the app handles each completion before the next one
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return done;
    }

    /** The package name and version code of an apk, as `aapt dump badging` reads them from its manifest. */
    public static String[] badging(File apk) throws IOException {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(aapt.getInputStream(), "UTF-8"));
        try {
            Matcher m = Pattern.compile("package: name='([^']*)' versionCode='([0-9]*)'").matcher(reader.readLine() + "");
            if (!m.lookingAt()) {
                throw new IOException("not an apk: " + apk);
            }
            return new String[]{m.group(1), m.group(2)};
        } finally {
            reader.close();
        }
    }

    private static PackageInfo readApk(File apk) throws IOException {
        PackageInfo info = new PackageInfo();
        String[] badging = badging(apk);
        info.packageName = badging[0];
        info.versionCode = Integer.parseInt(badging[1]);
        info.signatures = signatures(apk);
        return info;
    }

    /** The certificates of the apk's (v1) signature, checked as the jar is read. */
    private static Signature[] signatures(File apk) throws IOException {
        // Only the v1 jar signature is read, unlike Android, which also checks the APK Signature
        // Scheme v2 and v3 blocks; an apk signed only with those counts as unsigned here.
        JarFile jar = new JarFile(apk, true);
        try {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) {
                in.readAllBytes(); // reading the entry checks it against the signature
            }
            CodeSigner[] signers = manifest.getCodeSigners();
            if (signers == null) {
                throw new IOException("unsigned apk: " + apk);
            }
            List<Signature> signatures = new ArrayList<Signature>();
            for (CodeSigner signer : signers) {
                Certificate certificate = signer.getSignerCertPath().getCertificates().get(0);
                try {
                    signatures.add(new Signature(certificate.getEncoded()));
                } catch (java.security.cert.CertificateEncodingException ex) {
                    throw new IOException(ex);
                }
            }
            return signatures.toArray(new Signature[0]);
        } finally {
            jar.close();
        }
    }

    private static long fetch(URLConnection connection, File target) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
