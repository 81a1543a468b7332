package app.entries;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import us.evveno.android.R;
import us.evveno.android.lib.LibraryListFragment;

/**
 * The pages of LibraryPagerActivity: one LibraryListFragment per library group (0 constants,
 * 1 functions, 2 expressions), each given the screen's extras with its own "group".
 */
public class LibraryPagerAdapter extends FragmentStateAdapter {
    private final FragmentActivity activity;
    private int[] pages = new int[0];
    private Bundle extras = new Bundle();

    public LibraryPagerAdapter(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setPages(int[] pages) {
        this.pages = pages;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public CharSequence getPageTitle(int position) {
        switch (pages[position]) {
            case 0:
                return activity.getString(R.string.library_constants);
            case 1:
                return activity.getString(R.string.library_functions);
            default:
                return activity.getString(R.string.library_expressions);
        }
    }

    @Override
    public Fragment createFragment(int position) {
        Bundle args = new Bundle(extras);
        args.putInt("group", pages[position]);
        Fragment fragment = new LibraryListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return pages.length;
    }
}
