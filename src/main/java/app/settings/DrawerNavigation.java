package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import us.evveno.android.CalcActivity;
import us.evveno.android.GraphActivity;
import us.evveno.android.R;
import us.evveno.android.SettingsActivity;
import us.evveno.android.lib.LibraryPagerActivity;

/**
 * The navigation drawer's items: calculator, graph, library and settings. The drawer closes, and
 * the chosen screen comes to the front unless it is the current one.
 */
public class DrawerNavigation implements NavigationView.OnNavigationItemSelectedListener {
    private final Activity activity;
    private final DrawerLayout drawerLayout;

    public DrawerNavigation(Activity activity, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawerLayout.closeDrawer(Gravity.START);
        // a choice closes the drawer: the next screen opens with it closed (onDrawerClosed comes after it starts)
        AppFlags.pendingFlag = false;
        Class<? extends Activity> target = null;
        int id = item.getItemId();
        if (id == R.id.menuCalc) {
            target = CalcActivity.class;
        } else if (id == R.id.menuGraph) {
            target = GraphActivity.class;
        } else if (id == R.id.menuLibrary) {
            target = LibraryPagerActivity.class;
        } else if (id == R.id.menuDrawerSettings) {
            target = SettingsActivity.class;
        }
        if (target == null) {
            return false;
        }
        if (!target.isInstance(activity)) {
            Intent intent = new Intent(activity, target);
            // the library pager needs its start group (0: constants)
            intent.putExtra("group", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
        return true;
    }
}
