/*
 * Drives a details screen for one saved expression, with a name, description, expression text and
 * type, that is stored through the expression DAO. onActivityCreated binds the edit fields. It
 * attaches the custom keyboard and an undoable expression editor when an expression field exists,
 * then seeds state from the arguments "type", "history" and "name". The base class calls the hooks
 * insertRow, updateRow, deleteRow, findExistingId, collectValues and restoreValues to save, delete
 * and restore. createEntry and collectValues both read the expression field, not expressionEdit,
 * so what is persisted is the text set by restoreHistory, restoreValues or loadRecord.
 */
package us.evveno.android.lib;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;

import app.engine.FormatSettings;
import app.entries.CalculatorDao;
import app.entries.ExpressionEntity;
import app.expr3.DefaultLoader;
import app.expr3.MathRenderer;
import app.expr3.RenderStrategy;
import app.expr3.UndoableExpressionList;
import app.settings.AppFlags;
import app.settings.LicenseState;
import app.settings.PreferencesWrapper;
import app.settings.SettingsHelper;
import app.startup.KeyboardStateController;
import app.text.RenderState;

import editor.AutoCompleteController;
import editor.BaseEditor;
import editor.CharFilter;
import editor.KeyboardFilter;

import org.json.JSONException;

import us.evveno.android.R;

public class ExpressionDetailsFragment extends DetailsFragment {

	/**
	 * Passed through unchanged to the entity; a null or "e" type turns on simplification in
	 * createEditorConfig and loadRecord.
	 */
	private String type;
	private String expression;
	/**
	 * Set once a "history" argument arrives; from then on loadRecord keeps the history text and
	 * type instead of the stored ones, and the menu drops Delete.
	 */
	private boolean fromHistory;

