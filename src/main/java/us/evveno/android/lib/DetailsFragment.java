/*
 * Provides the shared base for the library detail screens, each of which edits one database row.
 * newInstance picks the subclass by group and stores group and id in the arguments.
 * onActivityCreated wires the math preview to a MathViewModel, and onResume installs the
 * subclass's render strategy and redraws. Subclasses fill their fields through restoreValues,
 * clearFields and loadRecord, and supply insertRow, updateRow, deleteRow and findExistingId. The
 * save and delete menu listeners run those row methods inside database.execute and post toasts and
 * field changes back with runOnUiThread. The "id" argument is the single source of the record id:
 * loadRecordId re-derives recordId and isNew from it, and lastText is shared by the text watchers
 * so an unchanged formula is skipped.
 */
package us.evveno.android.lib;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.engine.FormatSettings;

import editor.BaseEditor;

import app.startup.KeyboardStateController;

import app.expr3.Expression;
import app.expr3.MathViewModel;
import app.expr3.RenderStrategy;
import app.expr3.UndoableExpressionList;

import us.evveno.android.R;

import app.settings.AppFlags;
import app.settings.ErrorInfo;
import app.settings.LoaderInfo;
import app.settings.PreferencesWrapper;
import app.settings.SettingsHelper;

import bottomsheet.BottomSheetController;

import us.evveno.android.ErrorDialogFragment;
import us.evveno.android.math.MathView;

import java.util.List;

/**
 * Base for the library detail screens. Subclasses supply the fields and the row operations. This
 * class handles the math preview, saved state and the save and delete menu actions, and runs
 * database work through execute.
 */
