package us.evveno.android.license;

import android.app.Activity;
import android.content.Context;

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
import us.evveno.android.util.Licenses;

/**
 * Sends the entered licence key with the app's identity to the app's server ("license") and shows
 * the answer on the licence screen. The server grants the key with the answer "activated" and the
 * licensee's name on the next line, or reports it expired with "expired"; any other answer, or no
 * answer, refuses it and the form shows the error.
 */
class LicenseActivationTask implements Runnable {
    private static final String TAG = "LicenseActivation";
    private final LicenseActivity activity;

    LicenseActivationTask(LicenseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Context context = activity.getApplicationContext();
        FormBody.Builder form = new FormBody.Builder();
        ParamSink q = ParamSink.fromBuilder(form);
        q.put("licenseKey", activity.licenseKey);
        RequestParams.addIdentity(q, context);
        RequestParams.addState(q, SettingsHelper.getPrefs(context));
        RequestParams.addDeviceInfo(q, context);
        Request request = RequestParams.newHeaders()
                .url(RequestParams.prefixUrl("license"))
                .post(form.build())
                .build();
        String answer = "";
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                answer = response.body().string();
            }
        } catch (IOException e) {
            DebugLog.warn(TAG, "failed: " + e);
        }
        final String[] lines = answer.trim().split("\n");
        activity.runOnUiThread(() -> {
            activity.activationTask = null;
            if ("activated".equals(lines[0]) && lines.length > 1) {
                Licenses licenses = Licenses.get(activity);
                licenses.key = activity.licenseKey;
                licenses.name = lines[1].trim();
                activity.result = Activity.RESULT_OK;
                activity.successText.setText(activity.getString(R.string.license_success_text, licenses.name));
                activity.showStep(LicenseActivity.STEP_SUCCESS);
            } else if ("expired".equals(lines[0])) {
                activity.showStep(LicenseActivity.STEP_EXPIRED);
            } else {
                activity.showStep(LicenseActivity.STEP_FORM);
                activity.licenseField.setError(activity.getString(R.string.license_refused_error));
            }
        });
    }
}
