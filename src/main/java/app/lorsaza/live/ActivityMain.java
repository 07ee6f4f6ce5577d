/*
 * Shows a full-screen, landscape TV interface rendered by a WebView and sends remote-control keys
 * to a page-side controller object by running JavaScript in it. Video and audio play through an
 * ExoPlayer instance managed by the public playback and audio-track methods, while a 500 ms timer
 * sends time-update events back to the page. At launch a background task asks an update server for
 * a newer version code. If the user agrees, the package is downloaded with DownloadManager,
 * checked for the same package name and signing keys, and handed to the installer. Separate file
 * downloads land in public Downloads and may then be moved to a configured folder, with progress
 * polled every second on handlerDownload and shown in bottom_message.
 */
package app.lorsaza.live;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;

/**
 * Of the Player.EventListener callbacks, only onTracksChanged does any work; it fills audioTracks
 * for the audio-track methods.
 */
public class ActivityMain extends AppCompatActivity
		implements Player.EventListener {

	public static String TAG = "ActivityMain";
	public WebView webView;
	private ImageView backgroundImage;
	View loader;
	/**
	 * Last URL that built a new player in startPlaying; onStart reuses it to rebuild the player
	 * after the activity was stopped.
	 */
	private String current_url;

	/**
	 * onStop sets these two flags only when a player exists, and exactly one of them is then true;
	 * onStart restores the saved position and play state from them and clears both.
	 */
	private boolean activity_closed_while_video_playing = false;
	private boolean activity_closed_while_video_paused = false;
	/**
	 * Playback position in milliseconds, captured in onStop before the player is released.
	 */
	private long stopped_position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full screen without showing system bars at the top
		// no status bar, no title bar, no virtual keys

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Hides both the navigation bar and the status bar for the decor view, in addition to the
		// window-level fullscreen flag set above.
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);

		setContentView(R.layout.activity_main);

		// keep screen active
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// lock landscape orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		loader = findViewById(R.id.loader);
		loader.setVisibility(View.INVISIBLE);

		backgroundImage = findViewById(R.id.background_image);

		webView = findViewById(R.id.webview);

		playerView = findViewById(R.id.player_view);

		// Both calls remove the WebView's own background, so only the page content is drawn.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setBackgroundResource(android.R.color.transparent);
		// This layer type is replaced by the version check further down, which sets the final
		// type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		bottom_message = findViewById(R.id.bottom_message);

		// The custom chrome client only replaces the default video poster; see
		// WebChromeClientCustomPoster.
		webView.setWebChromeClient(new WebChromeClientCustomPoster());

		// Enable JS interface
		webView.addJavascriptInterface(new AppJavaScriptProxy(this), "androidAppProxy");

		// Hardware acceleration from Android 4.4, software rendering before
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// On Android 4.4 and later the WebView is rendered on a hardware layer, replacing the
			// software layer chosen above.
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Enable JS Script execution

		WebSettings webSettings = webView.getSettings();
		// JavaScript must be on for runJavascriptCommand and the page controller to work at all.
		webSettings.setJavaScriptEnabled(true);
		// Lets page media start without a touch gesture, which a remote-control device cannot
		// produce.
		webSettings.setMediaPlaybackRequiresUserGesture(false);

		// Allow JS loading local files from assets
		webSettings.setAllowUniversalAccessFromFileURLs(true);

		// The page and server see this fixed user agent from the build configuration instead of
		// the WebView default.
		webSettings.setUserAgentString(BuildConfig.USER_AGENT);

		// Gives the WebView focus so key events that dispatchKeyEvent passes on can reach it.
		webView.requestFocus();

		// The page path ends with the site_name string resource, so each build loads the interface
		// for its own site.
		webView.loadUrl("http://tvhost.example/v3/devices/androidtv/" + getResources().getString(R.string.site_name) + "/");

		saveCookies();

		// The update check runs off the UI thread; its reply is handled in onPostExecute back on
		// the UI thread.
		UpdateTask task = new UpdateTask(this);
		task.execute();

	}

	/**
	 * Turns on cookie acceptance, including third-party cookies for this WebView. On Lollipop and
	 * later, flush writes cookies to storage; older versions use CookieSyncManager for the same
	 * job.
	 */
	public void saveCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptThirdPartyCookies(webView, true);
			cookieManager.flush();
		} else {
			CookieSyncManager.createInstance(this);
			CookieSyncManager.getInstance().startSync();
			CookieSyncManager.getInstance().sync();
		}
	}


	public void runJavascriptCommand(String js) {

		// evaluateJavascript is used only above KITKAT (API 20 and up); API 19 and older fall back
		// to a javascript: URL. The returned value is ignored in both cases.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(js, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					// nothing to do yet
				}
			});
		} else {
			webView.loadUrl("javascript:" + js);
		}

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.d(TAG, "onKeyDown keyCode=" + keyCode);

		// Back is always consumed and passed to the page as KEY_RETURN, so the activity is never
		// closed by Back; the page decides what it means.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			runJavascriptCommand("controller.key_down(KEY_RETURN)");
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * D-pad keys never reach super, so no view, including the WebView, receives them and onKeyDown
	 * is not called for them. The page gets one key_down per ACTION_DOWN, including auto-repeats;
	 * ACTION_UP is ignored. All other keys go through super and may reach onKeyDown.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				runJavascriptCommand("controller.key_down(KEY_ENTER)");
			}
			return false;
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				runJavascriptCommand("controller.key_down(KEY_LEFT)");
			}
			return false;
		}


		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				runJavascriptCommand("controller.key_down(KEY_RIGHT)");
			}
			return false;
		}


		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				runJavascriptCommand("controller.key_down(KEY_UP)");
			}
			return false;
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				runJavascriptCommand("controller.key_down(KEY_DOWN)");
			}
			return false;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Optional status line for download progress; every use checks for null and falls back to a
	 * Toast when it is missing.
	 */
	public TextView bottom_message;

	/**
	 * The receiver later looks for the file as Downloads/file_name, so any old copy is deleted
	 * first and the new download keeps that exact name. title is used only in the fallback Toast.
	 */
	public void download(final String url, final String title, final String file_name) {

		// Si hay otra, borro esa
		File old = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file_name);
		if (old.exists()) {
			old.delete();
		}

		// borrar la del device si era diferente
		old = new File(PluginTools.getSetting(this, "download_path", Environment.DIRECTORY_DOWNLOADS), file_name);
		// The copy in the configured download_path is removed too, because the receiver below
		// skips the move when the destination file already exists.
		if (old.exists()) {
			old.delete();
		}

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(file_name);
		request.setDescription(file_name);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file_name);

		final DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		// The returned ID filters both the completion broadcasts and the progress queries to this
		// single download.
		final long download_id = dm.enqueue(request);

		if (bottom_message != null) {
			bottom_message.setVisibility(View.VISIBLE);
			bottom_message.setText("Downloading '" + file_name + "'");
		} else {
			Toast.makeText(this, "Downloading " + title, Toast.LENGTH_SHORT).show();
		}

		// ACTION_DOWNLOAD_COMPLETE is broadcast for every download on the device, so broadcasts
		// with another ID return early and leave the receiver registered. The first broadcast that
		// matches download_id is handled, and then the receiver unregisters itself and hides
		// bottom_message.
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != download_id) {
					return;
				}
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(download_id);
					Cursor c = dm.query(query);
					if (c.moveToFirst()) {

						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						// Only a successful status triggers the move; a failed status shows a
						// Toast; any other status does nothing before the receiver unregisters.
						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

							// fichero descargado en DOWNLOADS
							File downloads_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
							File file = new File(downloads_dir, file_name);

							// Donde debo guardar
							String download_path = PluginTools.getSetting(ActivityMain.this, "download_path", "");
							// An empty download_path setting falls back to Downloads, and then the
							// two paths are equal, so the file stays where DownloadManager put it.
							// With download_path "/storage/x/Movies", the file is copied to
							// /storage/x/Movies/file_name and the Downloads copy is deleted.
							if ("".equals(download_path)) {
								download_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
							}

							// el nuevo tiene otro path
							if (!downloads_dir.getAbsolutePath().equals(download_path)) {

								// copio el fichero y borro el original
								File new_file = new File(download_path, file_name);
								try {
									// If the destination already exists, nothing is copied or
									// deleted, and the file stays only in Downloads.
									if (!new_file.exists()) {

										Log.d(TAG, "Moviendo " + file.getAbsolutePath() + " a " + new_file.getAbsolutePath());
										PluginTools.copyFile(file, new_file);
										Log.d(TAG, "Borando " + file.getAbsolutePath());
										file.delete();

										Toast.makeText(ActivityMain.this, "Download completed " + file_name, Toast.LENGTH_SHORT).show();
									} else {
										Log.d(TAG, "Ya existe el fichero destino (es el mismo directorio?)");
									}


								} catch (Exception ex) {

									Log.e(ActivityMain.TAG, "", ex);
									Toast.makeText(ActivityMain.this, "Error copying file to " + new_file.getPath(), Toast.LENGTH_SHORT).show();

								}

							}

						} else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
							Toast.makeText(ActivityMain.this, "Download failed", Toast.LENGTH_SHORT).show();
						}
					}
					c.close();
				}
				// Unregistering after the matching broadcast ensures the receiver handles this
				// download exactly once.
				unregisterReceiver(this);

				if (bottom_message != null) {
					bottom_message.setVisibility(View.INVISIBLE);
				}

			}
		};
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// Progress polling starts one second after the enqueue and then reschedules itself in
		// updateDowloadStatus.
		handlerDownload.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Starting thread...");
				updateDowloadStatus(dm, download_id, file_name);
			}
		}, 1000);

	}

	/**
	 * Created when the activity is constructed on the main thread, so runnables posted here run on
	 * the UI thread. Both download and updateApp share it for polling.
	 */
	final Handler handlerDownload = new Handler();

	/**
	 * Polls one download row each second by reposting itself on handlerDownload. It stops when the
	 * row is gone, when the total size reads 0, or when the status is SUCCESSFUL or FAILED, and in
	 * the last case it hides bottom_message.
	 */
	public void updateDowloadStatus(final DownloadManager dm, final long download_id, final String filename) {

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(download_id);
		Cursor c = dm.query(query);
		if (!c.moveToFirst()) { // the download was cancelled or removed
			c.close();
			return;
		}

		final int bytes_downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		final int bytes_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		// A total size of 0 also ends polling, without touching bottom_message.
		if (bytes_total == 0) { // We've reached 0/0, meaning it's done and the service is going to make it disappear
			c.close();
			return;
		}
		// The 100L makes the product a long, so large sizes cannot overflow int before the
		// division. For example, 5,242,880 of 10,485,760 bytes gives 50.
		final int dl_progress = (int) (bytes_downloaded * 100L / bytes_total);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bottom_message != null) {
					bottom_message.setVisibility(View.VISIBLE);
					// DownloadManager reports -1 while the total size is still unknown, so the
					// progress text is updated only once a real total is known.
					if (bytes_total > 1) {
						bottom_message.setText("Downloading '" + filename + "'\n" + PluginTools.humanReadableByteCount(bytes_downloaded, false) + "/" + PluginTools.humanReadableByteCount(bytes_total, false) + " (" + dl_progress + "%)");
					}
				}
			}
		});

		int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		// Terminal states hide the status line and end the loop; any other state schedules the
		// next poll one second later.
		if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (bottom_message != null) {
						bottom_message.setVisibility(View.INVISIBLE);
					}
				}
			});

		} else {
			// repeat until the download ends
			handlerDownload.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "Repeating thread...");
					updateDowloadStatus(dm, download_id, filename);
				}
			}, 1000);
		}

		c.close();

	}

	/**
	 * Hands WebView a tiny 10x10 blank bitmap as the default video poster, so no default poster
	 * image is drawn before a page video starts.
	 */
	private class WebChromeClientCustomPoster extends WebChromeClient {

		// Small blank poster instead of the default video poster
		@Override
		public Bitmap getDefaultVideoPoster() {
			return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		}

	}


	/**
	 * Queries the update server in the background with the site_name and user settings. The reply
	 * is expected as a version code on the first line and a package URL on the second.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, ApiResult> {

		public ActivityMain activity;


		public UpdateTask(ActivityMain main) {
			activity = main;
		}

		/**
		 * Any failure is logged, and an ApiResult without a "response" value is returned;
		 * onPostExecute catches whatever that causes.
		 */
		@Override
		protected ApiResult doInBackground(Void... voids) {

			ApiResult ret = new ApiResult();

			try {

				String update_url = "http://tvhost.example/files/update.php?p=mobile&s=" + PluginTools.getSetting(activity, "site_name", "") + "&u=" + PluginTools.getSetting(activity, "user", "");
				Log.d(TAG, "update_url=" + update_url);
				String action_result = PluginTools.read(update_url);

				ret.addValue("response", action_result);

			} catch (Exception ex) {
				Log.e(ActivityMain.TAG, "", ex);
			}

			return ret;
		}

		@Override
		protected void onPostExecute(ApiResult result) {

			try {

				String action_data = result.getValue("response");
				Log.v(TAG, "got a reply from update server");

				// Data has version and url
				String[] lines = action_data.split("\n");

				// Compares against the installed versionCode. For example, a reply "42\n<url>"
				// with version 41 installed shows the prompt, while 42 or higher installed logs
				// "No update".
				int currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
				Log.v(TAG, "currentVersion=" + currentVersion);

				// A reply with fewer than two lines is logged and ignored; a non-numeric first
				// line throws and is caught below.
				if (lines.length > 1) {

					int publishedVersion = Integer.parseInt(lines[0]);
					Log.v(TAG, "publishedVersion=" + publishedVersion);

					String publishedUrl = lines[1];
					Log.v(TAG, "publishedUrl=" + publishedUrl);

					boolean askForUpdate = "true".equals(PluginTools.getSetting(activity, "ask_for_update", "true"));
					Log.v(TAG, "askForUpdate=" + askForUpdate);

					if (publishedVersion > currentVersion)
					{

						Log.d(TAG, "Actualizacion disponible, pregunta...");

						PluginTools.setSetting(activity, "ask_for_update", "false");

						// The URL is stored in settings, not passed along, so updateApp can still
						// read it after the runtime permission round-trip through
						// onRequestPermissionsResult.
						PluginTools.setSetting(activity, "update_url", publishedUrl);

						AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
						builder
								.setTitle(getResources().getString(R.string.update_title))
								.setMessage(getResources().getString(R.string.update_body))
								.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Choosing Yes starts the permission check; the download
										// starts only after write permission is confirmed.
										activity.checkForPermissionsAndUpdate();
									}
								})
								.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Log.d(TAG, "...Han dicho que no");
										// Do nothing
									}
								}).show();

					} else {
						Log.v(TAG, "No update");
					}

				} else {
					Log.e(TAG, "No valid published version");
				}

			} catch (Exception ex) {
				Log.e(TAG, "", ex);
			}


			super.onPostExecute(result);
		}

	}

	/**
	 * On API 23 and later, WRITE_EXTERNAL_STORAGE must be granted at runtime. Request code 1 ties
	 * the request to the case in onRequestPermissionsResult that calls updateApp when the
	 * permission is granted.
	 */
	public void checkForPermissionsAndUpdate() {

		Log.v(TAG, "Time to update");
		// Check Permissions Now
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

				Log.v(TAG, "We have permission");
				updateApp();

			} else {

				Log.v(TAG, "We need to request for permission");
				// Pida el update
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						1);

			}

		} else { //permission is automatically granted on sdk<23 upon installation
			Log.v(TAG, "We have permission");
			updateApp();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Code 1 continues the update on grant; code 2 only reports the outcome with a Toast. Any
		// other code is ignored.
		switch (requestCode) {
			// Viene del update
			case 1: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					Log.v(TAG, "Permission granted");
					updateApp();

				} else {

					Log.v(TAG, "Permission denied");

					Toast.makeText(this, getResources().getString(R.string.permission_reminder), Toast.LENGTH_SHORT).show();

				}
			}
			break;

			case 2: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					Log.v(TAG, "Permission granted");
					Toast.makeText(this, getResources().getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();

				} else {

					Log.v(TAG, "Permission denied");
					Toast.makeText(this, getResources().getString(R.string.permission_reminder), Toast.LENGTH_SHORT).show();

				}

			}
			break;
		}
	}

	/**
	 * Downloads the package from the stored update_url into public Downloads, under the file name
	 * taken from that URL. It then checks the signer and opens the installer, and uses the same
	 * one-second progress polling as download.
	 */
	public void updateApp() {

		final String finalname = PluginTools.getFilenameFromURL(PluginTools.getSetting(this, "update_url", ""));

		// Si hay otra, borro esa
		File old = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), finalname);
		// A leftover file from an earlier attempt is deleted so the new download keeps the
		// expected name.
		if (old.exists()) {
			old.delete();
		}

		String update_url = PluginTools.getSetting(this, "update_url", "");

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(update_url));
		request.setDescription(finalname);
		request.setTitle(finalname);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalname);

		final DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		// enqueue puts the download request in the queue.
		final long download_id = dm.enqueue(request);

		if (bottom_message != null) {
			bottom_message.setVisibility(View.VISIBLE);
			bottom_message.setText("Descargando '" + finalname + "'");
		} else {
			Toast.makeText(this, getResources().getString(R.string.update_downloading), Toast.LENGTH_SHORT).show();
		}

		// After any broadcast that matches download_id, whether it succeeded or failed, the
		// receiver unregisters itself and finishes the activity, so the installer (if started)
		// replaces the app while it is closed.
		BroadcastReceiver onComplete = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != download_id) {
					return;
				}
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(download_id);
					Cursor c = dm.query(query);

					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

							String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							Log.d(TAG, "uriString=" + uriString);

							if (uriString.substring(0, 7).matches("file://")) {
								uriString = uriString.substring(7);
							}
							Log.d(TAG, "uriString=" + uriString);

							File file = new File(uriString);
							Log.d(TAG, "file=" + file.getAbsolutePath());

							// A package whose name or signing keys differ from the installed app
							// is deleted and never offered to the installer.
							if (!hasSameSigner(file)) {
								Log.e(TAG, "Downloaded package does not match this application");
								file.delete();
								Toast.makeText(ActivityMain.this, getResources().getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
								c.close();
								unregisterReceiver(this);
								finish();
								return;
							}

							Uri uriFile;

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								uriFile = FileProvider.getUriForFile(ActivityMain.this, "tm.info.drixmobile.fileprovider", file);
							} else {
								uriFile = Uri.fromFile(file);
							}

							Log.d(TAG, "uriFile=" + uriFile);

							Intent installIntent = new Intent(Intent.ACTION_VIEW);
							installIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The MIME type comes from DownloadManager, so the system routes the
							// Intent to the package installer for the downloaded file.
							installIntent.setDataAndType(uriFile, dm.getMimeTypeForDownloadedFile(download_id));
							// Grants the installer read access to the content URI; without it, the
							// installer could not open the FileProvider file.
							installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							startActivity(installIntent);


						} else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
							Toast.makeText(ActivityMain.this, getResources().getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
						}
					}
					c.close();

				}

				// solo lo recibire una vez el download, lo cierre aqui
				unregisterReceiver(this);

				// Cierro la app llamando al intent para actualizar
				finish();
			}
		};
		registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		handlerDownload.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Starting thread...");
				updateDowloadStatus(dm, download_id, finalname);
			}
		}, 1000);

	}

	/**
	 * Returns true only when the archive can be parsed, has at least one signature, declares this
	 * app's package name, and its signature set equals the installed app's. Set comparison ignores
	 * order and duplicates: an archive and an app both signed with one certificate A give {A} =
	 * {A} and pass.
	 */
	private boolean hasSameSigner(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			// NameNotFoundException cannot come from our own package in normal use, but it is
			// caught and treated as a mismatch.
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& new HashSet<Signature>(Arrays.asList(installed.signatures)).equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e(TAG, "", ex);
			return false;
		}
	}

	// -----------------------------------------------
	//
	// Video y audio
	//
	// -----------------------------------------------

	@Override
	protected void onStop() {
		super.onStop();
		// The progress timer is cancelled before the player goes away, so no ontimeupdate events
		// are sent while stopped.
		progressHandler.removeCallbacksAndMessages(null);
		if (player != null) {
			// Saves whether playback was running or paused, and where it was, before stopPlaying
			// releases the player and sets it to null.
			activity_closed_while_video_playing = player.getPlayWhenReady();
			activity_closed_while_video_paused = !player.getPlayWhenReady();
			stopped_position = player.getCurrentPosition();
			stopPlaying();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A flag can only be set when a player existed, and any player was built by the branch of
		// startPlaying that sets current_url. So this call always creates a new player, and player
		// is non-null for the seek.
		if (activity_closed_while_video_playing || activity_closed_while_video_paused) {
			startPlaying(current_url);
			player.seekTo(stopped_position);
			// startPlaying always begins playback, so the saved pause state has to be applied
			// again after the seek.
			player.setPlayWhenReady(activity_closed_while_video_playing);
			activity_closed_while_video_playing = false;
			activity_closed_while_video_paused = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Cycles through audioTracks by language. With [en, es, fr] and es playing, it selects index 2
	 * (fr); from fr it wraps to 0 (en). If the current language is not in the list, indexOf gives
	 * -1, so the first track is chosen.
	 */
	public void nextAudioTrack() {
		if (!audioTracks.isEmpty()) {
			setCurrentAudioTrack((audioTracks.indexOf(getCurrentAudioTrack()) + 1) % audioTracks.size());
		}
	}

	// ExoPlayer

	public SimpleExoPlayer player;
	public PlayerView playerView;
	/**
	 * Replaced on every new player in startPlaying; setCurrentAudioTrack changes the preferences
	 * of whichever selector is current.
	 */
	public DefaultTrackSelector trackSelector;

	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
	}

	@Override
	public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

	}

	@Override
	public void onLoadingChanged(boolean isLoading) {

	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

	}

	@Override
	public void onRepeatModeChanged(int repeatMode) {

	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {

	}

	@Override
	public void onPositionDiscontinuity(int reason) {

	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

	}

	@Override
	public void onSeekProcessed() {

	}

	/**
	 * Languages of the audio formats, in track-group order; entries can be null when a format has
	 * no language. Reset by startPlaying and rebuilt by onTracksChanged.
	 */
	public ArrayList<String> audioTracks = new ArrayList<String>();


	@Override
	public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
		// The list is rebuilt from scratch, so tracks from an earlier source never remain.
		audioTracks = new ArrayList<String>();
		for (int i = 0; i < trackGroups.length; i++) {
			TrackGroup trackGroup = trackGroups.get(i);
			Log.d(TAG, "trackGroup=" + trackGroup + " " + trackGroup.describeContents());
			for (int j=0; j<trackGroup.length; j++) {
				Format format = trackGroup.getFormat(j);
				Log.d(TAG, "  format=" + format + " " + format.sampleMimeType + " " + format.language + " " + format.selectionFlags);
				// Only formats whose sample MIME type starts with "audio" count, in the same order
				// that setCurrentAudioTrack counts them.
				if (format.sampleMimeType != null && format.sampleMimeType.startsWith("audio"))
					audioTracks.add(format.language);
			}

		}

	}

	/**
	 * Walks the audio formats in the same order onTracksChanged uses, and stops at the one with
	 * the given index. An index out of range changes nothing. player must be non-null.
	 */
	public void setCurrentAudioTrack(int newCurrentAudioTrack) {

		// Localiza la pista de audio pedida y la selecciona por su idioma
		TrackGroupArray trackGroups = player.getCurrentTrackGroups();
		int nAudio = 0;
		for (int i = 0; i < trackGroups.length; i++) {
			TrackGroup trackGroup = trackGroups.get(i);
			Log.d(TAG, "trackGroup=" + trackGroup + " " + trackGroup.describeContents());
			for (int j=0; j<trackGroup.length; j++) {
				Format format = trackGroup.getFormat(j);
				Log.d(TAG, "  format=" + format + " " + format.sampleMimeType + " " + format.language);
				if (format.sampleMimeType != null && format.sampleMimeType.startsWith("audio"))
				{
					if (nAudio == newCurrentAudioTrack) {

						Log.d(TAG, "    selected audio track " + format.language);
						// Selection works through a preferred language, not a fixed track index;
						// the track selector then picks a matching track.
						trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(format.language));
						return;
					}
					nAudio++;
				}
			}
		}

	}

	/**
	 * Returns the language of the first active selection whose first format is audio, or an empty
	 * string when none is playing. player must be non-null.
	 */
	public String getCurrentAudioTrack() {
		TrackSelectionArray trackSelections = player.getCurrentTrackSelections();
		for (int i = 0; i < trackSelections.length; i++) {
			TrackSelection trackSelection = trackSelections.get(i);
			if (trackSelection != null && trackSelection.length() > 0) {
				Format format = trackSelection.getFormat(0);
				if (format.sampleMimeType != null && format.sampleMimeType.startsWith("audio"))
					return format.language;
			}
		}
		return "";
	}

	/**
	 * Serialises audioTracks as a JSON array string, for example ["en","es"]; an empty list gives
	 * [].
	 */
	public String getAllAudioTracks() {
		JSONArray json = new JSONArray();
		try {
			for (String audioName : audioTracks)
				json.put(audioName);
		}
		catch (Exception ex) {
			Log.e(TAG, "", ex);
		}
		return json.toString();
	}

	/**
	 * The string "undefined" resumes the existing player, which must already exist. Any other
	 * value builds a fresh player for that URL and starts it.
	 */
	public void startPlaying(String url) {

		if ("undefined".equals(url)) {
			Log.d(TAG, "Continue from pause");
			player.setPlayWhenReady(true);
		}
		else {

			audioTracks = new ArrayList<String>();

			Log.d(TAG, "Start playing " + url);
			current_url = url;

			String userAgent = Util.getUserAgent(this, "app-name");

			Uri uri = Uri.parse(url);

			DataSource.Factory dataSourceFactory;
			// URLs starting with "file" read local files; everything else is fetched over HTTP
			// with the user agent built above.
			if (url.startsWith("file"))
				dataSourceFactory = new FileDataSourceFactory();
			else
				dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);


			BaseMediaSource source;
			// Only a URL that ends literally with "m3u8" is treated as HLS; for example
			// ".../index.m3u8" is HLS, and ".../movie.mp4" uses the extractor source for
			// progressive files. Chunkless preparation lets HLS prepare from the playlist alone,
			// without loading segments first.
			if (url.endsWith("m3u8"))
				source = new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(uri);
			else
				source = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

			// Create the player, releasing the one before
			if (player != null) {
				// Releasing the old player frees its decoders and network resources before the new
				// one is created.
				player.release();
			}
			// The new DefaultTrackSelector is stored in trackSelector in the same statement, so
			// the audio-track methods always act on the current player's selector.
			player = ExoPlayerFactory.newSimpleInstance(this, trackSelector = new DefaultTrackSelector());
			playerView.setPlayer(player);
			// Registering this activity as listener is what fills audioTracks through
			// onTracksChanged.
			player.addListener(this);

			// Prepare the player with the source.
			player.prepare(source);
			player.setPlayWhenReady(true);

			startProgressMonitor();
		}

	}

	/**
	 * Stops the progress timer first, then stops and releases the player; setting player to null
	 * makes onStop skip its save step later. Any exception during release is logged, and player
	 * stays non-null only if the exception came before the assignment.
	 */
	public void stopPlaying() {

		progressHandler.removeCallbacksAndMessages(null);

		try {
			if (player != null) {
				player.stop();
				player.release();
			}
			player = null;
		} catch (Exception ex) {
			Log.e(TAG, "", ex);
		}

	}

	/**
	 * Schedules the first progress tick 500 ms from now; the runnable then keeps rescheduling
	 * itself.
	 */
	public void startProgressMonitor() {
		if (progressHandler != null) {
			progressHandler.postDelayed(updateProgressRunnable, 500);
		}
	}

	/**
	 * Created on the main thread when the activity is constructed, so the ticks run on the UI
	 * thread, as the WebView call in runJavascriptCommand needs.
	 */
	private Handler progressHandler = new Handler();

	// Notifies the web controller of playback progress every 500 ms
	private Runnable updateProgressRunnable = new Runnable() {

		@Override
		public void run() {
			runJavascriptCommand("controller.player_event('ontimeupdate')");

			// Reschedules itself until stopPlaying or onStop clears the handler with
			// removeCallbacksAndMessages(null).
			progressHandler.postDelayed(this, 500);
		}
	};

}
