/*
 * Confirmation dialog for opening expressions passed in the hosting activity's launch URI. It
 * previews up to three entries, taken as raw text from the "e" query parameters or, when there are
 * none, from "g" parameters parsed as JSON through the activity's expression holder. A spinner
 * lists the workspaces, numbered from 1, and a checkbox is passed along. OK hands the URI to the
 * activity and reloads the keyboard editor from the holder. Cancel and the negative button both
 * clear the intent's data. onCreateDialog must build the views before onActivityCreated fills
 * them.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import org.json.JSONException;

import editor.BaseEditor;
import editor.Expression;
import editor.ExpressionHolder;
import us.evveno.android.BaseActivity;
import us.evveno.android.R;

public class OpenUriDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * These views are assigned in onCreateDialog; onActivityCreated and onClick read them, so they
     * rely on the dialog having been built first.
     */
    private TextView expressionText;
    private Spinner spinner;
    private Checkable checkBox;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a BaseActivity; any other activity makes this cast throw
        // ClassCastException.
        BaseActivity activity = (BaseActivity) requireActivity();
        Uri uri = activity.getIntent().getData();

        StringBuilder sb = new StringBuilder();
        if (uri != null) {
            @SuppressWarnings("deprecation")
            List<String> exprs = uri.getQueryParameters("e");
            // The preview stops at three entries: with five values a to e, the loop appends a, b
            // and c, then at i == 3 a newline and "..." before breaking, giving "a\nb\nc\n...".
            if (exprs != null && exprs.size() > 0) {
                for (int i = 0; i < exprs.size(); i++) {
                    String expr = exprs.get(i);
                    if (i > 0) {
                        sb.append("\n");
                    }
                    if (i == 3) {
                        sb.append("...");
                        break;
                    } else {
                        sb.append(expr);
                    }
                }
            } else {
                @SuppressWarnings("deprecation")
                List<String> graphs = uri.getQueryParameters("g");
                ExpressionHolder holder = activity.getExpression();
                // i counts raw "g" entries, including ones whose JSON fails to parse, which are
                // dropped silently, so the "..." cutoff comes at the fourth raw parameter.
                for (int i = 0; i < graphs.size(); i++) {
                    String graph = graphs.get(i);
                    try {
                        final Expression expr = holder.fromJson(graph);
                        if (i > 0) {
                            sb.append("\n");
                        }
                        if (i == 3) {
                            sb.append("...");
                            break;
                        } else {
                            sb.append(expr.getText());
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        expressionText.setText(sb.toString());
        int numSpaces = activity.getWorkspaceCount(SettingsHelper.getPrefs(activity));
        // One label per workspace, numbered from 1, so a count of 3 gives "1", "2", "3".
        CharSequence[] items = new CharSequence[numSpaces];
        for (int i = 0; i < numSpaces; i++) {
            items[i] = Integer.toString(i + 1);
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity, R.layout.support_simple_spinner_dropdown_item, items) {};
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Spinner positions start at 0 and workspaces at 1, so workspace 2 selects position 1.
        spinner.setSelection(activity.getCurrentWorkspace() - 1);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.open_name);
        builder.setNegativeButton(R.string.cancel_button, this);
        builder.setPositiveButton(R.string.ok_button, this);
        builder.setOnCancelListener(this);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent because the AlertDialog attaches it through
        // setView.
        View dialog = li.inflate(R.layout.open_uri, null, false);

        expressionText = (TextView) dialog.findViewById(R.id.expressionText);
        spinner = (Spinner) dialog.findViewById(R.id.spinner);
        checkBox = (Checkable) dialog.findViewById(android.R.id.checkbox);
        builder.setView(dialog);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Clearing the intent's data means later reads of getIntent().getData() find no URI.
        Activity activity = requireActivity();
        Intent intent = activity.getIntent();
        intent.setData(null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BaseActivity activity = (BaseActivity) requireActivity();
        Intent intent = activity.getIntent();
        if (which == Dialog.BUTTON_POSITIVE) {
            // Converts the 0-based spinner position back to a 1-based workspace number.
            int index = spinner.getSelectedItemPosition() + 1;
            if (index != activity.getCurrentWorkspace()) {
                // Switches workspace only when the choice differs from the current one, before the
                // expression is handled.
                activity.getWorkspaceSwitchView().setSelected(index);
            }
            ExpressionHolder holder = activity.getExpression();
            activity.handleExpression(holder, intent, intent.getData(), checkBox.isChecked());

            // The editor takes its items from the holder only after handleExpression has run with
            // it.
            BaseEditor ec = activity.getKeyboardConfig();
            ec.setItems(holder.getItems(), null);
            ec.reload();
        } else {
            // The negative button clears the URI the same way onCancel does.
            intent.setData(null);
        }
    }
}
