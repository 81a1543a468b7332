package us.evveno.android.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import us.evveno.android.common.R;

public class LibraryListActivity extends BaseActivity {
    LibraryFragment listFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.library_list);
        setTitle(R.string.library_name);

        setSupportActionBar((Toolbar) findViewById(R.id.app_toolbar));

        FragmentManager fm = getSupportFragmentManager();
        // Add the fragment only on first creation. After recreation the fragment manager restores
        // it, so it is looked up by container id instead, which avoids a duplicate.
        if (savedInstanceState == null) {
            listFragment = new LibraryFragment();
            Bundle activityBundle = getIntent().getExtras();
            // Copy the extras so the fragment does not share the intent's bundle.
            Bundle extras = new Bundle(activityBundle);

            listFragment.g(extras);
            FragmentTransaction ft = fm.beginTransaction();
            ft.a(R.id.titles, listFragment);
            ft.b();
        } else {
            listFragment = (LibraryFragment) fm.findFragmentById(R.id.titles);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Relies on listFragment being set in onCreate. Items are hidden while the fragment is in
        // open or save mode.
        if (!listFragment.openMode && !listFragment.saveMode)
            addMenuItems(menu);

        return true;
    }
}
