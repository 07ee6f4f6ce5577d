// The launcher: the device's, the user's and the page's part, and no more. It starts the stand-in servers
// (HostServer) on a folder, then ActivityMain under Robolectric as Android would, and reads lines from
// standard input: a bridge call as the page makes it (`<method> <args…>`), `key <KEYCODE name>`,
// `dialog <button text>`, `permission grant|deny`, `click <view id>`, `signer <apk>`, `wait <seconds>`,
// and `start` once the app is closed. After each line it lets the app's loopers run for a second, runs the
// device's downloads, and prints what came back.
package app.lorsaza.live.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import app.lorsaza.live.ActivityMain;
import app.lorsaza.live.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DownloadService.class)
public class Launcher {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
    private final Map<String, String> texts = new HashMap<String, String>();
    private Application app;
    private Object lastCallback;
    private String lastJavascript;
    private int repeats;
    private int toasts;
    private Dialog dialog;

    public static void main(String[] args) throws Exception {
        HostServer.start(new File(args.length > 0 ? args[0] : "host").getAbsoluteFile());
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = "start";
        do {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            try {
                String answer = handle(words[0], words.length > 1 ? words[1] : "");
                if (answer != null) {
                    System.out.println("= " + answer);
                }
            } catch (Exception ex) {
                System.out.println("! " + (ex.getCause() != null ? ex.getCause() : ex));
            }
            run(1000);
        } while ((line = in.readLine()) != null);
    }

    private String handle(String command, String rest) throws Exception {
        if (screens.isEmpty()) {
            if (!"start".equals(command)) {
                throw new IllegalStateException("the app is closed: `start` launches it");
            }
            screens.push(Robolectric.buildActivity(ActivityMain.class).setup());
            return null;
        }
        Activity front = screens.peek().get();
        if ("key".equals(command)) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + rest);
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if ("click".equals(command)) {
            front.findViewById(R.id.class.getField(rest).getInt(null)).performClick();
        } else if ("dialog".equals(command)) {
            for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
                if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(rest) && view.isClickable()) {
                    view.performClick();
                }
            }
        } else if ("permission".equals(command)) {
            ShadowActivity.PermissionsRequest request = shadowOf(front).getLastRequestedPermission();
            boolean grant = "grant".equals(rest);
            if (grant) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // No system permission dialog is shown; the answer comes from the `permission` input
            // line. A grant is first recorded on the shadow application, so later permission
            // checks see it before the activity's callback runs.
            front.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if ("signer".equals(command)) {
            Device.setSigner(app, new File(rest));
        } else if ("wait".equals(command)) {
            run(Math.round(Double.parseDouble(rest) * 1000));
        } else {
            return call(command, rest);
        }
        return null;
    }

    /** Calls the bridge as the page does; `""` stands for an empty argument. */
    private String call(String name, String rest) throws Exception {
        // Android runs @JavascriptInterface methods on a WebView background thread. Here the call
        // is made on the launcher's own thread instead, on the bridge of the bottom ActivityMain
        // in the stack.
        Object bridge = shadowOf(((ActivityMain) screens.peekLast().get()).webView).getJavascriptInterface("androidAppProxy");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                Class<?>[] types = method.getParameterTypes();
                String[] words = rest.split("\\s+", Math.max(types.length, 1));
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String word = i < words.length && !"\"\"".equals(words[i]) ? words[i] : "";
                    args[i] = types[i] == int.class ? (Object) Integer.valueOf(word) : types[i] == long.class ? (Object) Long.valueOf(word) : word;
                }
                method.setAccessible(true);
                Object result = method.invoke(bridge, args);
                return method.getReturnType() == void.class ? null : String.valueOf(result);
            }
        }
        throw new IllegalArgumentException("no bridge method " + name);
    }

    /** Lets the loopers run for that long, in steps, the device's clock going with the real one. */
    private void run(long millis) throws Exception {
        for (long step = 0; step < millis && !screens.isEmpty(); step += 50) {
            Thread.sleep(50);
            // The device's clock moves only through these idleFor steps, 50 ms each after a 50 ms
            // real sleep. So a message the app posts with a 1200 ms delay runs in the 24th step of
            // a `wait 2`.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (String download : Device.runDownloads(app)) {
                System.out.println(download);
            }
            report();
        }
        javascriptSent(null);
    }

    private void report() {
        ShadowWebView web = shadowOf(((ActivityMain) screens.peekLast().get()).webView);
        // ShadowWebView runs no JavaScript; it only keeps the last string passed to
        // evaluateJavascript and its callback. So the page sees nothing, and the launcher prints
        // that string instead.
        if (web.getLastEvaluatedJavascriptCallback() != lastCallback) {
            lastCallback = web.getLastEvaluatedJavascriptCallback();
            javascriptSent(web.getLastEvaluatedJavascript());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            List<String> lines = new ArrayList<String>();
            for (View view : views(latest.getWindow().getDecorView())) {
                if (view instanceof TextView && view.isShown()) {
                    lines.add(((TextView) view).getText().toString());
                }
            }
            System.out.println("dialog: " + String.join(" | ", lines));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            String[] permissions = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            System.out.println("started: " + intent.getAction() + (intent.getData() != null ? " data=" + intent.getData() : "")
                    + (intent.getType() != null ? " type=" + intent.getType() : "")
                    + (intent.getComponent() != null ? " " + intent.getComponent().getClassName() : "")
                    + (permissions != null ? " " + Arrays.toString(permissions) + " (request " + shadowOf(screens.peek().get()).getLastRequestedPermission().requestCode + ")" : ""));
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                try {
                    Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    screens.peek().pause().stop();
                    // Robolectric starts no activity on its own. An intent for a class of this app
                    // is built and set up here by hand, then pushed over the front screen after
                    // pausing and stopping it. Any other intent is only printed.
                    screens.push(Robolectric.buildActivity(screen, intent).setup());
                } catch (ClassNotFoundException ex) {
                    System.out.println("! " + ex);
                }
            }
        }
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            ActivityController<? extends Activity> closed = screens.pop();
            closed.pause().stop().destroy();
            System.out.println("closed: " + closed.get().getClass().getSimpleName() + (screens.isEmpty() ? "; `start` launches the app again" : ""));
            if (!screens.isEmpty()) {
                screens.peek().start().resume();
            }
        }
        if (!screens.isEmpty()) {
            Activity front = screens.peek().get();
            for (View view : views(front.findViewById(android.R.id.content))) {
                String name = view.getId() != View.NO_ID ? front.getResources().getResourceEntryName(view.getId()) : "exo_";
                if (view instanceof TextView && !name.startsWith("exo_")) {
                    String key = front.getClass().getSimpleName() + " " + name;
                    String text = view.isShown() ? ((TextView) view).getText().toString() : "(hidden)";
                    if (!text.equals(texts.put(key, text))) {
                        System.out.println("screen " + key + ": " + (text.length() > 400 ? text.substring(0, 400) + "… (" + text.length() + " chars)" : text));
                    }
                }
            }
        }
    }

    /** Prints the JavaScript sent to the page, a run of the same call as one line. */
    private void javascriptSent(String javascript) {
        if (javascript != null && javascript.equals(lastJavascript)) {
            repeats++;
            return;
        }
        if (lastJavascript != null) {
            System.out.println("page: " + lastJavascript + (repeats > 1 ? " (" + repeats + " times)" : ""));
        }
        lastJavascript = javascript;
        repeats = 1;
    }

    private static List<View> views(View root) {
        List<View> views = new ArrayList<View>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    views.add(group.getChildAt(j));
                }
            }
        }
        return views;
    }
}
