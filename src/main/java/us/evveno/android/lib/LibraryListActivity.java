/*
 * Shows the library list by placing a LibraryListFragment in the titles container, giving it a
 * copy of the intent extras as arguments. The activity keeps a reference to that fragment so the
 * menu code can read its open and save flags.
 */
package us.evveno.android.lib;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import us.evveno.android.R;

public class LibraryListActivity extends BaseActivity {
    LibraryListFragment listFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.library_list_activity);
        setTitle(R.string.library_name);

        setSupportActionBar((Toolbar) findViewById(R.id.app_toolbar));

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment itself. Adding another here
        // would stack a second copy, so the existing one is only looked up.
        if (savedInstanceState == null) {
            listFragment = new LibraryListFragment();
            Bundle activityBundle = getIntent().getExtras();
            Bundle extras = new Bundle(activityBundle);

            listFragment.setArguments(extras);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.titles, listFragment);
            ft.commit();
        } else {
            listFragment = (LibraryListFragment) fm.findFragmentById(R.id.titles);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The menu is set up only when the fragment is in neither open nor save mode.
        if (!listFragment.isOpenAction && !listFragment.isSaveAction)
            setupMenu(menu);

        return true;
    }
}
