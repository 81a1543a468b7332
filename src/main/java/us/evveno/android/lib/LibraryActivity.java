/*
 * Builds the library screen from the launching intent's extras, which decide whether the pager
 * shows one page or two, which page opens first, and whether the add button is shown. A copy of
 * those extras is handed to the pager adapter as fragment arguments. A click on the add button
 * goes to whichever fragment the adapter reports as current. The ad container is created and
 * started in onCreate and destroyed in onDestroy.
 */
package us.evveno.android.lib;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import us.evveno.android.ads.AdContainer;
import us.evveno.android.ads.AdUtils;
import us.evveno.android.common.R;
import us.evveno.android.util.AdState;

public class LibraryActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager libraryPager;
    private LibraryPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private View addButton;
    private boolean hasAction;
    private AdContainer adContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.library_pager);
        setTitle(R.string.library_name);

        setSupportActionBar((Toolbar) findViewById(R.id.app_toolbar));

        int openPosition = 0, startPage = 0;

        Intent startIntent = getIntent();
        Bundle bundle = startIntent.getExtras();
        // The "group" extra names the requested page and defaults to 0 when absent.
        startPage = startIntent.getIntExtra("group", 0);

        String action = bundle.getString("action");
        int[] pages;
        // With an action, the pager holds only the requested group, so position 0 is that page.
        // Without one, pages 0 and 1 are shown and the group becomes the position; for example,
        // group 1 opens on the second tab.
        if (action != null) {
            // single page
            hasAction = true;
            openPosition = 0;
            pages = new int[]{startPage};
        } else {
            // multiple pages
            pages = new int[]{0, 1};
            openPosition = startPage;
        }

        FragmentManager fm = getSupportFragmentManager();
        pagerAdapter = new LibraryPagerAdapter(fm, this);
        pagerAdapter.setPages(pages);

        // The adapter gets its own copy, so changes to the arguments do not touch the intent's
        // extras.
        Bundle pageBundle = new Bundle(bundle);
        pagerAdapter.setFragmentArguments(pageBundle);

        libraryPager = (ViewPager) findViewById(R.id.libraryPager);
        libraryPager.setAdapter(pagerAdapter);
        libraryPager.setCurrentItem(openPosition);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        if (tabLayout != null) // may not exist in the layout
            tabLayout.setupWithViewPager(libraryPager);

        addButton = findViewById(R.id.add);
        // The button is hidden for the "open" action, and for group 2 unless the action is "save".
        // So a null action with group 2 hides it, while "save" with group 2 shows it.
        if ("open".equals(action) || (!"save".equals(action) && startPage==2)) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setOnClickListener(this);
        }

        adContainer = AdUtils.init(findViewById(R.id.libraryLayout), "local");
        adContainer.onCreate();
        adContainer.onStart();
        AdState.onActivityCreated(this);
    }

    @Override
    public void onDestroy() {
        adContainer.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // hasAction is set only in onCreate when an action extra exists; in that single-page mode
        // the shared menu items are left out.
        if (!hasAction)
            addMenuItems(menu);

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == addButton) {
            LibraryFragment libraryFragment = pagerAdapter.getCurrentFragment();
            // With no current fragment the click is ignored.
            if (libraryFragment != null)
                libraryFragment.editItem(-1, -1L);
        }
    }
}
