/*
 * Collects localized message patterns with their arguments and renders them as one string per
 * locale. add stores each pattern and its flattened arguments at the same index in two parallel
 * lists. formatAll walks those lists in insertion order, formats each entry with a MessageFormat
 * for the locale, and joins the results with the delimiter.
 */
package app.support;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ErrorReport implements Serializable {
	private Throwable cause;

	private List formats;

	private List arguments;

	private Map bundles;

	public ErrorReport(Throwable cause) {
		this.cause = cause;
		this.formats = new ArrayList();
		this.arguments = new ArrayList();
		this.bundles = new HashMap();
	}

	public void add(LocalizedPattern message, Object... params) {
		formats.add(message);
		arguments.add(ArrayFlattener.flatten(params));
	}

	private String formatAll(Locale locale, String delim) {
		StringBuilder buffer = new StringBuilder();

		int total = formats.size();
		int count = 0;

		for (int index = 0; index < total; index++) {
			LocalizedPattern pattern = (LocalizedPattern) formats.get(index);
			// args was flattened by add, so placeholders {0}, {1} index the flattened order of the
			// original parameters.
			Object[] args = (Object[]) arguments.get(index);

			buffer.append(new MessageFormat(pattern.pattern(locale), locale).format(args));

			count += 1;

			// The delimiter goes only between entries. Patterns "a {0}" with 5 and then "b" give
			// "a 5: b", and a report with no entries gives an empty string.
			if (count < total)
				buffer.append(delim);
		}

		return buffer.toString();
	}

	public String localizedMessage() {
		return messageFor(Locale.getDefault());
	}

	public String englishMessage() {
		return messageFor(Locale.US);
	}

	public String messageFor(Locale locale) {
		return formatAll(locale, ": ");
	}
}
