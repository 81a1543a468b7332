/*
 * Returns the given object unless it is null, in which case the non-null default is returned.
 */
package app.startup;

import java.util.Objects;

public abstract class ObjectUtils {
    public static Object defaultIfNull(Object object, Object defaultValue) {
        // The default is checked only when the object is null; a null default then throws
        // NullPointerException with the message "defaultObj".
        return (object != null) ? object : Objects.requireNonNull(defaultValue, "defaultObj");
    }
}
