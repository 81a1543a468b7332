/*
 * Lists the library entries of one group from the library database: group 0 reads constants, group
 * 1 functions, and group 2 expressions, optionally filtered by type. onCreate reads the group,
 * type and action arguments and builds the LiveData query. onViewStateRestored picks a row layout,
 * creates the adapter and observes the query, so each new result goes through updateList, which
 * refills the adapter and keeps the checked row and the details pane in agreement. A click either
 * returns the chosen expression to the caller (open action) or goes through selectItem, which
 * shows the record in the details pane or in a separate details activity. choice holds the checked
 * list position, counting header rows, and survives recreation through the saved state.
 */
package us.evveno.android.lib;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;

import app.entries.ExpressionEntity;
import app.entries.FunctionListItem;

import app.settings.LicenseState;

import java.util.List;

import us.evveno.android.R;

public class LibraryListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private View emptyView;
    private ListView listView;
    private LibraryAdapter adapter;
    /**
     * LiveData built once in onCreate by queryItems and observed again each time the view state is
     * restored.
     */
    private LiveData items;
    private LibraryDatabase database;
    private int group;
    private String type;
    /**
     * A ListView position, so header rows count: with the extra header present, the first entry
     * sits at position 1.
     */
    private int choice = 0;
    private boolean dualPane;
    private String action;
    boolean isOpenAction;
    boolean isSaveAction;
    private boolean hasHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            group = args.getInt("group", 0);
            type = args.getString("type");
            action = args.getString("action");
        }
        // The extra header row is shown only for groups 0 and 1 when LicenseState reports no
        // license.
        hasHeader = !LicenseState.isLicensed() && group < 2;
        isOpenAction = "open".equals(action);
        isSaveAction = "save".equals(action);

        if (savedInstanceState != null) {
            choice = savedInstanceState.getInt("curChoice", 0);
        } else {
            // A fresh start with the extra header begins at position 1, so the header row itself
            // is not checked.
            if (hasHeader)
                choice = 1;
        }
        database = LibraryDatabase.getInstance(requireContext());

        // queryItems throws for any group outside 0 to 2, so a bad group argument fails here in
        // onCreate.
        items = queryItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_list, container, false);

        listView = view.findViewById(android.R.id.list);

        // Headers are added before the adapter is set in onViewStateRestored.
        if (hasHeader) {
            View headerView = inflater.inflate(R.layout.list_header, listView, false);
            listView.addHeaderView(headerView, null, false);
        }
        View footerView = inflater.inflate(R.layout.list_footer, listView, false);
        listView.addFooterView(footerView, null, false);

        // A list row used as a placeholder header; updateList removes it once there are entries
        // and adds it back when the list becomes empty.
        emptyView = inflater.inflate(R.layout.list_item, listView, false);
        TextView title = emptyView.findViewById(R.id.title);
        switch (group) {
            case 0:
                title.setText(R.string.empty_constants);
                break;
            case 1:
                title.setText(R.string.empty_functions);
                break;
            case 2:
                if (isSaveAction) {
                    title.setText(R.string.empty_expressions_save);
                } else {
                    title.setText(R.string.empty_expressions);
                }
                break;
        }
        View subtitle = emptyView.findViewById(R.id.subtitle);
        if (subtitle != null) {
            subtitle.setVisibility(View.GONE);
        }

        // The placeholder is clickable except in group 2 outside the save action. A header click
        // reports id -1, which selectItem passes on to the details screen.
        listView.addHeaderView(emptyView, null, group != 2 || isSaveAction);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("curChoice", choice);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        FragmentActivity activity = requireActivity();
        if (isSaveAction) {
            activity.setTitle(R.string.title_save);
        } else if (isOpenAction) {
            activity.setTitle(R.string.title_open);
        }

        // A visible details frame is hidden and the single-pane path below is taken.
        View detailsFrame = activity.findViewById(R.id.details);
        if (detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE) {
            dualPane = false;
            detailsFrame.setVisibility(View.GONE);
        }

        int adapterViewId;
        if (dualPane) {
            adapterViewId = R.layout.list_item_activated;
        } else {
            // Toggle rows appear only for constants and functions browsed without an action; the
            // open picker for expressions gets select rows, and every other case gets plain rows.
            if ((group == 0 || group == 1) && action == null) {
                adapterViewId = R.layout.list_item_toggle;
            } else if (group == 2 && isOpenAction) {
                adapterViewId = R.layout.list_item_select;
            } else {
                adapterViewId = R.layout.list_item;
            }
        }
        adapter = new LibraryAdapter(activity, adapterViewId, new RowBinder());
        // Observing with the view lifecycle owner stops delivery when the view is destroyed; a
        // recreated view registers again here along with the new adapter.
        items.observe(getViewLifecycleOwner(), list -> updateList((List<FunctionListItem>) list));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        if (dualPane) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setItemChecked(choice, true);
            // When no details are shown, or they belong to another group, an empty details
            // fragment is created with id -1.
            if (isVisible()) {
                DetailsFragment details = findDetailsFragment();
                if (details == null || details.getGroup() != group) {
                    showDetailsFragment(-1);
                }
            }
        } else {
            // A details fragment left over from a two-pane layout is removed.
            DetailsFragment fm = findDetailsFragment();
            if (fm != null) {
                FragmentManager fh = getParentFragmentManager();
                FragmentTransaction ft = fh.beginTransaction();
                ft.remove(fm).commit();
            }
        }
    }

    /**
     * Row ids are the database rowId of each entry, and hasStableIds tells the ListView that these
     * ids stay with their records across refreshes.
     */
    private static class LibraryAdapter extends ArrayAdapter {
        private final RowBinder binder;
        private final int layoutId;
        private final LayoutInflater inflater;

        LibraryAdapter(FragmentActivity activity, int layoutId, RowBinder binder) {
            super(activity, layoutId);
            this.layoutId = layoutId;
            this.binder = binder;
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public long getItemId(int position) {
            FunctionListItem f = (FunctionListItem) getItem(position);
            // A missing item maps to -1, the same id that header rows report.
            return f != null ? f.rowId : -1L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows are rebound in full below, so nothing from the row's earlier item
            // remains.
            if (v == null) {
                v = inflater.inflate(layoutId, parent, false);
            }
            FunctionListItem e = (FunctionListItem) getItem(position);
            if (e != null) {
                ImageView icon = v.findViewById(android.R.id.icon);
                TextView text1 = v.findViewById(R.id.title);
                TextView text2 = v.findViewById(R.id.subtitle);
                View action = v.findViewById(R.id.action);
                binder.setIconFor(icon, e.type);
                binder.setTextOrHide(text1, e.formula);
                binder.setTextOrHide(text2, e.description);
                // The layout decides the row action: a CompoundButton becomes a favorite toggle,
                // any other action view opens the details activity, and a layout without one gets
                // no handler.
                if (action instanceof CompoundButton) {
                    binder.bindToggle((CompoundButton) action, e.status, e.rowId);
                } else if (action != null) {
                    binder.bindOpenClick(action, e.rowId);
                }
            }
            return v;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * position is a ListView position and id the record's rowId, or -1 for a header.
     */
    void selectItem(int position, long id) {
        choice = position;

        if (dualPane) {
            if (position < 0) {
                // A negative position clears whatever row is currently checked.
                listView.setItemChecked(listView.getCheckedItemPosition(), false);
            } else {
                listView.setItemChecked(position, true);
            }
            DetailsFragment fragment = findDetailsFragment();
            if (fragment == null || fragment.getGroup() != group) {
                showDetailsFragment(id);
            } else {
                // An open edit fragment is popped first so that the details fragment underneath is
                // the one retargeted to the new record.
                if (fragment.getRecordId() != id) {
                    if (fragment instanceof FunctionEditFragment) {
                        getParentFragmentManager().popBackStackImmediate();
                        fragment = findDetailsFragment();
                    }
                    updateDetailsSelection(id, fragment);
                }
            }
        } else {
            startDetailsActivity(id);

            // When launched with an action the list acts as a picker, so its activity closes once
            // the details activity has started.
            if (action != null) {
                requireActivity().finish();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView l, View v, int pos, long id) {
        // The open action returns a result instead of showing details: RESULT_OK (-1) with the
        // expression text in "history" when the record is found, otherwise RESULT_CANCELED (0),
        // and the activity is finished in both cases.
        if (isOpenAction) {
            final FragmentActivity activity = requireActivity();
            if (id != -1) {
                // Observed with this fragment as owner; the first value delivered finishes the
                // activity.
                database.expressionDao().observeExpressionById(id).observe(this, exprEnt -> {
                    if (exprEnt != null) {
                        Intent intent = new Intent();
                        intent.putExtra("history", ((ExpressionEntity) exprEnt).expression);
                        activity.setResult(-1, intent);
                    } else {
                        activity.setResult(0);
                    }
                    activity.finish();
                });
            } else {
                activity.setResult(0);
                activity.finish();
            }
        } else {
            selectItem(pos, id);
        }
    }

    private void startDetailsActivity(long id) {
        // Carries all of this fragment's arguments, and the group and id put after them override
        // any keys of the same name.
        Intent it = new Intent();
        it.setClass(requireActivity(), LibraryDetailsActivity.class);
        it.putExtras(requireArguments());
        it.putExtra("group", group);
        it.putExtra("id", id);
        startActivity(it);
    }

    /**
     * id -1 creates a details fragment with no record selected.
     */
    private void showDetailsFragment(long id) {
        Log.d("LibraryListFragment", "Create details: " + group + ":" + id);

        FragmentManager fh = getParentFragmentManager();
        Fragment fragment = DetailsFragment.newInstance(group, id);
        Bundle args = fragment.requireArguments();
        // The new fragment gets this list's arguments (action, type) on top of its own, plus the
        // current pane mode.
        args.putAll(getArguments());
        args.putBoolean("dualPane", dualPane);
        FragmentTransaction ft = fh.beginTransaction();

        // Pop an open edit fragment before showing the details
        FunctionEditFragment f = (FunctionEditFragment) fh.findFragmentByTag("test");
        if (f != null) {
            fh.popBackStackImmediate();
        }

        // The fragment is added under the "details" tag with transition 0, that is, no transition
        // animation.
        ft.replace(R.id.details, fragment, "details");
        ft.setTransition(0);
        ft.commit();
    }

    private void setFavorite(long id, boolean b) {
        // The stored status is inverted: a checked toggle writes 0 and an unchecked toggle writes
        // 1, matching bindToggle, which shows status 0 as checked.
        LibraryDatabase.RowIdentity rid = new LibraryDatabase.RowIdentity(id, b ? 0 : 1);
        // Only constants and functions have a favorite status; any other group writes nothing. The
        // update is handed to database.execute rather than run here.
        switch (group) {
            case 0:
                database.execute(() -> database.constantDao().updateStatus(rid));
                break;
            case 1:
                database.execute(() -> database.functionDao().updateStatus(rid));
                break;
        }
    }

    /**
     * The existing fragment is reused: its arguments are rewritten, and restoreState(null) makes
     * it read them again.
     */
    private void updateDetailsSelection(long id, DetailsFragment details) {
        Bundle args = details.requireArguments();
        args.putInt("group", group);
        args.putLong("id", id);
        details.restoreState(null);
    }

    private void updateList(List<FunctionListItem> items) {
        Log.i("LibraryListFragment", "onLoadFinished:" + items.size());
        // A result that arrives before onViewStateRestored has created the adapter is dropped; the
        // observer registered there delivers it again.
        if (adapter != null) {
            adapter.clear();

            if (items.isEmpty()) {
                // Show the empty view as a header unless it is already there
                if (listView.getHeaderViewsCount() == (hasHeader ? 1 : 0))
                    listView.addHeaderView(emptyView, null, group != 2 || isSaveAction);
            } else {
                // The placeholder header is removed before the entries are added, so the header
                // count is back to 0 or 1.
                listView.removeHeaderView(emptyView);
                adapter.addAll(items);
            }

            if (!dualPane)
                return;

            // The checked row is reconciled only with a details fragment of this same group.
            DetailsFragment details = findDetailsFragment();
            if (details == null || group != details.getGroup()) {
                return;
            }
            // The saved choice may point past the end after a deletion, so it is clamped to the
            // last position, for example 4 becomes 2 when the list has three rows.
            if (choice >= listView.getCount())
                choice = listView.getCount() - 1;
            long selectedId = details.getRecordId();
            long itemId = listView.getItemIdAtPosition(choice);
            // Details show no record yet: they are pointed at the entry under choice; if choice is
            // on a header, the last header (the placeholder) is checked when the list is empty,
            // and otherwise the check is cleared.
            if (selectedId < 0) {
                if (itemId >= 0) {
                    updateDetailsSelection(itemId, details);
                    listView.setItemChecked(choice, true);
                } else {
                    if (adapter.isEmpty()) {
                        choice = listView.getHeaderViewsCount() - 1;
                        listView.setItemChecked(choice, true);
                    } else {
                        choice = 0;
                        listView.setItemChecked(listView.getCheckedItemPosition(), false);
                    }
                }
            } else {
                // Details show a different record than the row under choice, for example after an
                // insert moved it, so its new position is looked up by rowId.
                if (selectedId != itemId) {
                    // Find the position of the item shown in the details
                    int ordinal = -1;
                    for (int i = 0, n = adapter.getCount(); i < n; i++) {
                        long anId = adapter.getItemId(i);
                        if (anId == selectedId) {
                            // Adapter indexes exclude headers, so the header count is added: with
                            // the extra header, adapter index 2 is list position 3.
                            ordinal = i + listView.getHeaderViewsCount();
                            break;
                        }
                    }
                    // When the record is no longer in the list, choice and the checked row are
                    // left unchanged.
                    if (ordinal >= 0) {
                        choice = ordinal;
                        listView.setItemChecked(ordinal, true);
                    }
                } else {
                    listView.setItemChecked(choice, true);
                }
            }
        }
    }

    private DetailsFragment findDetailsFragment() {
        return (DetailsFragment) getParentFragmentManager().findFragmentById(R.id.details);
    }

    private class RowBinder {
        void bindToggle(CompoundButton button, int favorite, final long rowId) {
            // The old listener is removed before setChecked, so rebinding a recycled row does not
            // write the favorite status of another record.
            button.setOnCheckedChangeListener(null);
            button.setChecked(favorite == 0);
            button.setOnCheckedChangeListener((buttonView, isChecked) -> {
                setFavorite(rowId, isChecked);
                if (isChecked) {
                    Toast.makeText(getActivity(), R.string.toggle_checked, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.toggle_unchecked, Toast.LENGTH_SHORT).show();
                }
            });
        }

        void bindOpenClick(View view, long rowId) {
            view.setOnClickListener((View v) -> startDetailsActivity(rowId));
        }

        /**
         * Unknown or null tags fall back to the generic item icon.
         */
        private void setIconFor(ImageView view, String iconTag) {
            int resId = R.drawable.ic_item;
            if ("c".equals(iconTag)) {
                resId = R.drawable.ic_constant;
            } else if ("f".equals(iconTag)) {
                resId = R.drawable.ic_function;
            } else if ("2d".equals(iconTag)) {
                resId = R.drawable.ic_plot_2d;
            } else if ("3d".equals(iconTag)) {
                resId = R.drawable.ic_plot_3d;
            }
            view.setImageResource(resId);
        }

        /**
         * Null or empty text hides the view, so a row without a description takes up no space for
         * it.
         */
        private void setTextOrHide(TextView view, String text) {
            if (TextUtils.isEmpty(text)) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(text);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private LiveData queryItems() {
        switch (group) {
            case 0:
                return database.constantDao().getFormulas();
            case 1:
                return database.functionDao().getFormulas();
            case 2:
                // A type argument narrows the expressions to that type; without one, every
                // expression is listed.
                if (type == null) {
                    return database.expressionDao().getFormulas();
                } else {
                    return database.expressionDao().getListItemsByType(type);
                }
            default:
                throw new IllegalStateException("Invalid group: " + group);
        }
    }
}
