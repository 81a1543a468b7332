/*
 * Hosts a details screen. It sets up the toolbar with an up indicator and the keyboard, then on
 * first creation shows a DetailsFragment built from the intent extras. On recreation, if a
 * fragment tagged "test" was restored, it removes the restored "details" fragment so the two are
 * not shown together.
 */
package us.evveno.android.lib;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import us.evveno.android.R;

public class LibraryDetailsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_library_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            int indicator = R.drawable.home_indicator;
            actionBar.setHomeAsUpIndicator(indicator);
        }

        setupKeyboard();

        // Fragments are added only on first creation; after recreation the fragment manager
        // restores them itself.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Without extras there is nothing to show, so the activity closes at once.
            if (extras == null) {
                finish();
                return;
            }
            // A missing group or id reads as 0. All extras are also copied into the fragment's
            // arguments afterwards.
            Fragment details = DetailsFragment.newInstance(extras.getInt("group"), extras.getLong("id"));
            details.requireArguments().putAll(extras);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, details, "details");
            // 0 requests no transition animation.
            ft.setTransition(0);
            ft.commit();
        }
        else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Looked up by the same tags used for the fragment transactions, so a rename must
            // match there.
            FunctionEditFragment2 test = (FunctionEditFragment2) fragmentManager.findFragmentByTag("test");
            if (null != test) {
                Fragment details = fragmentManager.findFragmentByTag("details");
                if (null != details) { // remove details fragment
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.remove(details);
                    ft.commit();
                }
            }
        }
    }

}
