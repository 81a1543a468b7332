/*
 * Declares a flag test, readiness and closed checks, and a keyed, indexed configure call.
 */
package resources2;

public interface Settings {

    public boolean hasFlag(int flags);

    public boolean isReady();

    public boolean isClosed();

    public boolean configure(String key, int index, boolean value);
}
