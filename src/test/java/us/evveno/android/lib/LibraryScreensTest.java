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

import org.json.JSONArray;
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
import us.evveno.android.FeedbackActivity;
import us.evveno.android.R;
import us.evveno.android.util.ShareContentProvider;

/** The library's details screens as a user works them (the pager's in LibraryPagerScreenTest). */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    @Before
    @After
    public void reset() throws Exception {
        new LibraryManagerTest().reset();
        AppFlags.isDebugBuild = true;
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) throws InterruptedException {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        settle();
        return c.get();
    }

    static LibraryListFragment page(FragmentActivity activity, int index) {
        List<LibraryListFragment> pages = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LibraryListFragment) {
                pages.add((LibraryListFragment) f);
            }
        }
        return pages.get(index);
    }

    /** The texts of the list's rows (titles), skipping headers and footers. */
    static List<String> rows(LibraryListFragment fragment) throws Exception {
        ListView list = fragment.requireView().findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) >= 0) {
                out.add(title.getText().toString());
            }
        }
        return out;
    }

    private static Intent details(int group, long id) {
        return new Intent(RuntimeEnvironment.getApplication(), LibraryDetailsActivity.class)
                .putExtra("group", group).putExtra("id", id);
    }

    /** Taps the toolbar's menu item with this title. */
    public static void menu(FragmentActivity activity, int title) throws InterruptedException {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        String text = activity.getString(title);
        for (int i = 0; i < menu.size(); i++) {
            if (text.contentEquals(menu.getItem(i).getTitle())) {
                ((MenuItemImpl) menu.getItem(i)).invoke();
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void addAConstantThenDeleteIt() throws Exception {
        LibraryDatabase db = LibraryManagerTest.startAndWait();
        LibraryDetailsActivity activity = start(LibraryDetailsActivity.class, details(0, -1));
        type(activity, R.id.name, "g");
        type(activity, R.id.expression, "9.81");
        menu(activity, R.string.save);

        ConstantEntity g = LibraryManagerTest.inBackground(db, () -> db.constantDao().findByName("g", ""));
        assertEquals("9.81", g.expression);
        assertTrue(activity.isFinishing());

        activity = start(LibraryDetailsActivity.class, details(0, g.rowId));
        assertEquals("9.81", ((EditText) activity.findViewById(R.id.expression)).getText().toString());
        menu(activity, R.string.delete);
        assertNull(LibraryManagerTest.inBackground(db, () -> db.constantDao().findByName("g", "")));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAFunctionAndTestItWithXEquals2() throws Exception {
        LibraryDatabase db = LibraryManagerTest.startAndWait();
        LibraryDetailsActivity activity = start(LibraryDetailsActivity.class, details(1, -1));
        type(activity, R.id.name_field, "f");
        type(activity, R.id.params_field, "x");
        type(activity, R.id.expression_input, "x^2+1");
        menu(activity, R.string.test);

        FunctionEditFragment2 test = (FunctionEditFragment2)
                activity.getSupportFragmentManager().findFragmentByTag("test");
        ((EditText) test.requireView().findViewWithTag("arg0")).setText("2");
        String shown = null;
        for (int i = 0; i < 200 && (shown == null || !shown.contains("5")); i++) {
            settle();
            Node node = ((app.expr3.Expression) test.editor.getItems().get(0)).getNode();
            shown = node == null ? null : node.format(false);
        }
        assertEquals("5", shown);

        // back to the function and save it
        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();
        menu(activity, R.string.save);
        assertEquals("x^2+1", LibraryManagerTest.inBackground(db, () -> db.functionDao().getByName("f")).expression);
    }

    static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.contentEquals(t.getText())) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }


    @Test
    public void feedbackCarriesTheExpressionBeingEdited() throws Exception {
        LibraryManagerTest.startAndWait();
        LibraryDetailsActivity activity = start(LibraryDetailsActivity.class, details(0, -1));
        type(activity, R.id.name, "g");
        type(activity, R.id.expression, "9.81");
        settle();
        menu(activity, R.string.library_feedback_menu);

        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // the preview row the constant is edited in
        assertEquals("g=9.81", feedback.getStringExtra(FeedbackActivity.EXTRA_EXPRESSION));
    }
}
