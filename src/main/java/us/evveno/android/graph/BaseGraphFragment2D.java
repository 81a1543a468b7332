/*
 * Adds the 2D graph's options to the menu and handles them. Three checkable items each flip one
 * flag in the Graph2DView's settings, redraw the view and store the flag in the current
 * workspace's preferences. onPrepareOptionsMenu reads the same keys back to set the check marks.
 * Other items open the point list, the domain dialog or the graph settings screen, or switch the
 * activity to the 3D graph; ids not handled here go to GraphFragment.
 */
package us.evveno.android.graph;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.settings.SettingsHelper;

import us.evveno.android.R;
import us.evveno.android.SettingsActivity;

public class BaseGraphFragment2D extends GraphFragment {

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// This fragment's items are inflated before the menu is passed on to GraphFragment, and
		// both menuGraphPoints and menuGraph3D must exist in options_graph2d, or findItem returns
		// null.
		inflater.inflate(R.menu.options_graph2d, menu);
		menu.findItem(R.id.menuGraphPoints).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.findItem(R.id.menuGraph3D).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.graph2d_view, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		final SharedPreferences prefs;
		final SharedPreferences.Editor edit;
		// Each toggle flips the item's current check mark, so b is the new state: an item shown
		// checked gives b = false, which is stored under showRoots. invalidate makes the change
		// show at once, and apply() saves the preference without blocking.
		if (id == R.id.menuGraphPointsRoots) {
			GraphSettings settings = ((Graph2DView) graphView)
					.getSettings();
			boolean b = !item.isChecked();
			settings.setAutoRange(b);
			item.setChecked(b);
			graphView.invalidate();
			prefs = SettingsHelper.getWorkspacePrefs(activity, activity.getCurrentWorkspace());
			edit = prefs.edit();
			edit.putBoolean("showRoots", b);
			edit.apply();
		} else if (id == R.id.menuGraphPointsCriticals) {
			GraphSettings settings = ((Graph2DView) graphView)
					.getSettings();
			boolean b = !item.isChecked();
			settings.setShowTicks(b);
			item.setChecked(b);
			graphView.invalidate();
			prefs = SettingsHelper.getWorkspacePrefs(activity, activity.getCurrentWorkspace());
			edit = prefs.edit();
			edit.putBoolean("showCriticals", b);
			edit.apply();
		} else if (id == R.id.menuGraphPointsIntersections) {
			GraphSettings settings = ((Graph2DView) graphView)
					.getSettings();
			boolean b = !item.isChecked();
			settings.setAnimated(b);
			item.setChecked(b);
			graphView.invalidate();
			prefs = SettingsHelper.getWorkspacePrefs(activity, activity.getCurrentWorkspace());
			edit = prefs.edit();
			edit.putBoolean("showIntersections", b);
			edit.apply();
		} else if (id == R.id.menuGraphPointsList) {
			((Graph2DView) graphView).showPointsList();
		} else if (id == R.id.menuGraphSetDomain) {
			((Graph2DView) graphView).showDomainDialog();
		} else if (id == R.id.menuGraphMore) {
			// Opens SettingsActivity on SettingsFragment alone, with no header list; the fragment
			// gets action "graph" and the three category names as arguments.
			Intent intent = new Intent(activity, SettingsActivity.class);
			intent.setAction("graph");
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.graph_settings);
			intent.putExtra(
					PreferenceActivity.EXTRA_SHOW_FRAGMENT,
					"us.evveno.android.SettingsFragment");
			Bundle args = new Bundle();
			args.putString("action", "graph");
			args.putStringArray("categories", new String[]{
					"cartesian", "polar", "parametric"});
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
			intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
			activity.startActivity(intent);
		} else if (id == R.id.menuGraph3D) {
			// The activity gets the constant's name as a string, here "graph3d".
			activity.switchGraph(GraphFragment.GraphType.graph3d.name());
		} else {
			// Every handled branch falls through to return true, marking the event consumed.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// On a limited menu both top-level items are hidden and no check state is read.
		if (activity.isOptionsMenuLimited()) {
			menu.findItem(R.id.menuGraphPoints).setVisible(false);
			menu.findItem(R.id.menuGraph3D).setVisible(false);
		} else {
			// Check marks come from the workspace preferences, not from the view's settings. When
			// a workspace has stored nothing, roots and criticals default to on and intersections
			// to off.
			SharedPreferences prefs = SettingsHelper.getWorkspacePrefs(activity, activity.getCurrentWorkspace());
			MenuItem item = menu.findItem(R.id.menuGraphPoints);
			// menuGraphPoints may be absent, so its submenu is only touched when the item is
			// found.
			if (item != null) {
				Menu submenu = item.getSubMenu();
				submenu.findItem(R.id.menuGraphPointsRoots)
						.setChecked(prefs.getBoolean("showRoots", true));
				submenu.findItem(R.id.menuGraphPointsCriticals)
						.setChecked(
								prefs.getBoolean("showCriticals", true));
				submenu.findItem(R.id.menuGraphPointsIntersections)
						.setChecked(
								prefs.getBoolean("showIntersections", false));
			}
		}
	}

	@Override
	public String getDefaultExpression() {
		return "sin x";
	}

	@Override
	public String getHistoryKey() {
		return "graph_history";
	}

	@Override
	public int getTitleResId() {
		return R.string.graph_name;
	}

	@Override
	public GraphFragment.GraphType getType() {
		return GraphFragment.GraphType.graph2d;
	}

}
