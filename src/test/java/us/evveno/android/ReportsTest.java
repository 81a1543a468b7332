package us.evveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.settings.AppFlags;
import app.settings.ErrorInfo;
import appserver.AppServer;

/** What the user sends to the app's server: an error report and feedback. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start(0, null);
        AppFlags.apiUrlPrefix = server.getUrlPrefix();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the request the app sends on its own thread. */
    private List<AppServer.Received> awaitOne() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (server.received().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return server.received();
    }

    @Test
    public void sendReportDeliversExpressionAndStack() throws Exception {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(
                new ErrorInfo("sqrt(-1", new IllegalStateException("missing bracket")), null);
        dialog.show(activity.getSupportFragmentManager(), "error");
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<AppServer.Received> received = awaitOne();
        assertEquals(1, received.size());
        assertEquals("report", received.get(0).kind);
        assertTrue(received.get(0).body.contains("expression=sqrt%28-1"));
        assertTrue(received.get(0).body.contains("missing%20bracket") || received.get(0).body.contains("missing+bracket"));
    }

    @Test
    public void feedbackIsSentWithTheExpression() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FeedbackActivity.class)
                .putExtra(FeedbackActivity.EXTRA_EXPRESSION, "2+2");
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.feedbackText)).setText("Graphs are great");
        activity.findViewById(R.id.feedbackSend).performClick();

        List<AppServer.Received> received = awaitOne();
        assertEquals(1, received.size());
        assertEquals("feedback", received.get(0).kind);
        assertTrue(received.get(0).body.contains("Graphs"));
        assertTrue(received.get(0).body.contains("expression=2%2B2"));
    }
}
