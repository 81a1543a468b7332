package jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import app.settings.DebugLog;
import app.settings.ParamSink;
import app.settings.RequestParams;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the state of the app (identity, licence and tamper state, integrity token, package
 * signatures, stored licence cookies, device) to the app's server.
 */
public class SettingsJob implements Runnable {
    private static final String TAG = "SettingsJob";
    private final Context context;
    private final SharedPreferences prefs;

    public SettingsJob(Context context, SharedPreferences prefs) {
        this.context = context.getApplicationContext();
        this.prefs = prefs;
    }

    @Override
    public void run() {
        FormBody.Builder form = new FormBody.Builder();
        ParamSink q = ParamSink.fromBuilder(form);
        RequestParams.addIdentity(q, context);
        RequestParams.addState(q, prefs);
        RequestParams.addIntegrity(q);
        RequestParams.addPackageSignatures(q, context);
        RequestParams.addLoadCookies(q, prefs);
        RequestParams.addDeviceInfo(q, context);
        Request request = RequestParams.newHeaders()
                .url(RequestParams.prefixUrl("settings"))
                .post(form.build())
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            DebugLog.info(TAG, "sent: " + response.code());
        } catch (IOException e) {
            DebugLog.warn(TAG, "failed: " + e);
        }
    }
}
