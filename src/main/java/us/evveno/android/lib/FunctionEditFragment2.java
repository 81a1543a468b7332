/*
 * Builds a screen for trying out a user-defined function, with one text field per parameter whose
 * contents are joined into a call text such as "f(2,35)" and passed to the inherited expression
 * editor. The function is parsed from the fragment arguments, and the editor controller adds it to
 * every solution context it creates so the call can be resolved. Each edit in a field runs
 * refreshMath, which rebuilds the call and records where each argument ends. Selecting a node in
 * the rendered math maps back through those end offsets to move the cursor into the matching
 * field. Field contents are stored and restored under the tags "arg0", "arg1" and so on.
 */
package us.evveno.android.lib;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import config.ExpressionParser;

import app.context.Executor;
import app.context.SolutionContext;

import app.engine.FormatSettings;

import eval.EvalException;
import eval.Node;
import eval.Variable;

import app.expr3.DefaultLoader;
import app.expr3.Expression;
import app.expr3.RenderStrategy;
import app.expr3.UndoableExpressionList;

import editor.KeyboardFilter;

import app.startup.KeyboardStateController;


import java.util.ArrayList;
import java.util.List;

import plot.ExpressionEngine;

import app.text.RenderState;

import us.evveno.android.R;

import app.settings.PreferencesWrapper;
import app.settings.SettingsHelper;

public class FunctionEditFragment2 extends DetailsFragment {
    private String functionName;
    private Executor function;
    private List<EditText> argEditors;
    /**
     * End position of each argument within the built call text, by the same index as argEditors;
     * refreshMath overwrites the entries and SelectionListener reads them.
     */
    private List<Integer> argOffsets;
    /**
     * Field values keyed by tag; when non-null, onPause merges the current field contents into it
     * and onActivityCreated restores from it if there is no saved instance state.
     */
    ContentValues savedValues;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Returning here leaves argEditors null, which is why collectValues checks it before use.
        if (noView) {
            return;
        }
        
        Bundle extras = requireArguments();
        functionName = extras.getString("name");
        String argList = extras.getString("params");
        String matlab = extras.getString("expression");
        
        List<Variable> args = new ArrayList<>();
        argEditors = new ArrayList<>();
        argOffsets = new ArrayList<>();

        // Kept in a field so createEditorController can add the parsed function to each new
        // solution context.
        function = new ExpressionEngine(new FormatSettings())
                .parseFunction(functionName, argList, matlab);
        
        if (!dualPane) {
            requireActivity().setTitle(R.string.functionTitle);
        }

        View root = requireView();
        setHasOptionsMenu(true);

        View argsSection = root.findViewById(R.id.argsPanel);
        ViewGroup container = argsSection.findViewById(R.id.argsList);
        LayoutInflater inflater = getLayoutInflater();

        BaseActivity activity = (BaseActivity) requireActivity();
        mathSettings = activity.getKeyboardListener();

