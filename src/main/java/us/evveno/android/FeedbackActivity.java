package us.evveno.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import app.settings.DebugLog;
import app.settings.ParamSink;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Feedback form: the user's message and e-mail address, with the expression of the calling screen
 * (EXPRESSION extra) and a picture of that screen, sent to the app's server.
 */
public class FeedbackActivity extends AppCompatActivity {
    public static final String EXTRA_EXPRESSION = "us.evveno.android.feedback.extra.EXPRESSION";

    /** The calling screen as it was when feedback was chosen. */
    private static Bitmap screenshot;

    /** Takes a picture of the calling screen, sent along with the feedback. */
    public static void prepareFeedback(Activity activity) {
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            screenshot = null;
            return;
        }
        screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screenshot));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        findViewById(R.id.feedbackSend).setOnClickListener(v -> send());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void send() {
        String message = ((EditText) findViewById(R.id.feedbackText)).getText().toString().trim();
        if (message.isEmpty()) {
            Toast.makeText(this, R.string.feedbackEmpty, Toast.LENGTH_SHORT).show();
            return;
        }
        String email = ((EditText) findViewById(R.id.feedbackEmail)).getText().toString().trim();
        String expression = getIntent().getStringExtra(EXTRA_EXPRESSION);
        findViewById(R.id.feedbackSend).setEnabled(false);

        FormBody.Builder form = new FormBody.Builder();
        ParamSink q = ParamSink.fromBuilder(form);
        q.put("message", message);
        q.put("email", email);
        q.put("expression", expression != null ? expression : "");
        Request request = report.ErrorReportTask.newRequest(this, "feedback", form, q, screenshot);
        new Thread(() -> {
            boolean sent = false;
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                sent = response.isSuccessful();
            } catch (IOException e) {
                DebugLog.warn("Feedback", "failed: " + e);
            }
            final boolean ok = sent;
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(this, ok ? R.string.feedbackSent : R.string.feedbackFailed, Toast.LENGTH_SHORT).show();
                if (ok) {
                    finish();
                } else {
                    findViewById(R.id.feedbackSend).setEnabled(true);
                }
            });
        }).start();
    }
}
