/*
 * Screen for editing a stored user function made of a name, comma-separated parameters, an
 * expression and a description. onActivityCreated looks up the fields, attaches filters and
 * validators, and builds the UndoableExpressionList, EditorWatcher and AutoCompleteController
 * pipeline for the expression; the other methods touch these fields, so it has to run first.
 * ExpressionLoader turns the editor's lines into nodes, with the first line becoming a definition
 * built from the name and parameter fields. The DetailsFragment hooks save, load, delete and look
 * up rows through the function DAO, and the Test menu item opens FunctionEditFragment2 with the
 * current values and a shared testValues object.
 */
package us.evveno.android.lib;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;

import app.expr3.Expression;
import app.expr3.RenderStrategy;
import app.expr3.UndoableExpressionList;
import app.entries.FunctionEntity;
import eval.FunctionCall;
import eval.FunctionDefinition;
import eval.Node;
import eval.Variable;
import app.engine.FormatSettings;
import config.ExpressionParser;
import config.FunctionType;
import config.FunctionTypes;
import editor.AutoCompleteController;
import editor.CharFilter;
import editor.KeyboardFilter;
import app.startup.KeyboardStateController;
import plot.ExpressionEngine;
import app.text.LabelSpec;
import app.text.Renderer;
import us.evveno.android.R;
import app.settings.ErrorInfo;
import app.settings.PreferencesWrapper;
import app.settings.SettingsHelper;
import app.context.Executor;
import app.context.SolutionContext;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the function-specific record hooks that DetailsFragment declares, all working on the
 * four text fields and status.
 */
public class FunctionEditFragment extends DetailsFragment {

	/** The details/arguments section view */
	private View detailsView;

	/**
	 * Flipped on every tap of expandButton; true shows detailsView.
	 */
	private boolean expanded;
	private FunctionDao repository;
	private EditText expressionField;
	/** The details button */
	private ImageView expandButton;
	/**
	 * Created on the first Test tap and handed to every test fragment as savedValues. It is kept
	 * across recreation under the "testValues" key.
	 */
	private ContentValues testValues;

	/**
	 * Both validators must pass before Test opens a fragment and before validate() succeeds.
	 */
	private CommaListValidator paramsValidator;
	private EditTextValidator nameValidator;
	private EditText descriptionField;
	private EditText paramsField;
	private EditText nameField;

	/** Whether input field has been initialized */
	private boolean initialized;

	/** Whether expression has been loaded */
	private boolean expressionLoaded;
	private AutoCompleteController expressionInput;

	/**
	 * Attached to the name and parameter fields only. Their text feeds the first line's
	 * definition, so every edit there triggers a re-render.
	 */
	private final class ExpressionTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
			final String expr = expressionField.getText().toString();
			// lastText tracks what the editor last got; lastText is updated only when an editor
			// exists to take the text.
			if (!lastText.equals(expr)) {
				final UndoableExpressionList editor0 = editor;
				if (editor0 != null) {
					editor0.setText(expr, false);
					lastText = expr;
				}
			}
			// Runs even when the expression is unchanged, because a new name or parameter list
			// still changes the rendered definition.
			refreshMath(editor);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Read from the loaded record or restored values and written back unchanged; clearFields
	 * resets it to 0.
	 */
	private int status;

	static class ParamsCharFilter extends LoginFilter.UsernameFilterGeneric {
		ParamsCharFilter() {
			// With false, characters that isAllowed rejects are dropped rather than kept.
			super(false);
		}

		@Override
		public boolean isAllowed(char c) {
			return Character.isLetter(c) || c == ',' || Character.isDigit(c);
		}
	}

	/**
	 * Removes braces from typed expression text.
	 */
	static class BraceCharFilter extends LoginFilter.UsernameFilterGeneric {
		BraceCharFilter() {
			super(false);
		}

		@Override
		public boolean isAllowed(char c) {
			return c != '{' && c != '}';
		}
	}

