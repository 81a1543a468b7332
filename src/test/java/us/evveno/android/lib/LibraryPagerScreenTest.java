package us.evveno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.entries.ConstantEntity;
import app.entries.ExpressionEntity;
import app.settings.AppFlags;
import eval.Node;
import us.evveno.android.R;
import us.evveno.android.util.ShareContentProvider;

/** The library pager as a user works it: lists, the in-use switch, open mode, Import and Share library. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPagerScreenTest {

    @Before
    @After
    public void reset() throws Exception {
        new LibraryScreensTest().reset();
    }
    private static Intent pager(int group) {
        return new Intent(RuntimeEnvironment.getApplication(), LibraryPagerActivity.class).putExtra("group", group);
    }

    @Test
    public void firstOpenListsTheShippedConstantsAndFunctions() throws Exception {
        // the app's start has imported them (the reset waits for it), nothing else has opened the library
        LibraryPagerActivity activity = LibraryScreensTest.start(LibraryPagerActivity.class, pager(0));

        List<String> constants = LibraryScreensTest.rows(LibraryScreensTest.page(activity, 0));
        assertTrue(constants.toString(), constants.contains("c[0]=299792458"));
        assertEquals(5, constants.size());
        List<String> functions = LibraryScreensTest.rows(LibraryScreensTest.page(activity, 1));
        assertTrue(functions.toString(), functions.contains("hypot(a,b)"));
    }

    @Test
    public void theSwitchTakesAConstantOutOfUse() throws Exception {
        LibraryDatabase db = LibraryManagerTest.startAndWait();
        LibraryPagerActivity activity = LibraryScreensTest.start(LibraryPagerActivity.class, pager(0));
        LibraryListFragment constants = LibraryScreensTest.page(activity, 0);
        LibraryScreensTest.rows(constants);
        ListView list = constants.requireView().findViewById(android.R.id.list);
        CheckBox inUse = list.getChildAt(LibraryScreensTest.rowOf(list, "c[0]=299792458")).findViewById(R.id.action);
        assertTrue(inUse.isChecked());

        inUse.performClick();
        LibraryScreensTest.settle();
        assertEquals("Not in use in the calculator", ShadowToast.getTextOfLatestToast());
        assertEquals(1, LibraryManagerTest.inBackground(db, () -> db.constantDao().findByName("c", "0")).status);
    }

    @Test
    public void openingASavedExpressionReturnsItAsHistory() throws Exception {
        LibraryDatabase db = LibraryManagerTest.startAndWait();
        ExpressionEntity rows = new ExpressionEntity();
        rows.name = "rows";
        rows.type = "e";
        rows.expression = "{\"expressions\":[]}";
        LibraryManagerTest.inBackground(db, () -> db.expressionDao().insertExpression(rows));
        LibraryPagerActivity activity = LibraryScreensTest.start(LibraryPagerActivity.class,
                pager(2).putExtra("action", "open").putExtra("type", "e"));
        LibraryListFragment saved = LibraryScreensTest.page(activity, 0);
        assertEquals("[rows]", LibraryScreensTest.rows(saved).toString());

        ListView list = saved.requireView().findViewById(android.R.id.list);
        int row = LibraryScreensTest.rowOf(list, "rows");
        list.performItemClick(list.getChildAt(row), list.getFirstVisiblePosition() + row,
                list.getItemIdAtPosition(list.getFirstVisiblePosition() + row));
        LibraryScreensTest.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(rows.expression, shadowOf(activity).getResultIntent().getStringExtra("history"));
        assertTrue(activity.isFinishing());
    }

    /**
     * Robolectric's pipe is a temporary file, so a reader sees only what the provider's writer
     * thread has written yet: waits for that thread before reading.
     */
    public static void waitForWriter(android.content.ContentProvider provider) throws Exception {
        Field executor = ShareContentProvider.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(provider)).submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void importAndShareFromTheMenu() throws Exception {
        LibraryDatabase db = LibraryManagerTest.startAndWait();
        LibraryPagerActivity activity = LibraryScreensTest.start(LibraryPagerActivity.class, pager(0));
        LibraryScreensTest.menu(activity, R.string.library_import_menu);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        File file = new File(activity.getCacheDir(), "in.txt");
        Files.write(file.toPath(), "def r = 5\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            LibraryScreensTest.settle();
        }
        assertEquals("Imported 1 entries", ShadowToast.getTextOfLatestToast());
        assertEquals(" 5", LibraryManagerTest.inBackground(db, () -> db.constantDao().findByName("r", "")).expression);

        // Share library: the menu's share intent streams the library
        // (the provider keeps its intent in appcompat's package-private chooser model)
        Method get = Class.forName("androidx.appcompat.widget.ActivityChooserModel")
                .getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, activity, "share_history_library.xml");
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent shareIntent = (Intent) getIntent.invoke(model);
        assertEquals(Intent.ACTION_SEND, shareIntent.getAction());
        Uri uri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        // the provider serves the library (ShareEntry) under that name
        assertEquals(ShareContentProvider.buildUri("Library"), uri);
        ShareContentProvider provider =
                Robolectric.setupContentProvider(ShareContentProvider.class, uri.getAuthority());
        assertEquals("text/plain", activity.getContentResolver().getType(uri));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            waitForWriter(provider);
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(json.toString(), json.getJSONArray("constants").toString().contains("\"name\":\"c\""));
        }
    }
}
