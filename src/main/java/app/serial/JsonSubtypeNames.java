/*
 * A runtime-retained annotation that carries an array of alternative names.
 */
package app.serial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * List of alternative names.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonSubtypeNames {
	String[] names();
}