	private class TestMenuClickListener implements MenuItem.OnMenuItemClickListener {
		public boolean onMenuItemClick(MenuItem item) {
			// If either validator fails nothing opens, yet the click still counts as handled
			// because true is returned.
			if (nameValidator.isValid() && paramsValidator.isValid()) {
				final FragmentManager fm = getParentFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

				final Fragment old = fm.findFragmentByTag("details");
				if (old != null) {
					ft.remove(old);
				}

				final FunctionEditFragment2 prev = (FunctionEditFragment2) fm.findFragmentByTag("test");
				if (prev != null) {
					// Pops the top back-stack entry at once, so the old test screen is gone before
					// a new one is added under the same tag.
					fm.popBackStackImmediate();
				}

				FunctionEditFragment2 f = new FunctionEditFragment2();
				Bundle bundle = new Bundle();
				bundle.putString("name", nameField.getText().toString());
				bundle.putString("params", paramsField.getText().toString());
				bundle.putString("expression", editor.getText());
				// The height of the parameters row goes to the test screen as argHeight.
				bundle.putInt("argHeight", ((View) paramsField.getParent()).getHeight());
				bundle.putInt("group", getGroup());
				bundle.putLong("id", getRecordId());
				bundle.putBoolean("dualPane", dualPane);
				f.setArguments(bundle);
				if (testValues == null) {
					testValues = new ContentValues();
				}
				// The same object is passed each time, so every test screen opened from this
				// editor shares one set of values.
				f.savedValues = testValues;

				ft.add(R.id.fragment_container, f, "test");
				ft.addToBackStack("test");
				ft.commit();

			}
			return true;
		}
	}

	/**
	 * Only renderAll does any work here: renderBatch returns false and renderOne returns null.
	 */
	private class ExpressionLoader extends RenderStrategy {
		private final FormatSettings config;
		private final ExpressionEngine parser;
		private final LibraryManager context;

		ExpressionLoader(FormatSettings config) {
			this.config = config;
			this.parser = new ExpressionEngine(config);
			this.context = LibraryManager.getInstance(requireContext());
		}

		@Override
		public boolean renderBatch(List expressions,
				SolutionContext box, int limit) {
			return false;
		}

		@Override
		public SolutionContext newBox() {
			// Each new box waits for the library manager's table.
			return new SolutionContext(context.waitForTable());
		}

		@Override
		public Renderer createRenderer() {
			return new LabelSpec(config);
		}

		@Override
		public FormatSettings getContext() {
			return config;
		}

		@Override
		public SolutionContext renderOne(Expression e0, SolutionContext box) {
			return null;
		}

		/**
		 * Parses each expression with a fresh ExpressionParser over the shared box. A failure is
		 * stored on that expression and the loop moves on. Returns false as soon as the box
		 * reports cancellation after an expression.
		 */
		@Override
		public boolean renderAll(List expressions, SolutionContext box) {
			final int n = expressions.size();
			for (int i = 0; i < n; i++) {
				final Expression e = (Expression) expressions.get(i);
				final String text = e.getText();
				try {
					ExpressionParser p = new ExpressionParser(box, config);
					Node node = parser.parseSafe(text, p);
					if (i == 0) {
						// The first line defines the function from its name and parameters
						String name = nameField.getText().toString();
						if (TextUtils.isEmpty(name)) {
							// "?" keeps the definition buildable while the name field is empty.
							name = "?";
						}
						List<Variable> args = new ArrayList<Variable>();
						String params = paramsField.getText().toString();
						if (!TextUtils.isEmpty(params)) {
							// Params "x,y" yield the variables x and y, giving name(x, y) = body.
							String[] p2 = params.split(",");
							for (String s : p2) {
								args.add(new Variable(s, null));
							}
						}
						Executor d = new Executor(name, args);
						final ArrayList<Node> args2 = new ArrayList<Node>(args);
						FunctionCall lhs = new FunctionCall(d, args2);
						FunctionDefinition def = new FunctionDefinition(lhs,
								parser.wrapResult(node, p.getLocation()));
						node = def;
					} else {
						node = parser.wrapResult(node, p.getLocation());
					}
					node = p.wrapWithLabel(node);
					// Every expression reads and writes the same box.
					e.setPrevBox(box);
					e.setNextBox(box);
					e.setNode(node);
					e.setError(null);

				} catch (RuntimeException ex) {
					Log.e("FMathLoader", ex.getMessage(), ex);
					ErrorInfo err = new ErrorInfo(text, ex);
					e.setPrevBox(box);
					e.setNextBox(box);
					e.setNode(null);
					e.setError(err);

				}
				if (box.isCancelled()) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Gives CursorSelectionSetter, a separate class, access to the private field.
	 */
	static EditText getExpressionField(FunctionEditFragment fragment) {
		return fragment.expressionField;
	}

	/**
	 * Builds the entity for insert and update; rowId is set only for an existing record. Before
	 * the view is set up (nameField null) only that id is filled. The expression comes from the
	 * field text, while collectValues reads the editor.
	 */
	private FunctionEntity collectTestCase() {
		final FunctionEntity c = new FunctionEntity();
		if (!isNew) {
			c.rowId = recordId;
		}
		if (nameField != null) {
			c.name = nameField.getText().toString();
			c.params = paramsField.getText().toString();
			c.expression = expressionField.getText().toString();
			c.description = descriptionField.getText().toString();
			c.status = status;
			c.updatedAt = System.currentTimeMillis();
		}
		return c;
	}

	private void setExpression(final String text) {
		// Text goes through the EditorWatcher rather than straight into the field, so this needs
		// onActivityCreated to have built keyboard.
		keyboard.setText(text);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onCreateView returns no view when there is no container, and then there is nothing to
		// bind.
		if (noView) {
			return;
		}

		final BaseActivity activity = (BaseActivity) requireActivity();
		if (!dualPane) {
			activity.setTitle(R.string.edit_function);
		}

		final View view = requireView();

		setHasOptionsMenu(true);

		nameField = (EditText) view.findViewById(R.id.name_field);
		paramsField = (EditText) view.findViewById(R.id.params_field);
		expressionField = (EditText) view.findViewById(R.id.expression_input);
		descriptionField = (EditText) view.findViewById(R.id.fn_description_field);
		
		nameField.addTextChangedListener(new ExpressionTextWatcher());

		paramsField.addTextChangedListener(new ExpressionTextWatcher());

		// Names are limited to identifier characters and 10 characters, the same limit the name
		// validator checks.
		addFilters(nameField, new InputFilter[] { new IdentifierFilter(), new InputFilter.LengthFilter(10) });

		addFilters(paramsField, new InputFilter[] {
				new ParamsCharFilter(),
			new InputFilter.LengthFilter(25) });

		nameValidator = new EditTextValidator(nameField, 10, EditTextValidator.reservedNames);

		paramsValidator = new CommaListValidator(paramsField);

		detailsView = view.findViewById(R.id.details_section);
		expandButton = (ImageView) view.findViewById(R.id.details_button);
		expandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expanded = !expanded;
				detailsView.setVisibility(expanded ? View.VISIBLE : View.GONE);
				expandButton.setImageState(
						expanded ? new int[] { android.R.attr.state_expanded }
								: new int[] {}, false);
			}
		});

