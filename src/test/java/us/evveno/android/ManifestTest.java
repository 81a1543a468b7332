package us.evveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The manifest's rules: the launcher, the SDK target, and the "set" action kept inside the app. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void setActionIsNotReachableFromOutside() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        ActivityInfo settings = pm.getActivityInfo(
                new ComponentName(context, "us.evveno.android.SettingsActivity"), 0);
        assertFalse(settings.exported);
        // the app itself resolves it; nothing else may start it
        List<ResolveInfo> targets = pm.queryIntentActivities(new Intent("set"), 0);
        assertEquals(1, targets.size());
        assertFalse(targets.get(0).activityInfo.exported);
    }

    @Test
    public void launcherIsStartActivityAndTargetAtMost34() {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        assertEquals("us.evveno.android.StartActivity", launchers.get(0).activityInfo.name);
        assertTrue(context.getApplicationInfo().targetSdkVersion <= 34);
    }
}
