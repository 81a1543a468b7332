package app.serial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This is an annotation which identifies the discriminator JSON property.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonDiscriminator {

	/**
	 * The name of the discriminator in JSON objects
	 */
	String discriminator();
}
