/*
 * Mutable status holder pairing a running flag with the last ErrorInfo; toString prints both for
 * logging.
 */
package app.settings;

public class LoaderInfo  {
    public boolean running;
    public ErrorInfo errorInfo;

    @Override
    public String toString() {
        return "LoaderInfo{" +
                "running=" + running +
                ", errorInfo=" + errorInfo +
                '}';
    }
}
