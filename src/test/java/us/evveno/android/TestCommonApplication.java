package us.evveno.android;

import us.evveno.android.lib.LibraryManagerTest;

/**
 * The application under Robolectric, which uses this class ("Test" + the manifest's application) in its place. Every
 * test starts the app anew in one JVM: as in a new process, the library an earlier start made (a manager bound to that
 * start's files, whose table may never load) is dropped before CommonApplication makes this start's own.
 */
public class TestCommonApplication extends CommonApplication {
    @Override
    public void onCreate() {
        try {
            LibraryManagerTest.dropLibrary();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
