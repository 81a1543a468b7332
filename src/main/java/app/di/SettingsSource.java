/*
 * Supplies typed setting values, an enabled flag and a resolve step that takes a SessionConfig and
 * a d8.e_2 continuation.
 */
package app.di;

public interface SettingsSource {

    Double readDouble();

    Object resolve(SessionConfig sessionConfig, d8.e_2 continuation);

    Integer readInteger();

    boolean isEnabled();

    Boolean readBoolean();
}
