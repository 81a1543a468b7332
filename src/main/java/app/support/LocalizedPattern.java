/*
 * Supplies a MessageFormat pattern per locale, which ErrorReport formats with its stored
 * arguments.
 */
package app.support;

import java.io.Serializable;
import java.util.Locale;

public interface LocalizedPattern extends Serializable {
	public String pattern(Locale locale);
}
