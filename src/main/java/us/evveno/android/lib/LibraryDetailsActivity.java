package us.evveno.android.lib;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.u_2;

import us.evveno.android.R;

public class LibraryDetailsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_library_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        p0(toolbar);

        androidx.appcompat.app.a_2 actionBar = g0();
        if (actionBar != null) {
            actionBar.s(true);
            int indicator = R.drawable.home_indicator;
            actionBar.u(indicator);
        }

        setupViews();

        // On first creation the details fragment is built from the extras. On recreation the
        // fragment manager restores the existing fragments instead.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Without extras there is nothing to show. The return stops setup after finish().
            if (extras == null) {
                finish();
                return;
            }
            androidx.fragment.app.f_2 details = DetailsFragment.newInstance(extras.getInt("group"), extras.getLong("id"));
            details.H1().putAll(extras);
            u_2 ft = Z().m();
            // The tag "details" is the one the recreation branch looks up.
            ft.q(R.id.fragment_container, details, "details");
            ft.t(0);
            ft.g();
        }
        else {
            androidx.fragment.app.n_2 fragmentManager = Z();
            // When a fragment tagged "test" was restored, the restored details fragment is
            // removed, so only "test" stays in the container.
            FunctionEditFragment2 test = (FunctionEditFragment2) fragmentManager.f0("test");
            if (null != test) {
                androidx.fragment.app.f_2 details = fragmentManager.f0("details");
                if (null != details) { // remove details fragment
                    u_2 ft = fragmentManager.m();
                    ft.m(details);
                    ft.g();
                }
            }
        }
    }

}
