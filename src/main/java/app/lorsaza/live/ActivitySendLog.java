/*
 * Shows the device log on a full-screen screen and lets the user upload it as a report. onCreate
 * starts a background task that collects the logcat text. On the main thread, that task then fills
 * the text view and stores the text in generatedLog. A tap on the send button posts that text as a
 * multipart form in a second background task, which reads a report ID from the JSON reply. The
 * result appears in a dialog that closes the screen, or a retry message appears on any failure.
 * The loader view's visibility serves as the busy flag shared by both tasks and the click handler.
 */
package app.lorsaza.live;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ActivitySendLog extends AppCompatActivity implements View.OnClickListener {
    public static String TAG = "ActivitySendLog";
    private TextView text;
    private Button send;
    private View loader;
    /**
     * Stays null until GenerateReportTask's onPostExecute runs; onClick refuses to send while it
     * is null.
     */
    private String generatedLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //setup xml
        setContentView(R.layout.activity_send_log);

        //setup components
        loader = findViewById(R.id.loader);
        text = findViewById(R.id.text);
        send = findViewById(R.id.send);
        send.setOnClickListener(this);

        //start
        loader.setVisibility(View.VISIBLE);
        PluginTools.logDeviceProperties(this);
        //run the async task
        new GenerateReportTask(this).execute(0);
        send.requestFocus();
    }


    @Override
    public void onClick(View view) {
        // the log is still being made, or a report is being sent
        if (generatedLog == null || loader.getVisibility() == View.VISIBLE) {
            return;
        }
        // The loader is shown before the task starts, so the guard above rejects further taps
        // until SendReportTask's onPostExecute hides it again.
        loader.setVisibility(View.VISIBLE);
        new SendReportTask(this).execute(generatedLog);
    }

    private class SendReportTask extends AsyncTask<String, Void, ApiResult> {
        public ActivitySendLog activity = null;

        public SendReportTask(ActivitySendLog activity) {
            this.activity = activity;
        }

        @Override
        protected ApiResult doInBackground(String... param) {
            // Any exception below, whether a network failure, a non-JSON reply or a reply without
            // body.report_id, lands in the catch, which overwrites the status with "error". So
            // "ok" on return means a report_id was stored.
            ApiResult apiResult = new ApiResult();
            try {
                OkHttpClient httpClient = new OkHttpClient();
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("log", "logcat.txt", RequestBody.create(MediaType.parse("text/plain"), param[0]))
                        .build();
                String apiName = "http://reports.example/v3/master/customers/send_report.php";
                Log.d(TAG, "url=" + apiName);
                Request request = new Request.Builder()
                        .url(apiName)
                        .post(requestBody)
                        .build();
                // execute() blocks until the reply arrives, which is allowed only because
                // doInBackground runs off the main thread.
                Response response = httpClient.newCall(request).execute();
                Log.d(TAG, "response");
                apiResult.setStatus("ok");
                String message = response.body().string();
                JSONObject responseJsonObject = new JSONObject(message);
                // Expects a reply shaped like {"body":{"report_id":...}}; getJSONObject and
                // getString throw JSONException if either key is missing.
                String reportId = responseJsonObject.getJSONObject("body").getString("report_id");
                apiResult.addValue("report_id", reportId);
                return apiResult;

            } catch (Exception ex) {
                apiResult.setStatus("error");
                Log.e(TAG, "", ex);
            }
            return apiResult;
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            if (activity != null) {
                // Hiding the loader lets onClick accept taps again, so after a failure the user
                // can resend the same generatedLog.
                loader.setVisibility(View.INVISIBLE);
                if (!"ok".equals(apiResult.getStatus())) {
                    new AlertDialog.Builder(activity, R.style.MyDialogTheme)
                            .setTitle("Report not sent")
                            .setMessage("The report could not be sent. Please try again.")
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }
                new AlertDialog.Builder(activity, R.style.MyDialogTheme)
                        .setTitle("Report sent")
                        .setMessage("Your report ID is " + apiResult.getValue("report_id"))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.finish();
                            }
                        })
                        .show();
            }
            super.onPostExecute(apiResult);
        }
    }

    private class GenerateReportTask extends AsyncTask<Integer, Void, ApiResult> {
        public ActivitySendLog activity = null;

        public GenerateReportTask(ActivitySendLog activity) {
            this.activity = activity;
        }

        @Override
        protected ApiResult doInBackground(Integer... param) {
            ApiResult apiResult = new ApiResult();
            apiResult.setStatus("ok");
            // The collected text travels to onPostExecute in the result's map under "log"; the
            // "ok" status is never checked there.
            apiResult.addValue("log", PluginTools.collectLogCat());
            return apiResult;
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            if (activity != null) {

                // onPostExecute runs on the main thread, so the views can be touched here.
                // generatedLog is set in the same step that hides the loader, so sending becomes
                // possible at once.
                text.setText(apiResult.getValue("log"));
                activity.generatedLog = apiResult.getValue("log");
                loader.setVisibility(View.INVISIBLE);
            }
            super.onPostExecute(apiResult);
        }
    }
}