public abstract class DetailsFragment extends Fragment
        implements BottomSheetController.Listener {
    private MathView mathView;
    private View errorButton;
    /**
     * True when recordId is negative; it chooses insert over update, clearing over loading, and
     * what delete does.
     */
    protected boolean isNew;
    protected UndoableExpressionList editor;
    /**
     * Null unless a subclass creates one; every use here checks for null first.
     */
    protected EditorWatcher keyboard;
    /**
     * Set when onActivityCreated finds no view; onResume, onSaveInstanceState and subclasses then
     * skip their view work.
     */
    protected boolean noView = false;
    protected ProgressBar progressBar;
    /**
     * Read from the "dualPane" argument; when false, a successful save or delete, or deleting a
     * new record, finishes the activity.
     */
    boolean dualPane;
    /**
     * Copy of the "id" argument, refreshed by loadRecordId; a negative value marks a record not
     * yet stored.
     */
    long recordId;
    /**
     * Last error reported by the loader; the error button shows it when tapped.
     */
    protected ErrorInfo error;
    LibraryDatabase database;
    KeyboardStateController.KeyboardListener mathSettings;
    MathViewModel viewModel;
    /**
     * Last formula sent to an editor list; watchers compare against it so the same text is not set
     * and rendered twice.
     */
    String lastText = "";

    /**
     * Maps group 0, 1 and 2 to the three detail fragments and throws for any other value; for
     * example newInstance(0, -1) gives an ExpressionFragment that opens as a new record because
     * its id is negative.
     */
    static DetailsFragment newInstance (int group, long id) {
        DetailsFragment fragment;
        switch (group) {
            case 0:
                fragment = new ExpressionFragment();
                break;
            case 1:
                fragment = new FunctionEditFragment();
                break;
            case 2:
                fragment = new ExpressionDetailsFragment();
                break;
            default:
                throw new IllegalStateException("Invalid group: " + group);
        }

        Bundle args = new Bundle();
        args.putInt("group", group);
        args.putLong("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    protected abstract void onFormulaEntered (String formula);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootView = getView();
        if (rootView == null) {
            noView = true;
            return;
        }

        Bundle args = requireArguments();
        dualPane = args.getBoolean("dualPane", false);
        progressBar = rootView.findViewById(R.id.progress);
        errorButton = rootView.findViewById(R.id.errorButton);
        // The listener reads the field at tap time, so it shows whatever error the loading
        // observer stored last.
        errorButton.setOnClickListener((x) -> showError(error));
        mathView = (MathView) rootView.findViewById(R.id.mathView);
        mathView.setMathViewListener(createMathListener());

        // The view model is scoped to this fragment, so it and its LiveData survive recreation of
        // the view.
        viewModel = new ViewModelProvider(this).get(MathViewModel.class);
        viewModel.setOptions(AppFlags.xmlConfig);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        viewModel.setDisplayMetrics(metrics);
        viewModel.setConfig(mathView.getMathStyle());
        // Each result list is drawn with the editor's selected index, so a subclass must set
        // editor before results arrive.
        viewModel.getResults().observe(getViewLifecycleOwner(), (stack) -> {
            mathView.setMathList((List) stack, editor.getSelectedIndex());
        });
        viewModel.getLoading().observe(
                getViewLifecycleOwner(),
                (state) -> {
                    // A null state leaves the progress bar, the error button and the stored error
                    // as they were.
                    LoaderInfo loader = state;
                    if (loader != null) {
                        if (progressBar != null) {
                            progressBar.setVisibility(
                                    loader.running ? View.VISIBLE : View.GONE);
                        }
                        if (errorButton != null) {
                            errorButton.setVisibility(
                                    loader.errorInfo != null ? View.VISIBLE : View.GONE);
                            // Stored together with the visibility change, so a cleared errorInfo
                            // also clears what the button would show.
                            error = loader.errorInfo;
                        }
                    }
                });
        database = LibraryDatabase.getInstance(requireActivity());

    }

    /**
     * Writes the id back into the arguments before reloading, so recordId and isNew always come
     * from the arguments; setRecordId(-1L) turns the screen back into a new record.
     */
    private void setRecordId(long id) {
        requireArguments().putLong("id", id);
        loadRecordId();
    }

    void onRecordSaved(long id) {
        if (isNew) {
            setRecordId(id);
        } else {
            deleteRow(id);
        }
        saveRecord(!dualPane);
    }

    /**
     * loadRecordId runs first so that isNew is correct for resetOrLoad. Values saved by
     * onSaveInstanceState win over the database, which keeps unsaved edits across recreation; with
     * no saved values a new record is cleared and an existing one is loaded.
     */
    protected void restoreState (Bundle savedInstanceState) {
        loadRecordId();
        if (savedInstanceState != null) {
            ContentValues restored = savedInstanceState.getParcelable("values");
            if (restored != null) {
                restoreValues(restored);
                return;
            }
        }
        resetOrLoad();
    }

    /**
     * Helper method for restoring values in EditText fields.
     * @param view the EditText view
     * @param value the value to set
     */
    protected void setTextSafely (EditText view, String value) {
        // A null value becomes empty text, and the caret is placed after the last character.
        String text = value != null ? value : "";
        Editable editable = view.getEditableText();
        // The content is replaced inside the existing editable, so the field's text watchers fire
        // for this change.
        editable.replace(0, editable.length(), text);
        view.setSelection(editable.length());
    }

    /**
     * Called from execute, so the toasts are posted with runOnUiThread. An insert succeeds
     * when id > 0, and an update succeeds when at least one row changed.
     */
    private void saveRecord(boolean finishActivity) {
        // Insert path: the new id is written back through setRecordId, so a later save in a dual
        // pane updates this row instead of inserting it again.
        if (isNew) {
            long id = insertRow();
            Log.i("DetailsFragment", "inserted row: " + id);
            FragmentActivity activity = requireActivity();
            if (id > 0) {
                setRecordId(id);
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, R.string.saved,
                            Toast.LENGTH_SHORT).show();
                });
                if (finishActivity) {
                    activity.finish();
                }
            } else {
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, R.string.saveFailed,
                            Toast.LENGTH_LONG).show();
                });
            }
        } else {
            // Update path: zero changed rows counts as a failure.
            int rows = updateRow();
            Log.i("DetailsFragment", "updated rows: " + rows);
            FragmentActivity activity = requireActivity();
            if (rows > 0) {
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, R.string.saved,
                            Toast.LENGTH_SHORT).show();
                });
                if (finishActivity) {
                    activity.finish();
                }
            } else {
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, R.string.saveFailed,
                            Toast.LENGTH_LONG).show();
                });
            }
        }
    }

    /**
     * The defaults report failure: 0 rows updated, -1 from insertRow and findExistingId, 0 rows
     * deleted. Subclasses override them, and the menu listeners call them inside database.execute.
     */
    int updateRow() {
        return 0;
    }

    /**
     * Called on the UI thread when findExistingId returns a row other than the one being edited.
     */
    protected void onDuplicateName(long id) { }

    /**
     * -1 means no conflicting row; any other value that differs from recordId blocks the save.
     */
    long findExistingId() {
        return -1;
    }

    void resetOrLoad() {
        if (isNew) {
            clearFields();
        } else {
            loadRecord();
        }
    }

    void loadRecord() { }

    long getRecordId() {
        // A missing id argument yields -1, which loadRecordId treats as a new record.
        return requireArguments().getLong("id", -1);
    }

    long insertRow() {
        return -1L;
    }

    int deleteRow(long id) {
        return 0;
    }

    int getGroup() {
        // A missing group falls back to 0.
        return requireArguments().getInt("group", 0);
    }

    /**
     * These three work on the subclass's fields; collectValues must produce the keys that
     * restoreValues reads back.
     */
    abstract void restoreValues(ContentValues values);
    abstract void clearFields();
    abstract ContentValues collectValues();

    // BottomSheetController.Listener implementation

    @Override
    public void setCursorPosition(int top, int bottom) {
        mathView.setBottomHeights(top, bottom);
    }

    // MathView callbacks

    class MathListener implements MathView.MathViewListener {

        @Override
        public void onItemTap(int row) {

        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
            // Only the list order changes here; unlike a drop, no render follows.
            editor.move(fromPosition, toPosition);
        }

        @Override
        public void onItemDropped(int row) {
            // Removes the row, then renders again so the view's list is rebuilt from the editor.
            editor.removeAt(row);
            refreshMath(editor);
        }

        @Override
        public void onMathChanged() {

        }

        @Override
        public void onSelectionChanged(int rowCount, boolean userAction) {
            // Only user-driven selections with a non-negative row move the keyboard's field focus;
            // programmatic changes and negative counts are ignored.
            if (userAction && rowCount >= 0 && keyboard != null) {
                keyboard.selectField(rowCount, null);
            }
        }

        @Override
        public void onNodeSelected(String tag, int a, int b) {
        }

        @Override
        public void onRangeChanged(int a, int b, int c, int d) {

        }

    }


    /**
     * Renders the expression list in the math view.
     */
    protected void refreshMath (UndoableExpressionList expr) {
        viewModel.render(expr.getItems());
    }

    /**
     * Subclasses may override this to supply their own listener.
     */
    protected MathListener createMathListener() {
        return new MathListener();
    }

    @Override
    public void onPause() {
        // Zoom is stored in workspace settings 0, the same settings onResume reads back with
        // loadState. The guard covers the case where no view was created.
        if (mathView != null) {
            PreferencesWrapper config = SettingsHelper.getWorkspaceSettings(requireActivity(), 0);
            mathView.saveZoom(config);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a view there is no math view to configure.
        if (noView) {
            return;
        }

        // Settings are re-read on every resume, and a fresh render strategy is installed before
        // the redraw at the end, so rendering uses the current settings.
        PreferencesWrapper config = SettingsHelper.getWorkspaceSettings(requireActivity(), 0);
        FormatSettings calcConfig = createEditorConfig(config);
        RenderStrategy loader = createEditorController(calcConfig);
        viewModel.setLoader(loader);
        mathView.loadState(config);
        // Visual editing follows the rounded flag of the subclass's config.
        mathView.setVisualEditing(calcConfig.isRounded());
        // Passed again after loadState and setVisualEditing, so the view model gets the style as
        // it stands now.
        viewModel.setConfig(mathView.getMathStyle());

        if (keyboard != null) {
            keyboard.setPrecision(calcConfig.getPrecision());
            keyboard.setHidden(calcConfig.isHidden());
        }
        // Redraws with the new loader; editor must be non-null by this point.
        refreshMath(editor);
    }

    protected abstract FormatSettings createEditorConfig(PreferencesWrapper config);
    protected abstract RenderStrategy createEditorController(FormatSettings calcConfig);

    /**
     * Appends to any existing filters instead of replacing them: a field with one filter that gets
     * two more ends up with three, the old one first.
     */
    void addFilters (EditText textField, InputFilter ...newFilters) {
        InputFilter[] filters = textField.getFilters();
        if (filters == null || filters.length == 0) {
            textField.setFilters(newFilters);
        } else {
            InputFilter[] merged = new InputFilter[filters.length + newFilters.length];
            System.arraycopy(filters, 0, merged, 0, filters.length);
            System.arraycopy(newFilters, 0, merged, filters.length, newFilters.length);
            textField.setFilters(merged);
        }
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Skipped without a view, since collectValues reads the fields; restoreState later reads
        // this same "values" key.
        if (!noView) {
            savedInstanceState.putParcelable("values", collectValues());
        }
    }

    /**
     * Checks if the input values are valid.
     * @return true if valid
     */
    boolean validate() {
        // The default accepts everything; SaveListener calls it on the UI thread before any
        // database work.
        return true;
    }

    // Options menu

    /**
     * Removes current record from the database.
     */
    final class DeleteListener implements MenuItem.OnMenuItemClickListener {
        /**
         * A record never stored has nothing to delete, so a dual pane just clears its fields and a
         * single pane closes. Otherwise the row is deleted on the database thread and the outcome
         * is applied on the UI thread; on success setRecordId(-1L) turns the screen into a new
         * record.
         */
        public boolean onMenuItemClick (MenuItem item) {
            if (isNew) {
                if (dualPane) {
                    clearFields();
                } else {
                    requireActivity().finish();
                }
            } else {
                database.execute(() -> {
                    int rows = deleteRow(recordId);
                    Log.i("DetailsFragment", "deleted rows: " + rows);
                    FragmentActivity activity = requireActivity();
                    if (rows > 0) {
                        activity.runOnUiThread(() -> {
                            clearFields();
                            setRecordId(-1L);
                            Toast.makeText(activity, R.string.deleted,
                                    Toast.LENGTH_SHORT).show();
                            if (!dualPane) {
                                activity.finish();
                            }
                        });
                    } else {
                        activity.runOnUiThread(() -> {
                            Toast.makeText(activity, R.string.deleteFailed,
                                    Toast.LENGTH_LONG).show();
                        });
                    }
                });

            }
            // Returns true so the click counts as handled.
            return true;
        }
    }

    /**
     * Saves the current record in the database.
     */
    final class SaveListener implements MenuItem.OnMenuItemClickListener {
        public boolean onMenuItemClick (MenuItem item) {
            // validate runs first on the UI thread, and then the duplicate check and the save run
            // together in database.execute. A match is a conflict only when it is another row: for
            // a new record (recordId -1) any found id, say 7, blocks the save, while editing row 7
            // and finding 7 lets the update go through.
            if (validate()) {
                database.execute(() -> {
                        long id = findExistingId();
                        if (id != -1 && id != recordId) {
                            requireActivity().runOnUiThread(() ->
                                    onDuplicateName(id));
                        } else {
                            saveRecord(!dualPane);
                        }
                    });
            } else {
                Toast.makeText(requireActivity(), R.string.invalidInput,
                        Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }

    /**
     * Shows the error dialog for the given error.
     */
    private void showError (ErrorInfo e) {
        // A null error shows nothing.
        if (e != null) {
            ErrorDialogFragment.newInstance(e, requireView().getRootView()).show(getChildFragmentManager(), null);
        }
    }

    private void loadRecordId () {
        // isNew follows from the sign of the id: -1 (no id yet) is new, while 0 or more is an
        // existing row.
        recordId = getRecordId();
        isNew = recordId < 0;
    }

    /**
     * Keeps the expression list in sync with the text field.
     */
    final class EditorWatcher extends BaseEditor {
        /**
         * The field whose focus gates input, deletion and navigation in the overrides below.
         */
        private final EditText textField;

        EditorWatcher (UndoableExpressionList editor, EditText textField) {
            super(editor);
            this.textField = textField;
        }

        @Override
        public void commitChanges() {
            refreshMath(editor);
        }

        // TextWatcher implementation

        @Override
        public void afterTextChanged(Editable text) {
            Editable editable = textField.getText();
            String formula = editable.toString();
            // The field's own text is read instead of the argument. The formula goes to holder
            // only when it differs from lastText. When the field has a caret (getSelectionEnd
            // gives -1 otherwise), its end becomes an empty selection in the current expression;
            // for example, a caret at 3 sets both start and end to 3.
            if (!lastText.equals(formula) && holder != null) {
                holder.setText(formula, false);
                int pos = Selection.getSelectionEnd(editable);
                if (pos != -1) {
                    Expression expr = (Expression) holder.current();
                    expr.setSelStart(pos);
                    expr.setSelEnd(pos);
                }
                // holder is cast to UndoableExpressionList for rendering, so it must be one.
                refreshMath((UndoableExpressionList) holder);
                lastText = formula;
            }
        }

        public void setItemPadding(int topHeight, int bottomHeight) {
            mathView.setItemPadding(topHeight, bottomHeight);
        }

        public void submitFormula (String formula, int caretPos) {
            onFormulaEntered(formula);
        }

        @Override
        public boolean allowsNavigation() {
            // Each of these three gates returns false while the text field lacks focus, so keys
            // reach only the focused field; when the field has focus, the base class decides.
            if (! textField.hasFocus()) {
                return false;
            }
            return super.allowsNavigation();
        }
        @Override
        public boolean acceptsDeletion() {
            if (! textField.hasFocus()) {
                return false;
            }
            return super.acceptsDeletion();
        }
        @Override
        public boolean acceptsInput() {
            if (! textField.hasFocus()) {
                return false;
            }
            return super.acceptsInput();
        }
    }

    static final class IdentifierFilter extends LoginFilter.UsernameFilterGeneric {
        /**
         * While false, only letters pass; when true, ASCII digits and underscore pass as well.
         */
        boolean allowDigits = false;

        IdentifierFilter () {
            // Passing false to the LoginFilter constructor drops rejected characters instead of
            // keeping them.
            super(false);
        }

        @Override
        public boolean isAllowed(char c) {
            return Character.isLetter(c)
                    || (allowDigits && ((c >= '0' && c <= '9') || c == '_'));
        }
    }
}
