package us.evveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import app.expr3.Expression;
import app.expr3.MathLayout;
import app.expr3.MathViewModel;
import app.math.render.LayoutBox;
import app.settings.LoaderInfo;
import app.settings.SettingsHelper;
import us.evveno.android.graph.GraphGesturesTest;
import us.evveno.android.kbd.Key;
import us.evveno.android.kbd.KeyboardView;
import us.evveno.android.lib.LibraryDatabase;
import us.evveno.android.lib.LibraryDetailsActivity;
import us.evveno.android.lib.LibraryManagerTest;
import us.evveno.android.lib.LibraryPagerActivity;
import us.evveno.android.lib.LibraryScreensTest;
import us.evveno.android.math.MathView;
import us.evveno.android.math.MathViewTest;

/** The calculator screen, used as a user would: the app keyboard, the buttons and the menus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CalcActivityTest {
    private ActivityController<CalcActivity> controller;
    private CalcActivity activity;

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(CalcActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    /** A real wait (Robolectric's SystemClock.sleep only moves its own clock). */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the worksheet compute in the background until what it shows stays the same. */
    private void settle() {
        MathViewModel model = new ViewModelProvider(activity).get(MathViewModel.class);
        String last = null;
        int stable = 0;
        for (int i = 0; i < 400 && stable < 5; i++) {
            pause(30);
            shadowOf(Looper.getMainLooper()).idle();
            LoaderInfo info = (LoaderInfo) model.getLoading().getValue();
            StringBuilder shown = new StringBuilder();
            boolean done = info != null && !info.running;
            for (Object row : activity.getExpression().getItems()) {
                done &= !((Expression) row).isDirty();
                shown.append(((Expression) row).getLayout()).append('\n');
            }
            stable = done && shown.toString().equals(last) ? stable + 1 : 0;
            last = shown.toString();
        }
    }

    private void press(String... labels) {
        KeyboardView keyboard = activity.findViewById(R.id.keyboard_main);
        for (String label : labels) {
            Key key = null;
            for (Object o : keyboard.getKeyboard().getKeys()) {
                if (((Key) o).label != null && label.equals(((Key) o).label.toString())) {
                    key = (Key) o;
                }
            }
            float x = key.getScaledLeft() + key.getScaledWidth() / 2f;
            float y = key.top + key.height / 2f;
            long now = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
                keyboard.dispatchTouchEvent(event);
                event.recycle();
            }
        }
        settle();
    }

    /** A finger taps the view at (x, y) through the window; the next tap comes after the double-tap time. */
    private void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        GraphGesturesTest.touch(view, MotionEvent.ACTION_DOWN, now, x, y);
        GraphGesturesTest.touch(view, MotionEvent.ACTION_UP, now + 50, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        settle();
    }

    /** The screen as a returning user finds it: the drawer closed. */
    private void openClosedDrawer() {
        SettingsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("openLeftDrawer", false).commit();
        open(new Intent());
    }

    /**
     * Each row's left, top and bottom in the window, where the screen draws it once its scrolling
     * has ended.
     */
    private float[][] rowsInWindow() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        MathLayout document = MathViewTest.document(activity.findViewById(R.id.mathView));
        float[][] rows = new float[document.getItems().size()][];
        for (int i = 0; i < rows.length; i++) {
            float[] at = inWindow(document.getItem(i));
            rows[i] = new float[]{at[0], at[1], at[1] + document.getItem(i).getHeight()};
        }
        return rows;
    }

    /** Where the screen draws the origin of a box of the worksheet, in the window. */
    private float[] inWindow(LayoutBox box) {
        MathView view = activity.findViewById(R.id.mathView);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float padding = 12 * view.getResources().getDisplayMetrics().density;
        return new float[]{at[0] + padding + box.getAbsoluteX(), at[1] + padding + box.getAbsoluteY() + view.getOffsetY()};
    }

    /** Long press on delete clears the worksheet. */
    private void clear() {
        activity.findViewById(R.id.buttonDelete).performLongClick();
        settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    private Expression row(int index) {
        return (Expression) activity.getExpression().getItem(index);
    }

    /** What MathView shows as the row's result. */
    private String result(int index) {
        return String.valueOf(row(index).getLayout());
    }

    /** Clicks the item of the toolbar submenu with that title; returns the item. */
    private MenuItem click(int menuId, int title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.app_toolbar)).getMenu();
        Menu sub = menu.findItem(menuId).getSubMenu();
        for (int i = 0; i < sub.size(); i++) {
            if (activity.getString(title).contentEquals(sub.getItem(i).getTitle())) {
                ((MenuBuilder) sub).performItemAction(sub.getItem(i), 0);
                return sub.getItem(i);
            }
        }
        throw new AssertionError("no item " + activity.getString(title));
    }

    private static Intent link(String query) {
        return new Intent(RuntimeEnvironment.getApplication(), CalcActivity.class)
                .setData(Uri.parse("https://example.invalid/app/calc?" + query));
    }

    @Test
    public void typedRowShowsItsResult() {
        open(new Intent());
        clear();
        press("2", "*", "(", "3", "+", "4", ")");
        assertEquals("2*(3+4)", row(0).getText());
        assertEquals("MRow [children=[MNumber [text=14]]]", result(0));
    }

    @Test
    public void symbolicAnswersAreDrawnAsMath() {
        open(new Intent());
        clear();
        press("ABC", "d", "αβγ", "123", "/", "ABC", "d", "x", "αβγ", "123", "(", "x", "^", "3", "+", "2", "x", ")");
        press("⏎", "x", "/", "(", "x", "+", "1", ")");
        assertEquals("d/dx(x^3+2x)\nx/(x+1)", activity.getExpression().getText());
        // 3x²+2: the exponent raised, not a text with ^
        assertEquals("MRow [children=[MRow [children=[MRow [children=[MNumber [text=3], MOperator [text=, form=Infix], "
                + "MSup [base=MIdentifier [text=x], superscript=MNumber [text=2]]]], MOperator [text=+, form=Infix], "
                + "MNumber [text=2]]]]]", result(0));
        // 1 − 1/(x+1): a negative term is a minus before its stacked fraction
        assertEquals("MRow [children=[MRow [children=[MNumber [text=1], MOperator [text=\u2212, form=Infix], MFrac [numerator="
                + "MRow [children=[MNumber [text=1]]], denominator=MRow [children=[MRow [children=[MIdentifier [text=x]]], "
                + "MOperator [text=+, form=Infix], MNumber [text=1]]]]]]]]", result(1));
    }

    @Test
    public void numberFormatMenuReformatsTheRows() {
        open(new Intent());
        clear();
        press("1", "/", "3", "+", "1", "/", "6");
        assertEquals("MRow [children=[MFrac [numerator=MNumber [text=1], denominator=MNumber [text=2]]]]", result(0));
        menu(R.id.menuNumberDec);
        assertEquals("MRow [children=[MNumber [text=0.5]]]", result(0));
        // "More" opens the calculator's section of the settings
        menu(R.id.menuCalcMore);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("calc", settings.getAction());
    }

    @Test
    public void toolbarShowsTheAngleChosenInSettings() {
        open(new Intent());
        Toolbar toolbar = activity.findViewById(R.id.app_toolbar);
        assertEquals("RAD", toolbar.getMenu().findItem(R.id.menuTrigMode).getTitle().toString());
        // "More" opens the settings over the calculator; Degrees there, then back
        menu(R.id.menuCalcMore);
        controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsScreenTest.choose((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings),
                "trigMode", "degrees");
        controller.restart().resume();
        settle();
        assertEquals("DEG", toolbar.getMenu().findItem(R.id.menuTrigMode).getTitle().toString());
    }

    @Test
    public void angleToggleSwitchesDegreesAndRadians() {
        open(new Intent());
        clear();
        press("sin", "9", "0", ")");
        assertFalse(result(0).contains("[text=1]"));
        menu(R.id.menuTrigMode);
        assertEquals("MRow [children=[MNumber [text=1]]]", result(0));
    }

    @Test
    public void complexMenuShowsPolarForm() {
        open(new Intent());
        clear();
        press("√", "-", "4", ")");
        assertEquals("MRow [children=[MNumber [text=2i]]]", result(0));
        menu(R.id.menuComplexPolar);
        assertEquals("MRow [children=[MNumber [text=2∠1.5707963267949]]]", result(0));
    }

    @Test
    public void addMoveAndClearRows() {
        open(new Intent());
        clear();
        press("1", "+", "1");
        activity.findViewById(R.id.fabAdd).performClick();
        settle();
        press("3", "*", "3");
        // the enter key adds a row after the selected one
        press("⏎", "5");
        assertEquals("1+1\n3*3\n5", activity.getExpression().getText());
        assertEquals(2, activity.getExpression().getSelectedIndex());
        assertEquals("MRow [children=[MNumber [text=9]]]", result(1));
        clear();
        assertEquals(1, activity.getExpression().size());
        assertEquals("", row(0).getText());
    }

    private boolean errorDialogShown() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ErrorDialogFragment) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rowWithAnUnknownFunctionShowsTheErrorButtonAndDialog() {
        open(new Intent());
        clear();
        press("ABC", "q", "q", "(", "x", ")");
        assertEquals("Unknown function: qq", row(0).getError().cause.getMessage());
        // the row's error button stands right after the row: tap along the top of the sheet
        View sheet = activity.findViewById(R.id.mathView);
        for (int y = 4; y < sheet.getHeight() / 2 && !errorDialogShown(); y += 12) {
            for (int x = 4; x < sheet.getWidth() && !errorDialogShown(); x += 16) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
                long now = SystemClock.uptimeMillis();
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    MotionEvent event = MotionEvent.obtain(now, now + 20, action, x, y, 0);
                    sheet.dispatchTouchEvent(event);
                    event.recycle();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertTrue(errorDialogShown());
    }

    @Test
    public void historySurvivesRecreation() {
        open(new Intent());
        clear();
        press("6", "*", "7");
        controller.recreate();
        activity = controller.get();
        settle();
        assertEquals("6*7", activity.getExpression().getText());
        assertEquals("MRow [children=[MNumber [text=42]]]", result(0));
    }

    @Test
    public void linkSetsARowAndItsFormats() {
        open(link("e=sin(90)&e=1/4&nf=d&tm=d"));
        // the link's rows follow the empty row that a cleared worksheet keeps
        assertEquals("\nsin(90)\n1/4", activity.getExpression().getText());
        assertEquals("MRow [children=[MNumber [text=1]]]", result(1));
        assertEquals("MRow [children=[MNumber [text=0.25]]]", result(2));
    }

    @Test
    public void viewLinkReachesTheCalculatorThroughStartActivity() {
        SettingsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("acceptedTerms", "accepted-v2-2026-01-01").commit();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/app/calc?e=7*6"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(StartActivity.class.getName(), target.name);
        Robolectric.buildActivity(StartActivity.class, view.setClassName(target.packageName, target.name)).setup();
        open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("7*6", row(1).getText());
        assertEquals("MRow [children=[MNumber [text=42]]]", result(1));
    }

    @Test
    public void saveAsTextSharesTheRows() throws Exception {
        // a text receiver for the share list
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        android.content.pm.ResolveInfo receiver = new android.content.pm.ResolveInfo();
        receiver.activityInfo = new android.content.pm.ActivityInfo();
        receiver.activityInfo.packageName = "example.notes";
        receiver.activityInfo.name = "example.notes.Receive";
        receiver.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        receiver.activityInfo.applicationInfo.packageName = "example.notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, receiver);
        open(new Intent());
        clear();
        press("1", "+", "2", "⏎", "3");

        MenuItem asText = click(R.id.menuSave, R.string.save_as_text_menu);
        ((MenuBuilder) asText.getSubMenu()).performItemAction(asText.getSubMenu().getItem(0), 0);
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("1+2\n3", shared.getStringExtra(Intent.EXTRA_TEXT));
        // the worksheet's text is also served as the share provider's "Text" item
        Uri text = us.evveno.android.util.ShareContentProvider.createShareIntent("Text", "text/plain")
                .getParcelableExtra(Intent.EXTRA_STREAM);
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(text);
             android.content.ContentProviderClient client = activity.getContentResolver().acquireContentProviderClient(text)) {
            us.evveno.android.lib.LibraryPagerScreenTest.waitForWriter(client.getLocalContentProvider());
            assertEquals("1+2\n3", new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadFromLibraryOrTextTakesTheChosenRows() throws Exception {
        open(new Intent());
        click(R.id.menuLoad, R.string.load_from_library_menu);
        Intent library = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(us.evveno.android.lib.LibraryPagerActivity.class.getName(), library.getComponent().getClassName());
        shadowOf(activity).receiveResult(library, android.app.Activity.RESULT_OK,
                new Intent().putExtra("history", "5*5\n2+2"));
        settle();
        assertEquals("5*5\n2+2", activity.getExpression().getText());
        assertEquals("MRow [children=[MNumber [text=25]]]", result(0));

        // as text: a file chosen in the content picker
        java.io.File file = new java.io.File(activity.getCacheDir(), "rows.txt");
        try (java.io.FileWriter out = new java.io.FileWriter(file)) {
            out.write("7*6");
        }
        click(R.id.menuLoad, R.string.load_as_text_menu);
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
        assertEquals("7*6", activity.getExpression().getText());
        assertEquals("MRow [children=[MNumber [text=42]]]", result(0));
    }

    @Test
    public void rowsSavedToTheLibraryLoadBack() throws Exception {
        new LibraryScreensTest().reset();
        open(new Intent());
        clear();
        press("6", "*", "7", "⏎", "1", "+", "1");
        click(R.id.menuSave, R.string.save_to_library_menu);
        // the library in save mode: its add button opens a new entry holding the rows, named and saved there
        LibraryPagerActivity library = LibraryScreensTest.start(LibraryPagerActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        library.findViewById(R.id.actionButton).performClick();
        LibraryDetailsActivity details = LibraryScreensTest.start(LibraryDetailsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ((EditText) details.findViewById(R.id.name)).setText("rows");
        LibraryScreensTest.menu(details, R.string.save);
        LibraryDatabase db = LibraryDatabase.getInstance(activity);
        String saved = LibraryManagerTest.inBackground(db,
                () -> db.expressionDao().findExpression("rows", "e")).expression;

        clear();
        // opening "rows" in the library returns its text (LibraryPagerScreenTest): the calculator loads it
        click(R.id.menuLoad, R.string.load_from_library_menu);
        shadowOf(activity).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(),
                android.app.Activity.RESULT_OK, new Intent().putExtra("history", saved));
        settle();
        assertEquals("6*7\n1+1", activity.getExpression().getText());
        assertEquals("MRow [children=[MNumber [text=42]]]", result(0));
    }

    @Test
    public void anUnlicensedInstallKeepsTenRows() {
        open(new Intent());
        clear();
        for (int i = 0; i < 12; i++) {
            activity.findViewById(R.id.fabAdd).performClick();
        }
        settle();
        assertEquals(10, activity.getExpression().size());
    }

    @Test
    public void anUnlicensedInstallSharesTheFormatsOfItsWorkspaces() {
        SettingsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("workspaceSettings", true).commit();
        open(new Intent());
        menu(R.id.menuNumberDec);
        activity.getWorkspaceSwitchView().setSelected(2);
        settle();
        assertEquals(2, activity.getCurrentWorkspace());
        assertSame(SettingsHelper.getPrefs(activity), SettingsHelper.getWorkspacePrefs(activity, 2));
        assertEquals("decimal", SettingsHelper.getWorkspacePrefs(activity, 2).getString("numberFormat", null));
        clear();
        press("1", "/", "4");
        assertEquals("MRow [children=[MNumber [text=0.25]]]", result(0));
        // each workspace keeps its own rows
        activity.getWorkspaceSwitchView().setSelected(1);
        settle();
        assertEquals("1+2^3*3/2-1", activity.getExpression().getText());
        activity.getWorkspaceSwitchView().setSelected(2);
        settle();
        assertEquals("1/4", activity.getExpression().getText());
    }

    @Test
    public void aWorkspaceOpenedForTheFirstTimeShowsOnlyItsOwnRow() {
        openClosedDrawer();
        clear();
        press("1", "2", "*", "1", "2");
        ViewGroup tabs = activity.findViewById(R.id.workspaceSwitchView);
        tap(tabs.getChildAt(1), 10, 10);
        assertEquals(2, activity.getCurrentWorkspace());
        assertEquals("//workspace 2", activity.getExpression().getText());
        tap(tabs.getChildAt(0), 10, 10);
        assertEquals("12*12", activity.getExpression().getText());
    }

    @Test
    public void fourShortRowsLieInTheWorksheetAboveTheKeyboard() throws Exception {
        openClosedDrawer();
        clear();
        press("1", "0", "+", "1", "⏎", "2", "*", "3", "⏎", "4", "-", "7", "⏎", "5", "/", "2");
        View sheet = activity.findViewById(R.id.bottomSheet);
        View worksheet = activity.findViewById(R.id.mathView);
        int[] at = new int[2];
        worksheet.getLocationInWindow(at);
        int top = at[1];
        sheet.getLocationInWindow(at);
        float[][] rows = rowsInWindow();
        assertEquals(4, rows.length);
        for (float[] row : rows) {
            assertTrue(row[1] + " >= " + top, row[1] >= top);
            assertTrue(row[2] + " <= " + at[1], row[2] <= at[1]);
            // 11, 6, -3 and 5/2 start at one x
            assertEquals(rows[0][0], row[0], 0);
        }
        // the keyboard hidden, the rows stay inside the worksheet
        press("hide");
        assertEquals(View.GONE, sheet.getVisibility());
        rows = rowsInWindow();
        for (float[] row : rows) {
            assertTrue(row[1] + " >= " + top, row[1] >= top);
            assertTrue(row[2] + " <= " + (top + worksheet.getHeight()), row[2] <= top + worksheet.getHeight());
        }
    }

    @Test
    public void aTapSelectsARowAndPlacesTheCaretInItsFormula() throws Exception {
        openClosedDrawer();
        clear();
        press("1", "+", "1", "⏎", "sin", "x", ")");
        EditText field = activity.findViewById(R.id.exprText);
        View window = activity.getWindow().getDecorView();
        float[][] rows = rowsInWindow();
        tap(window, rows[0][0] + 10, rows[0][1] + 10);
        assertEquals(0, activity.getExpression().getSelectedIndex());
        assertEquals("1+1", field.getText().toString());
        tap(window, rows[1][0] + 10, rows[1][1] + 10);
        assertEquals("sin(x)", field.getText().toString());
        assertEquals(6, field.getSelectionStart());
        // a tap on the left of the x of sin(x) puts the caret before it
        LayoutBox x = null;
        for (Object box : MathViewTest.document(activity.findViewById(R.id.mathView)).getItem(1).getElements()) {
            if (((LayoutBox) box).getLeftIndex() == 4) x = (LayoutBox) box;
        }
        float[] at = inWindow(x);
        tap(window, at[0] + x.getBounds().left + x.getBounds().width() / 4, at[1] + x.getBounds().centerY());
        assertEquals(4, field.getSelectionStart());
    }
}