	private EditText nameEdit;
	private EditText expressionEdit;
	private EditText descriptionEdit;
	private CalculatorDao repository;
	/**
	 * Checks the same 30-character limit that the LengthFilter enforces on nameEdit.
	 */
	private EditTextValidator nameLengthValidator;
	/**
	 * Kept after createEditorConfig so loadRecord can change the simplify flag once the stored
	 * type is known; it stays null until then.
	 */
	private FormatSettings editor2;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// When the base class reports no view, none of the fields are bound and every later step
		// here is skipped.
		if (!noView) {
			BaseActivity activity = (BaseActivity) requireActivity();

			if (!dualPane) {
				activity.setTitle(R.string.expressionTitle);
			}

			View view = requireView();

			setHasOptionsMenu(true);
			nameEdit = view.findViewById(R.id.name);
			descriptionEdit = view.findViewById(R.id.description);
			expressionEdit = view.findViewById(R.id.expression);
			KeyboardStateController.KeyboardListener mSettings2 = activity.getKeyboardListener();
			mathSettings = mSettings2;
			// A layout without an expression field gets its keyboard listener reset instead of
			// wired up.
			if (expressionEdit == null && mSettings2 != null) {
				mSettings2.onReset();
			}
			nameEdit.requestFocus();
			KeyboardStateController.KeyboardListener mSettings3 = mathSettings;
			addFilters(nameEdit, new InputFilter.LengthFilter(30));
			nameLengthValidator = new EditTextValidator(nameEdit, 30, true);
			UndoableExpressionList expressionList = new UndoableExpressionList("");
			editor = expressionList;
			// Keyboard wiring needs both a listener and an expression field; otherwise the name
			// and description fields get no custom keyboard and the keyboard field is not set
			// here.
			if (mSettings3 != null && expressionEdit != null) {
				EditText editText = expressionEdit;
				EditorWatcher editorWatcher = new EditorWatcher(expressionList, editText);
				keyboard = editorWatcher;
				editorWatcher.setAutoFormat(false);
				// Input length for the expression comes from the license state rather than a fixed
				// number.
				keyboard.setLimit(LicenseState.getLimit());
				// CharFilter is listed before the watcher, so characters pass through it first.
				InputFilter[] filters = new InputFilter[]{
						new CharFilter(),
						keyboard
				};
				new AutoCompleteController(expressionEdit, filters).setEditor(keyboard);
				KeyboardStateController keyboard = mSettings3.getKeyboard();
				// The name field's keyboard filter repeats the 30-character cap so keys cannot
				// exceed the LengthFilter.
				keyboard.attachToEditText(activity, nameEdit, new KeyboardFilter(null, 30));
				keyboard.attachToEditText(activity, descriptionEdit, new KeyboardFilter());
				keyboard.attachToEditText(activity, expressionEdit, this.keyboard);
			}

			Bundle bundle = requireArguments();

			type = bundle.getString("type");
			expression = bundle.getString("history");
			// A "history" argument loads that text into the editor and retitles the screen, and
			// the fragment is marked as coming from history.
			if (expression != null) {
				restoreHistory(expression);
				activity.setTitle(R.string.historyExpressionTitle);
				fromHistory = true;
			}

			repository = database.expressionDao();

			restoreState(savedInstanceState);

			// The "name" argument is applied only on a fresh start, so a recreated fragment keeps
			// the name restored from its saved state.
			if (savedInstanceState == null) {
				String name = bundle.getString("name");
				if (name != null) {
					nameEdit.setText(name);
				}
			}
		}
	}

	/**
	 * Builds the row written by insertRow and updateRow. rowId is set only for an existing record.
	 * If nameEdit was never bound, only that id is filled in.
	 */
	private ExpressionEntity createEntry() {
		ExpressionEntity entry = new ExpressionEntity();
		if (!isNew) {
			entry.rowId = recordId;
		}
		if (nameEdit != null) {
			entry.name = nameEdit.getText().toString();
			entry.description = descriptionEdit.getText().toString();
			entry.expression = expression;
			entry.type = type;
			// Every save stamps the current wall-clock time in milliseconds.
			entry.updatedAt = System.currentTimeMillis();
		}
		return entry;
	}

	// History is stored either as JSON or as plain expression text.
	private void restoreHistory(String history) {
		try {
			// A leading "{" selects the JSON restore path; any other text, for example "2+3", goes
			// to load as plain expression text.
			if (history != null && history.startsWith("{")) {
				editor.restoreJson(history);
			} else {
				editor.load(history);
			}
			// The first entry is selected and rendered after either path, so the math view shows
			// the restored content.
			editor.select(0);
			refreshMath(editor);
		} catch (JSONException e) {
			Log.e("ExpressionDetailsFragment", "restoreHistory failed", e);
		}
	}

    @Override
    protected void onDuplicateName(long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.duplicateTitle);
        builder.setMessage(R.string.duplicateMessage);
        builder.setPositiveButton(R.string.replace, (dialog, which) -> ExpressionDetailsFragment.this.database.execute(() -> ExpressionDetailsFragment.this.onRecordSaved(id)));
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

	@Override
	protected void restoreState(Bundle bundle) {
		super.restoreState(bundle);

		// Without an expression editor a new entry can only come from history.
		if (expressionEdit == null && isNew && !fromHistory) {
			nameEdit.setEnabled(false);
			descriptionEdit.setEnabled(false);
		} else {
			nameEdit.setEnabled(true);
			descriptionEdit.setEnabled(true);
		}
		// Rebuilding the menu lets onCreateOptionsMenu apply the same new/history condition to
		// Save and Delete.
		requireActivity().invalidateOptionsMenu();
	}

	@Override
	protected void restoreValues(ContentValues values) {
		type = values.getAsString("type");
		expression = values.getAsString("expression");
		restoreHistory(expression);
		setTextSafely(nameEdit, values.getAsString("name"));
		setTextSafely(descriptionEdit, values.getAsString("description"));
		nameEdit.setError(null);
		descriptionEdit.setError(null);
		TextView textView = expressionEdit;
		if (textView != null) {
			textView.setError(null);
		}
		nameEdit.requestFocus();
	}

	@Override
	int updateRow() {
		return repository.updateExpression(createEntry());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		int group = R.id.menuGroup;
		menu.setGroupVisible(group, true);
		MenuItem save = menu.add(group, 0, 0, R.string.save);
		save.setOnMenuItemClickListener(new SaveListener());
		// 2 keeps Save always shown as an action; 6 adds the with-text flag (4) to that. Delete is
		// added only outside history mode.
		if (fromHistory) {
			save.setShowAsAction(6);
		} else {
			save.setShowAsAction(2);

			MenuItem delete = menu.add(group, 0, 0, R.string.delete);
			delete.setOnMenuItemClickListener(new DeleteListener());
			// Mirrors the field lock in restoreState so an empty new entry cannot be saved or
			// deleted.
			if (expressionEdit == null && isNew && !fromHistory) {
				save.setEnabled(false);
				delete.setEnabled(false);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected void onFormulaEntered(String text) {
		if (expressionEdit != null) {
			lastText = text;
			setTextSafely(expressionEdit, text);
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Returns no view when there is no container to attach to.
        return container == null ? null : inflater.inflate(R.layout.expression_details, container, false);
    }

	@Override
	boolean validate() {
		return nameLengthValidator.isValid();
	}

	@Override
	protected void clearFields() {
		nameEdit.getText().clear();
		descriptionEdit.getText().clear();
		nameEdit.setError(null);
		descriptionEdit.setError(null);
		EditText editText = expressionEdit;
		if (editText != null) {
			editText.getText().clear();
			expressionEdit.setError(null);
		}
		// The keyboard editor is reset along with the text so its internal state matches the
		// emptied field.
		BaseEditor editorWatcher = keyboard;
		if (editorWatcher != null) {
			editorWatcher.reset(false);
		}
		nameEdit.requestFocus();
	}

	@Override
	protected FormatSettings createEditorConfig(PreferencesWrapper preferences) {
		editor2 = SettingsHelper.toCalcConfig(preferences);
		editor2.setRounded(false);
		editor2.setVisible(LicenseState.isLicensed());
		String currentType = type;
		editor2.setSimplify((currentType == null || "e".equals(currentType)));
		editor2.setDisplaySettings(new RenderState(false, false, true, false, false));
		return editor2;
	}

	@Override
	protected RenderStrategy createEditorController(FormatSettings config) {
		// The renderer is picked by comparing AppFlags.serverUrl with "frac". On a match
		// MathRenderer is used; otherwise DefaultLoader is used with the context.
		if (AppFlags.serverUrl.equals("frac")) {
			return new MathRenderer(config);
		} else {
			return new DefaultLoader(config, requireContext());
		}
	}

	@Override
	protected ContentValues collectValues() {
		ContentValues contentValues = new ContentValues();
		if (nameEdit != null) {
			contentValues.put("name", nameEdit.getText().toString());
			contentValues.put("description", descriptionEdit.getText().toString());
			contentValues.put("expression", expression);
			contentValues.put("type", type);
		}
		return contentValues;
	}

	@Override
	int deleteRow(long id) {
		return repository.deleteById(id);
	}

	@Override
	long findExistingId() {
		String name = nameEdit.getText().toString();
		ExpressionEntity entity = repository.findExpression(name, type);
		if (entity == null) {
			return -1L;
		}
		return entity.rowId;
	}

	@Override
	long insertRow() {
		return repository.insertExpression(createEntry());
	}

	@Override
	protected void loadRecord() {
		// Reads the record once: observers are removed on the first emission, so later changes to
		// the row cannot overwrite edits in progress.
		LiveData liveData = repository.observeExpressionById(recordId);
		liveData.observe(ExpressionDetailsFragment.this, value -> {
            ExpressionEntity expressionEntity = (ExpressionEntity) value;
            liveData.removeObservers(ExpressionDetailsFragment.this);
            if (expressionEntity != null) {
                setTextSafely(nameEdit, expressionEntity.name);
                setTextSafely(descriptionEdit, expressionEntity.description);
                // In history mode only the name and description come from the record; the history
                // text and type stay as loaded.
                if (!fromHistory) {
                    type = expressionEntity.type;
                    // editor2 is null until createEditorConfig has run, so the simplify flag is
                    // refreshed only when the config already exists.
                    if (editor2 != null) {
						String currentType = type;
						editor2.setSimplify((currentType == null || "e".equals(currentType)));
                    }
                    expression = expressionEntity.expression;
                    restoreHistory(expression);
                }
                nameEdit.requestFocus();
            }
        });
	}
}
