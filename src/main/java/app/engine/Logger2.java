/*
 * Provides a replaceable, process-wide logger. Unless setInstance installed another subclass
 * first, getInstance lazily creates a StderrLogger, which prints the message and then the
 * throwable's stack trace to standard error.
 */
package app.engine;

public abstract class Logger2 {

    public static class StderrLogger extends Logger2 {
        @Override
        public void log(String message, Throwable t) {
            if (message != null) {
                System.err.println(message);
            }
            if (t != null) {
                t.printStackTrace();
            }
        }
    }

    private static Logger2 instance;

    public static Logger2 getInstance() {
        if (instance == null) {
            instance = new StderrLogger();
        }
        return instance;
    }

    /**
     * Passing null makes the next getInstance call create a fresh StderrLogger.
     */
    public static void setInstance(Logger2 logger) {
        Logger2.instance = logger;
    }

    public abstract void log(String message, Throwable t);
}