		// The editor must exist before the watcher that wraps it. The watcher is also the last
		// input filter, after the brace filter and CharFilter.
		editor = new UndoableExpressionList("");
		keyboard = new EditorWatcher(editor, expressionField);
		keyboard.setAutoFormat(false);
		keyboard.setMaxLength(200);
		final InputFilter[] filters = new InputFilter[] { new BraceCharFilter(), new CharFilter(), keyboard };
		expressionInput = new AutoCompleteController(expressionField, filters);
		expressionInput.setEditor(keyboard);

		this.mathSettings = activity.getKeyboardListener();
		if (mathSettings != null) {
			final KeyboardStateController kbdc = mathSettings.getKeyboard();
			kbdc.attachToEditText(activity, nameField, new KeyboardFilter(null, 30));
			kbdc.attachToEditText(activity, paramsField, new KeyboardFilter());
			kbdc.attachToEditText(activity, descriptionField, new KeyboardFilter());
			kbdc.attachToEditText(activity, expressionField, keyboard);
		}

		repository = database.functionDao();

		// Saved state is restored first, and the arguments are used only on a fresh start (not
		// initialized and no saved state).
		restoreState(savedInstanceState);
		if (!initialized && savedInstanceState == null) {
			final Bundle args = requireArguments();
			final String name = args.getString("name");
			if (name != null) {
				nameField.setText(name);
			}

			final String expr = args.getString("expression");
			if (expr != null) {
				setExpression(expr);
				expressionLoaded = true;
			}
		}
		initialized = true;
	}

