/*
 * Checks that an EditText holds a comma separated list of distinct variable names, and rewrites
 * the text into its normalized form as the user types. It registers itself as a TextWatcher on
 * construction and parses each non-empty comma part with ExpressionParser. It flattens Condition
 * nodes into their variables and shows an error on the field for a duplicate or non-variable part.
 * A static check for plain strings is also offered, which accepts single variables only.
 */
package us.evveno.android.lib;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import eval.EvalException;
import eval.Node;
import eval.Variable;

import java.util.HashSet;
import java.util.Set;

import app.expr2.BinaryExpression;
import app.expr2.Condition;
import config.ExpressionParser;

import us.evveno.android.R;

public class CommaListValidator implements TextWatcher {

	private final EditText editText;

	CommaListValidator(EditText anEditText) {
		this.editText = anEditText;
		editText.addTextChangedListener(this);
	}

	public static boolean validateList(String str) {
		if (TextUtils.isEmpty(str)) {
			return true;
		}
		// split drops trailing empty strings and the loop skips empty middle parts, so "a,,b," is
		// checked as a and b.
		String[] parts = str.split(",");
		ExpressionParser parser = new ExpressionParser();
		HashSet<String> names = new HashSet<>();
		for (String part : parts) {
			if (part.length() != 0) {
				if (!isUniqueItem(parser, part, names)) {
					return false;
				}
			}
		}
		return true;
	}

	// Flattens the parsed node into a comma separated list of unique variable names.
	private boolean normalizeNode(Node node, StringBuilder sb,
			Set<String> names) {
		if (node instanceof Condition) {
			BinaryExpression cond = (Condition) node;
			return normalizeNode(cond.getLeft(), sb, names)
					&& normalizeNode(cond.getRight(), sb, names);
		}
		if (node instanceof Variable) {
			String name = node.toString();
			if (names.contains(name)) {
				editText.setError(editText.getContext().getString(
						R.string.duplicate_variable, node.toString()));
				return false;
			} else {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(name);
				names.add(name);
				return true;
			}
		}
		editText.setError(
				editText.getContext().getString(R.string.invalid_variable, node.toString()));
		return false;
	}

	private static boolean isUniqueItem(ExpressionParser aParser, String part,
			Set<String> names) {
		try {
			Node node = aParser.parse(part);
			// Unlike normalizeNode, this rejects a Condition node rather than flattening it.
			if (!(node instanceof Variable)) {
				return false;
			}
			String name = node.toString();
			if (names.contains(name)) {
				return false;
			}
			names.add(name);
			return true;
		} catch (EvalException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isValid() {
		return validateAndNormalize(editText.getText());
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		validateAndNormalize(arg0);
	}

	protected boolean validateAndNormalize(Editable arg0) {
		// Empty text counts as valid and only clears any error.
		if (arg0.length() > 0) {
			String str = arg0.toString();
			StringBuilder sb = new StringBuilder();
			String[] parts = str.split(",");
			ExpressionParser parser = new ExpressionParser();
			HashSet<String> names = new HashSet<>();
			for (String part : parts) {
				if (part.length() != 0) {
					boolean isValid;
					try {
						Node node = parser.parse(part);
						isValid = normalizeNode(node, sb, names);
					} catch (EvalException e) {
						e.printStackTrace();
						isValid = false;
					}
					if (!isValid) {
						return false;
					}
				}
			}

			String normalized = sb.toString();
			// Replacing the text fires afterTextChanged again; the second pass finds the text
			// already normalized, so this check ends the loop. For example, "a,,b" is rewritten to
			// "a,b".
			if (!normalized.equals(str)) {
				arg0.replace(0, arg0.length(), sb);
			}
		}
		// This is reached only when every part passed, so a previous duplicate or invalid-variable
		// error is removed.
		if (editText.getError() != null) {
			editText.setError(null);
		}
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
