package us.evveno.android.lib;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.entries.LibraryPagerAdapter;
import app.settings.AppFlags;

import us.evveno.android.R;

import us.evveno.android.ads.AdContainer;
import us.evveno.android.ads.AdUtils;

/**
 * Pager over the library lists. With an "action" extra it shows a single page for the given group
 * and no import or share menu. Without one it shows pages 0 and 1 and opens the page at index
 * "group".
 */
public class LibraryPagerActivity extends BaseActivity implements View.OnClickListener {

    private LibraryPagerAdapter pagerAdapter;
    private AdContainer adContainer;
    private View actionButton;
    private boolean hasAction;

    @Override
    public void onClick(View v) {
        if (v == actionButton) {
            FragmentManager fm = getSupportFragmentManager();
            for (Fragment f : fm.getFragments()) {
                if (f.isResumed() && f instanceof LibraryListFragment) {
                    ((LibraryListFragment) f).selectItem(-1, -1L);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.library_pager);
        setTitle(R.string.libraryTitle);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        // Without extras the activity finishes before adContainer is set, so the lifecycle methods
        // below must check it for null.
        if (extras == null) {
            finish();
            return;
        }

        int position = 0;
        int group = extras.getInt("group", 0);
        String action = extras.getString("action");
        int[] pages;
        // With an action, group is the id of the only page and the pager opens at 0. Without one,
        // group is the start index, so group 1 opens the second tab.
        if (action != null) {
            hasAction = true;
            pages = new int[] { group };
        } else {
            pages = new int[] { 0, 1 };
            position = group;
        }

        pagerAdapter = new LibraryPagerAdapter(this);
        pagerAdapter.setPages(pages);

        // The adapter gets its own Bundle, so later changes to the intent's extras do not reach
        // it.
        Bundle extrasCopy = new Bundle(extras);
        pagerAdapter.setExtras(extrasCopy);

        // Set up the ViewPager, attaching the adapter.
        ViewPager2 pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(position);
        // A limit of 3 is more than the one or two pages here, so every page stays created.
        // onClick depends on this because it walks all live fragments.
        pager.setOffscreenPageLimit(3);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Some layouts have no tab strip.
        if (tabLayout != null) {
            TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, pager, (tab, position2) -> tab.setText(pagerAdapter.getPageTitle(position2)));
            mediator.attach();
        }
        actionButton = findViewById(R.id.actionButton);
        boolean isOpen = "open".equals(action);
        boolean isSave = "save".equals(action);
        // The button is hidden for "open", and for group 2 unless the action is "save". Only when
        // it is visible does it route clicks to onClick.
        if (isOpen || (!isSave && group == 2)) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setOnClickListener(this);
        }

        adContainer = AdUtils.getAdContainer(findViewById(R.id.adLayout));
        adContainer.onCreate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Action modes keep the import and share items that the base class hides.
        if (!hasAction) {
            setupMenu(menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if (adContainer != null) {
            adContainer.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adContainer != null) {
            adContainer.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adContainer != null) {
            adContainer.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (adContainer != null) {
            AppFlags.sessionCount = 1;
            adContainer.onStart();
        }
    }
    
}
