/*
 * Edits one stored constant, with name, subscript, expression and description fields, on top of
 * DetailsFragment's save, delete and preview flow. Each edit to the name, subscript or expression
 * rebuilds a formula of the form name[sub]=expr, sets it on the editor and renders it again
 * through ExpressionLoader, which parses that single expression against the library's table. Rows
 * are read and written through ConstantDao: loadRecord observes one row, while insertRow,
 * updateRow, deleteRow and findExistingId run on the database thread through the base menu
 * listeners. validate combines the field validators with a check against built-in function names,
 * and the expression check needs the loader that onResume installs.
 */
package us.evveno.android.lib;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.lifecycle.LiveData;

import app.engine.FormatSettings;

import app.context.SolutionContext;

import editor.KeyboardFilter;

import plot.ExpressionEngine;

import app.entries.ConstantEntity;

import eval.EvalContext;
import eval.Node;

import expr.NamedFunction;

import config.ExpressionParser;
import config.FunctionType;
import config.FunctionTypes;

import app.startup.KeyboardStateController;

import app.expr3.Expression;
import app.expr3.RenderStrategy;
import app.expr3.UndoableExpressionList;

import app.text.LabelSpec;
import app.text.RenderState;
import app.text.Renderer;

import us.evveno.android.R;

import app.settings.ErrorInfo;
import app.settings.PreferencesWrapper;
import app.settings.SettingsHelper;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ExpressionFragment extends DetailsFragment {
    private EditText nameField;
    private EditText subscriptField;
    private EditText expressionField;
    private EditText descriptionField;
    private EditTextValidator nameValidator;
    private NameValidator expressionValidator;
    private ImageView expandButton;
    private View detailsPanel;
    /**
     * Whether the details panel is shown; the expand button toggles it.
     */
    private boolean expanded;
    private ConstantDao repository;
    /**
     * Carried through save, restore and load; none of the text fields change it, and a new record
     * starts at 0.
     */
    private int status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        // Returns no view when there is no parent, which makes the base class set noView and skip
        // all setup.
        return parent == null ? null :
                inflater.inflate(R.layout.expression_details, parent, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // noView is set by the base class when onCreateView returned null.
        if (noView) {
            return;
        }
        BaseActivity activity = (BaseActivity) requireActivity();
        if (!dualPane) {
            activity.setTitle(R.string.expressionTitle);
        }
        View rootView = requireView();
        setHasOptionsMenu(true);

        nameField = rootView.findViewById(R.id.name);
        subscriptField = rootView.findViewById(R.id.subscript);
        expressionField = rootView.findViewById(R.id.expression);
        descriptionField = rootView.findViewById(R.id.description);

        // All three watchers rebuild the same formula, so an edit in any of these fields updates
        // the preview; the description is not part of it.
        nameField.addTextChangedListener(new FormulaWatcher());
        subscriptField.addTextChangedListener(new FormulaWatcher());
        expressionField.addTextChangedListener(new FormulaWatcher());

        // initialize filters
        addFilters(nameField, new IdentifierFilter(), new InputFilter.LengthFilter(5));
        // The subscript drops brackets, newlines and '=', and the expression drops newlines and
        // '=', because the formula is assembled as name[sub]=expr and those characters would
        // change where its parts split. The name takes letters only. The length limits are 5, 10
        // and 50.
        addFilters(subscriptField, new BracketFilter(), new InputFilter.LengthFilter(10));
        addFilters(expressionField, new EqualsFilter(), new InputFilter.LengthFilter(50));

        nameValidator = new EditTextValidator(nameField, 5, EditTextValidator.reservedNames);
        expressionValidator = new NameValidator(expressionField);

        detailsPanel = rootView.findViewById(R.id.details);

        expandButton = rootView.findViewById(R.id.expandButton);
        expandButton.setOnClickListener((arg) -> {
            expanded = !expanded;
            detailsPanel.setVisibility(expanded ? View.VISIBLE : View.GONE);
            int[] state = expanded ? new int[] { android.R.attr.state_expanded } : new int[0];
            expandButton.setImageState(state, false);
        });

        // Created before restoreState, so the formula built from restored text reaches it; the
        // watchers skip it while it is null.
        editor = new UndoableExpressionList("");

        // Keyboard attachment is skipped when the activity has no keyboard listener; the numbers
        // passed match each field's length limit.
        mathSettings = activity.getKeyboardListener();
        if (mathSettings != null) {
            KeyboardStateController controller = mathSettings.getKeyboard();
            controller.attachToEditText(activity, nameField, new KeyboardFilter(null, 5));
            controller.attachToEditText(activity, subscriptField, new KeyboardFilter(null, 10));
            controller.attachToEditText(activity, descriptionField, new KeyboardFilter());
            controller.attachToEditText(activity, expressionField, new KeyboardFilter(null, 50));
        }
        repository = database.constantDao();
        // Runs last, after editor and repository exist, since it may load a row or fill the
        // fields.
        restoreState(savedInstanceState);
    }

    @Override
    protected void onFormulaEntered(String formula) {
    }

    @Override
    protected void onDuplicateName(long id) {
        // Shown on the name field because the duplicate key is the name together with the
        // subscript.
        nameField.setError(requireActivity().getString(R.string.nameExists));
        nameField.requestFocus();
    }

    @Override
    protected void restoreValues(ContentValues values) {
        // restore from savedInstanceState
        setTextSafely(nameField, values.getAsString("name"));
        setTextSafely(subscriptField, values.getAsString("subscript"));
        setTextSafely(expressionField, values.getAsString("expression"));
        setTextSafely(descriptionField, values.getAsString("description"));
        // status is read back as the integer that collectValues stored.
        status = values.getAsInteger("status");
        // Earlier errors are cleared, since the restored text has not been checked yet.
        nameField.setError(null);
        subscriptField.setError(null);
        expressionField.setError(null);
    }

    @Override
    protected void loadRecord() {
        LiveData<ConstantEntity> liveData =
                repository.getById(recordId);
        // Observes only once: the observer removes itself on the first value, so later changes to
        // the row do not overwrite edits. A null item leaves the fields as they are.
        liveData.observe(this, (item) -> {
            liveData.removeObservers(this);
            if (item != null) {
                setTextSafely(nameField, item.name);
                setTextSafely(subscriptField, item.subscript);
                setTextSafely(expressionField, item.expression);
                setTextSafely(descriptionField, item.description);
                status = item.status;
            }
        });
    }

    @Override
    protected void clearFields() {
        nameField.getText().clear();
        subscriptField.getText().clear();
        expressionField.getText().clear();
        descriptionField.getText().clear();
        status = 0;
        // Errors are cleared along with the text so a blank new record shows no old messages.
        nameField.setError(null);
        subscriptField.setError(null);
        expressionField.setError(null);
    }

    @Override
    long findExistingId() {
        // Looks up by name and subscript together, so x with subscript 1 and x with subscript 2
        // are different keys. SaveListener calls this inside database.execute.
        String name = nameField.getText().toString();
        String subscript = subscriptField.getText().toString();
        ConstantEntity item = repository.findByName(name, subscript);
        return item == null ? -1 : item.rowId;
    }

    @Override
    long insertRow() {
        // Called from saveRecord on the database thread; buildModel leaves rowId unset for a new
        // record.
        return repository.insert(buildModel());
    }

    @Override
    int updateRow() {
        return repository.update(buildModel());
    }

    @Override
    int deleteRow(long id) {
        return repository.deleteById(id);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Save is always shown in the action bar with its text; delete gets no action flags.
        menu.setGroupVisible(R.id.menuGroup, true);
        MenuItem save = menu.add(R.id.menuGroup, 0, 0, R.string.save);
        save.setOnMenuItemClickListener(new SaveListener());
        save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem delete = menu.add(R.id.menuGroup, 0, 0, R.string.delete);
        delete.setOnMenuItemClickListener(new DeleteListener());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    boolean validate() {
        // The && short-circuits, so the expression is checked only when the name passes. A name
        // that is a key of builtinFunctions and equals that entry's text() is rejected with the
        // same message as a stored duplicate.
        boolean valid = nameValidator.isValid() && expressionValidator.isValid();
        if (valid) {
            String name = nameField.getText().toString();
            AbstractMap functions = FunctionTypes.builtinFunctions;
            if (functions.containsKey(name) && name.equals(((FunctionType) functions.get(name)).text())) {
                nameField.setError(getString(R.string.nameExists));
                nameField.requestFocus();
                valid = false;
            }
        }
        return valid;
    }

    private ConstantEntity buildModel() {
        ConstantEntity item = new ConstantEntity();
        // rowId is set only for an existing record, so an insert gets the entity's default id and
        // an update targets recordId. updatedAt is the current time in milliseconds.
        if (!isNew) {
            item.rowId = recordId;
        }
        // Guarded like collectValues; without fields an otherwise empty entity is returned.
        if (nameField != null) {
            item.name = nameField.getText().toString();
            item.subscript = subscriptField.getText().toString();
            item.expression = expressionField.getText().toString();
            item.description = descriptionField.getText().toString();
            item.status = status;
            item.updatedAt = System.currentTimeMillis();
        }
        return item;
    }

    @Override
    protected FormatSettings createEditorConfig(PreferencesWrapper prefs) {
        // Simplification and rounding are turned off. The rounded flag also drives
        // setVisualEditing in onResume, so visual editing stays off on this screen.
        FormatSettings config = SettingsHelper.toCalcConfig(prefs);
        config.setSimplify(false);
        config.setRounded(false);
        config.setDisplaySettings(new RenderState(false, false, true, false, false));
        return config;
    }

    @Override
    protected RenderStrategy createEditorController(FormatSettings config) {
        // Built again on each resume with that resume's settings.
        return new ExpressionLoader(config);
    }

    @Override
    protected ContentValues collectValues() {
        ContentValues values = new ContentValues();
        // The keys match what restoreValues reads.
        if (nameField != null) {
            values.put("name", nameField.getText().toString());
            values.put("subscript", subscriptField.getText().toString());
            values.put("expression", expressionField.getText().toString());
            values.put("description", descriptionField.getText().toString());
            values.put("status", status);
        }
        return values;
    }

    /**
     * Render strategy for a single expression: each render gets a context built on the library's
     * table, and the first list item is parsed into a node or an error.
     */
    class ExpressionLoader extends RenderStrategy {
        private final FormatSettings settings;
        private final ExpressionEngine parser;
        private final LibraryManager library;

        ExpressionLoader(FormatSettings settings) {
            this.settings = settings;
            parser = new ExpressionEngine(settings);
            // Uses requireContext, so the loader must be built while the fragment is attached.
            library = LibraryManager.getInstance(requireContext());
        }

        @Override
        public Renderer createRenderer() {
            return new LabelSpec(settings);
        }

        @Override
        public boolean renderBatch(List stack, SolutionContext box, int remaining) {
            // Returns false for any batch; renderAll handles the list instead.
            return false;
        }

        @Override
        public FormatSettings getContext() {
            return settings;
        }

        @Override
        public SolutionContext newBox() {
            // Each new context is built on the table returned by waitForTable.
            EvalContext context = library.waitForTable();
            return new SolutionContext(context);
        }

        @Override
        public SolutionContext renderOne(Expression expr, SolutionContext box) {
            String query = expr.getText();
            // A RuntimeException during parsing or evaluation is caught and recorded on the
            // expression, with the node set to null and the error holding the query and the
            // exception. A success clears any earlier error, and the same box is returned either
            // way.
            try {
                expr.setNode(parser.evaluateWith(query, box));
                expr.setError(null);
            } catch (RuntimeException e) {
                Log.e("CMathLoader", e.getMessage(), e);
                ErrorInfo info = new ErrorInfo(query, e);
                expr.setNode(null);
                expr.setError(info);
            }
            return box;
        }

        @Override
        public boolean renderAll(List stack, SolutionContext box) {
            // Only the first item is rendered.
            renderOne((Expression) stack.get(0), box);
            return true;
        }
    }

    /**
     * Handles textChanged event for text fields and updates the formula accordingly.
     */
    private final class FormulaWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String name = nameField.getText().toString();
            // Names longer than one character clear and disable the subscript, so a subscript can
            // exist only with a name of one letter or none. Clearing it re-enters this watcher
            // through the subscript field's own watcher.
            if (name.length() > 1) {
                subscriptField.getText().clear();
                subscriptField.setEnabled(false);
            } else {
                subscriptField.setEnabled(true);
            }
            String sub = subscriptField.getText().toString();
            String expr = expressionField.getText().toString();
            String formula;
            // Examples: name x, subscript 1 and expression 2 give x[1]=2; name ab and expression 2
            // give ab=2; an empty name with expression 2 gives =2.
            if (name.length() == 0) {
                formula = "=" + expr;
            } else {
                formula = name + (sub.length() > 0 ? "[" + sub + "]" : "") + "=" + expr;
            }
            // lastText, shared with the base class, stops an unchanged formula, such as one from
            // the re-entered call, from being set and rendered again.
            if (!lastText.equals(formula) && editor != null) {
                editor.setText(formula, false);
                refreshMath(editor);
                lastText = formula;
            }
        }
    }

    static class EqualsFilter extends LoginFilter.UsernameFilterGeneric {
        EqualsFilter () {
            super(false);
        }

        @Override
        public boolean isAllowed(char c) {
            return c != '\n' && c != '=';
        }
    }

    static class BracketFilter extends LoginFilter.UsernameFilterGeneric {
        BracketFilter () {
            super(false);
        }

        @Override
        public boolean isAllowed(char c) {
            return c != '[' && c != ']' && c != '\n' && c != '=';
        }
    }

    /**
     * Checks the expression field by parsing and evaluating it in a context where the constant
     * being defined is known; validate uses it through isValid.
     */
    final class NameValidator implements TextWatcher {
        private final EditText nameEdit;
        private final ExpressionEngine parser;

        NameValidator (EditText nameEdit) {
            this.nameEdit = nameEdit;
            // Parses with default FormatSettings, not with the user's preferences.
            parser = new ExpressionEngine(new FormatSettings());
        }

        public void beforeTextChanged (CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged (CharSequence s, int start, int before, int count) {
        }

        private boolean validateText (Editable s) {
            String text = s.toString();
            // Wraps a fresh loader context and overrides getExecutors to return none.
            // viewModel.getLoader() is set in onResume, so validation needs onResume to have run.
            SolutionContext box = new SolutionContext(viewModel.getLoader().newBox()) {
                @Override
                public Collection getExecutors() {
                    return Collections.emptyList();
                }
            };
            String name = nameField.getText().toString();
            // When a name is given, it is registered as a variable with no value, carrying the
            // parsed subscript or null when the subscript is empty, so the expression is checked
            // with that name defined.
            if (name.length() > 0) {
                String subscript = subscriptField.getText().toString();
                Node expr =
                        subscript.length() == 0 ? null :
                                parser.parseSafe(subscript, new ExpressionParser());
                NamedFunction function = new NamedFunction(name, expr);
                box.setVariable(function, null);
            }
            // Valid means parseAndEvaluate returned non-null; on failure the error goes on the
            // checked field and focus moves there.
            boolean valid = parser.parseAndEvaluate(text, box) != null;
            if (!valid) {
                nameEdit.setError(requireActivity().getString(R.string.invalidExpression));
                nameEdit.requestFocus();
            } else {
                // An existing error is cleared only once the text checks out.
                if (nameEdit.getError() != null) {
                    nameEdit.setError(null);
                }
            }
            return valid;
        }

        public boolean isValid () {
            return validateText(nameEdit.getText());
        }

        @Override
        public void afterTextChanged (Editable s) {
            validateText(s);
        }
    }

}
