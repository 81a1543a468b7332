package us.evveno.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import app.settings.AppFlags;
import appserver.AppServer;

/**
 * The start command (README "Starting the program"): starts the app as Android does — the
 * manifest's Application (CommonApplication), then the launcher StartActivity — follows every
 * screen of the app that a screen starts, saves a picture of each to target/screens/ and prints
 * the screens' names. The replacement server runs meanwhile and stores what the app sends in
 * target/appserver/. Not a test: run it by name (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the platform zoom buttons of Graph2DView find no controls in the host's framework resources: the graph test's shadow gives them some
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = us.evveno.android.graph.Graph2DViewTest.ZoomButtons.class)
public class AppStart {
    private static final int MAX_SCREENS = 12;

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start(0, new File("target/appserver"));
        AppFlags.apiUrlPrefix = server.getUrlPrefix();
        Application application = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + application.getClass().getName());
        File dir = new File("target/screens");
        dir.mkdirs();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(application, System.getProperty("start.activity", "us.evveno.android.StartActivity"));
        Deque<Intent> pending = new ArrayDeque<>();
        pending.add(launcher);
        List<String> reached = new ArrayList<>();
        try {
            while (!pending.isEmpty() && reached.size() < MAX_SCREENS) {
                Intent intent = pending.poll();
                String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
                if (name == null || !name.startsWith("us.evveno.android")) {
                    System.out.println("  (leaves the app: " + intent + ")");
                    continue;
                }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                reached.add(type.getSimpleName());
                File png = new File(dir, String.format("%02d-%s.png", reached.size(), type.getSimpleName()));
                save(activity, png);
                System.out.println("Screen " + reached.size() + ": " + type.getName()
                        + (activity.isFinishing() ? " (finished at once)" : "") + " -> " + png.getPath());
                // Robolectric hands the started screens back last first: keep the order they started in
                Deque<Intent> started = new ArrayDeque<>();
                Intent next;
                while ((next = shadowOf(application).getNextStartedActivity()) != null) {
                    started.push(next);
                }
                pending.addAll(started);
            }
        } finally {
            server.stop();
        }
        System.out.println("Screens reached: " + String.join(", ", reached));
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