	@Override
	protected void onDuplicateName(long rowId) {
		// rowId is not used; only the name field is marked.
		nameField.setError(requireActivity().getString(R.string.name_in_use));
		nameField.requestFocus();
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState);
		if (savedInstanceState != null) {
			testValues = (ContentValues) savedInstanceState.getParcelable("testValues");
		}
	}

	@Override
	protected void restoreValues(ContentValues values) {
		setExpression(values.getAsString("expression"));
		setTextSafely(nameField, values.getAsString("name"));
		setTextSafely(paramsField, values.getAsString("params"));
		setTextSafely(descriptionField, values.getAsString("description"));
		// Status is taken back from values so it survives the round trip.
		status = values.getAsInteger("status");
		nameField.setError(null);
		paramsField.setError(null);
		expressionField.setError(null);
	}

	@Override
	int updateRow() {
		return repository.update(collectTestCase());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Save and Test always show in the action bar; Delete takes the default placement.
		menu.setGroupVisible(R.id.details_menu, true);

		MenuItem item = menu.add(R.id.details_menu, 0, 0, R.string.save);
		item.setOnMenuItemClickListener(new SaveListener());
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		item = menu.add(R.id.details_menu, 0, 0, R.string.test);
		item.setOnMenuItemClickListener(new TestMenuClickListener());
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(R.id.details_menu, 0, 0, R.string.delete);
		item.setOnMenuItemClickListener(new DeleteListener());
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	protected void onFormulaEntered(final String text) {
		// lastText is set first, so ExpressionTextWatcher treats this text as already passed to
		// the editor.
		lastText = text;
		setTextSafely(expressionField, text);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			// Without a container the view would never be shown
			return null;
		}
		return inflater.inflate(R.layout.function_edit , container, false);
	}

	@Override
	boolean validate() {
		boolean result = nameValidator.isValid() && paramsValidator.isValid();
		if (result) {
			final String name = nameField.getText().toString();
			final AbstractMap<String, FunctionType> funcs = FunctionTypes.builtins;
			// Also rejects a name whose builtin entry's text() matches it exactly, e.g. one
			// spelled the same as a built-in function.
			if (funcs.containsKey(name)) {
				FunctionType t = funcs.get(name);
				if (name.equals(t.text())) {
					nameField.setError(getString(R.string.name_in_use));
					nameField.requestFocus();
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// expressionInput is null when onActivityCreated stopped early for lack of a view.
		if (expressionInput != null) {
			expressionInput.attach(expressionField);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is added when there is no view or no test was ever opened.
		if (!noView) {
			if (testValues != null) {
				outState.putParcelable("testValues", testValues);
			}
		}
	}

	@Override
	protected void clearFields() {
		nameField.getText().clear();
		paramsField.getText().clear();
		expressionField.getText().clear();
		descriptionField.getText().clear();
		status = 0;
		nameField.setError(null);
		paramsField.setError(null);
		expressionField.setError(null);
		// keyboard is null if the view was never set up; after clearing, further typing is not
		// taken.
		if (keyboard != null) {
			keyboard.setEnabled(false);
		}
	}

	@Override
	protected FormatSettings createEditorConfig(PreferencesWrapper prefs) {
		// Simplification is off and precision is set to 1 for rendering this editor.
		final FormatSettings cfg = SettingsHelper.toCalcConfig(prefs);
		cfg.setSimplify(false);
		cfg.setVisible(true);
		cfg.setPrecision(1);
		return cfg;
	}

	@Override
	protected RenderStrategy createEditorController(FormatSettings config) {
		return new ExpressionLoader(config);
	}

	@Override
	protected MathListener createMathListener() {
		return new CursorSelectionSetter(this);
	}

	@Override
	protected ContentValues collectValues() {
		// The keys here match those restoreValues reads back; with no view the result stays empty.
		final ContentValues values = new ContentValues();
		if (nameField != null) {
			values.put("name", nameField.getText().toString());
			values.put("params", paramsField.getText().toString());
			values.put("expression", editor.getText());
			values.put("description", descriptionField.getText().toString());
			values.put("status", status);
		}
		return values;
	}

	@Override
	int deleteRow(long rowId) {
		return repository.deleteById(rowId);
	}

	@Override
	long findExistingId() {
		final String name0 = nameField.getText().toString();
		final FunctionEntity e = repository.getByName(name0);
		// -1 means no stored function has this exact name.
		return e == null ? -1L : e.rowId;
	}

	@Override
	long insertRow() {
		return repository.insert(collectTestCase());
	}

	@Override
	protected void loadRecord() {
		final LiveData liveData = repository.getById(recordId);
		// Observers are removed on the first callback, so later database changes don't overwrite
		// the user's edits.
		liveData.observe(this, it -> {
			final FunctionEntity entity = (FunctionEntity) it;
			liveData.removeObservers(FunctionEditFragment.this);
			if (entity != null) {
				setTextSafely(nameField, entity.name);
				setTextSafely(paramsField, entity.params);
				setTextSafely(descriptionField, entity.description);
				if (!expressionLoaded) {
					setExpression(entity.expression);
				}
				status = entity.status;
			}
		});
	}
}
