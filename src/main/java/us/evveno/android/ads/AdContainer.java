package us.evveno.android.ads;

/**
 * The banner slot of a screen, driven by the screen's lifecycle.
 */
public abstract class AdContainer {
    public abstract void onCreate();

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();
}