        int argCount = 0;
        // Each comma-separated parameter that parses to a Variable gets its own field; for "x, y"
        // that is two fields tagged arg0 and arg1 with the prefixes "x = " and "y = ". Entries
        // that parse to anything else, or throw, are skipped, so argCount counts only the fields
        // actually created.
        if (argList != null && argList.length() > 0) {
            String[] arguments = argList.split(",");
            ExpressionParser parser = new ExpressionParser();
            for (String a : arguments) {
                a = a.trim();
                if (a.length() > 0) {
                    try {
                        Node n = parser.parse(a);
                        if (n instanceof Variable) {
                            args.add((Variable) n);
                            View inputLayout = inflater.inflate(
                                    R.layout.arg_item, container, false);
                            TextInputLayout textInput = inputLayout.findViewById(R.id.argInput);
                            textInput.setPrefixText(a + " = ");
                            EditText editText = textInput.getEditText();
                            editText.setTag("arg" + argCount);
                            editText.addTextChangedListener(new ArgTextWatcher());
                            
                            container.addView(inputLayout);
                            argEditors.add(editText);
                            // Placeholder so argOffsets stays the same size as argEditors;
                            // refreshMath later calls set(i) on it and needs that index to exist.
                            argOffsets.add(0);

                            KeyboardStateController.KeyboardListener listener = mathSettings;
                            if (listener != null) {
                                listener.getKeyboard().attachToEditText(activity, editText, new KeyboardFilter());
                            }
                            
                            if (argCount == 0) {
                                editText.requestFocus();
                            }

                            argCount++;
                        }
                    } catch (EvalException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // With no usable parameters a disabled "x = " field is shown but not added to argEditors,
        // so it is never read, saved or restored.
        if (argCount == 0) {
            View input = inflater.inflate(R.layout.arg_item, container, false);
            TextInputLayout textInput = input.findViewById(R.id.argInput);
            textInput.setPrefixText("x = ");
            textInput.setEnabled(false);
            EditText editText = textInput.getEditText();
            editText.setTag("arg" + argCount);
            editText.setHint(null);
            editText.setEnabled(false);
            container.addView(input);
        }
        else if (argCount > 2) {
            int argHeight = extras.getInt("argHeight");
            argsSection.getLayoutParams().height = argHeight * 2
                    + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f,
                            activity.getResources().getDisplayMetrics());
        }
        editor = new UndoableExpressionList("");
        restoreState(savedInstanceState);
        isNew = true;

        // Restore from savedValues only on a fresh creation, not after a configuration change.
        if (savedInstanceState == null && savedValues != null) {
            restoreValues(savedValues);
        }
    }

    @Override
    protected void restoreValues(ContentValues values) {
        for (EditText editor : argEditors) {
            String text = values.getAsString(editor.getTag().toString());
            if (text == null) {
                text = "";
            }
            setTextSafely(editor, text);

            editor.setError(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.setGroupVisible(R.id.detailsMenuGroup, true);

        MenuItem deleteMenuItem =
                menu.add(R.id.detailsMenuGroup, Menu.NONE, Menu.NONE, R.string.actionDelete);
        MenuItem saveMenuItem =
                menu.add(R.id.detailsMenuGroup, Menu.NONE, Menu.NONE, R.string.actionSave);

        deleteMenuItem.setOnMenuItemClickListener(new MenuClickListener());
        // Delete only pops the back stack, while Save calls resetOrLoad.
        saveMenuItem.setOnMenuItemClickListener(item -> {
            FunctionEditFragment2.this.resetOrLoad();
            return true;
        });

        deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void onFormulaEntered(String formula) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container nothing is inflated and null is returned.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.function_args_fragment, container, false);

        return view;
    }

    @Override
    protected void refreshMath(UndoableExpressionList editor) {
        // Builds "name(arg1,arg2,...)" and records where each argument ends
        StringBuilder s = new StringBuilder(functionName);
        s.append("(");
        int focusedSelectionEnd = -1;
        for (int i = 0; i < argEditors.size(); i++) {
            if (i > 0) {
                s.append(",");
            }
            EditText editText = argEditors.get(i);
            if (editText.isFocused()) {
                focusedSelectionEnd = s.length() + Selection.getSelectionEnd(editText.getText());
            }
            s.append(editText.getText().toString());
            argOffsets.set(i, s.length());
        }
        s.append(")");

        // An empty function name gives empty text instead of a bare "()".
        String newText = functionName.length() > 0 ? s.toString() : "";

        // The editor is updated only when the text differs from the last one pushed, and lastText
        // is updated afterwards so the next comparison works.
        if (!lastText.equals(newText) && editor != null) {
            editor.setText(newText, false);

            // Copies the field's cursor into the expression selection so the rendered cursor sits
            // at the same place in the call.
            if (focusedSelectionEnd != -1) {
                Expression expr = (Expression) editor.current();
                expr.setSelStart(focusedSelectionEnd);
                expr.setSelEnd(focusedSelectionEnd);
            }

            super.refreshMath(editor);
            lastText = newText;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // In single-pane mode the Up button pops this fragment; if nothing is popped, or in
            // dual-pane mode, the base class handles it.
            if (!dualPane) {
                if (getParentFragmentManager().popBackStackImmediate()) {
                    return true;
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private class MenuClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return getParentFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (noView) {
            return;
        }

        // Renders the call once, so restored field values are shown before any edit.
        refreshMath(editor);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (noView) {
            return;
        }

        if (savedValues != null) {
            savedValues.putAll(collectValues());
        }
    }

    @Override
    protected void clearFields() {
        for (EditText editText : argEditors) {
            editText.getText().clear();
            editText.setError(null);
        }
    }

    @Override
    protected FormatSettings createEditorConfig(PreferencesWrapper prefs) {
        // Starts from the stored calculator settings, then forces simplification on, rounding off
        // and visibility on for this editor.
        FormatSettings config = SettingsHelper.toCalcConfig(prefs);
        config.setSimplify(true);
        config.setRounded(false);
        config.setVisible(true);
        config.setDisplaySettings(new RenderState(true, false, true, false, false));
        return config;
    }

    @Override
    protected RenderStrategy createEditorController(FormatSettings config) {
        // Every context the loader creates gets the parsed function added, so the call text can be
        // evaluated; this is skipped while function is null.
        return new DefaultLoader(config, requireContext()) {
            @Override
            public SolutionContext newBox() {
                SolutionContext context = super.newBox();
                if (function != null) {
                    context.addExecutor(function);
                }

                return context;
            }
        };
    }

    @Override
    protected MathListener createMathListener() {
        return new SelectionListener();
    }

    @Override
    protected ContentValues collectValues() {
        // Maps each field's tag to its text; returns an empty set before the fields exist.
        ContentValues values = new ContentValues();
        if (argEditors != null) {
            for (EditText editText : argEditors) {
                values.put(editText.getTag().toString(), editText.getText().toString());
            }
        }
        return values;
    }

    private class ArgTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Every change to any argument field rebuilds the call text.
            refreshMath(editor);
        }
    }

    private class SelectionListener extends MathListener {
        @Override
        public void onNodeSelected(String s, int selStart, int selEnd) {
            // Only the low twelve bits of each position are kept, so values fall between 0 and
            // 4095.
            int start = selStart & 0xFFF;
            int end = selEnd & 0xFFF;

            // Moves the cursor into the argument field that contains the selection end
            for (int i = 0; i < argOffsets.size(); i++) {
                int offset = argOffsets.get(i);
                if (offset >= end) {
                    EditText arg = argEditors.get(i);
                    int length = arg.length();
                    int startPos = offset - length;
                    int argStart = Math.max(start - startPos, 0);
                    // Clamped to the field's length and to zero so the selection stays inside the
                    // field's text.
                    int argEnd = Math.max(Math.min(end - startPos, length), 0);

                    if (!arg.hasFocus()) {
                        arg.requestFocus();
                    }
                    Selection.setSelection(arg.getEditableText(), argEnd, argEnd);
                    arg.bringPointIntoView(argStart);
                    arg.bringPointIntoView(argEnd);

                    return;
                }
            }
        }
    }

}
