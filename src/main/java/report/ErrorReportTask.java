package report;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.settings.DebugLog;
import app.settings.ParamSink;
import app.settings.RequestParams;
import app.settings.SettingsHelper;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import us.evveno.android.R;

/**
 * Sends an error report (the expression, the stack and a PNG screenshot, with the app's identity
 * and state) to the app's server, then closes the progress dialog and tells whether it went out.
 */
public class ErrorReportTask implements Runnable {
    private static final String TAG = "ErrorReport";
    private final String expression;
    private final String stack;
    private final Bitmap screenshot;
    private final ProgressDialog progress;
    private final Context context;

    public ErrorReportTask(String expression, String stack, Bitmap screenshot, ProgressDialog progress,
                           Context context) {
        this.expression = expression;
        this.stack = stack;
        this.screenshot = screenshot;
        this.progress = progress;
        this.context = context;
    }

    /**
     * Adds the screenshot (a PNG in Base64, if any) and the app's identity, state and device to
     * the form's fields, and makes the request that posts the form to the server's kind.
     */
    public static Request newRequest(Context context, String kind, FormBody.Builder form, ParamSink q,
                                     Bitmap screenshot) {
        if (screenshot != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, png);
            q.put("screenshot", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        }
        RequestParams.addIdentity(q, context);
        RequestParams.addState(q, SettingsHelper.getPrefs(context));
        RequestParams.addDeviceInfo(q, context);
        return RequestParams.newHeaders()
                .url(RequestParams.prefixUrl(kind))
                .post(form.build())
                .build();
    }

    @Override
    public void run() {
        FormBody.Builder form = new FormBody.Builder();
        ParamSink q = ParamSink.fromBuilder(form);
        q.put("expression", expression);
        q.put("stack", stack);
        Request request = newRequest(context, "report", form, q, screenshot);
        boolean sent = false;
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            DebugLog.info(TAG, "sent: " + response.code());
            sent = response.isSuccessful();
        } catch (IOException e) {
            DebugLog.warn(TAG, "failed: " + e);
        }
        final boolean ok = sent;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            Toast.makeText(context, ok ? R.string.reportSent : R.string.reportFailed, Toast.LENGTH_SHORT).show();
        });
    }
}
