/*
 * Callbacks for legend interaction: viewport changes, positioning, whether selection is allowed,
 * and item level, label and expansion changes.
 */
package us.evveno.android.graph;

public interface ItemListener {
	
	void onViewportChanged(int direction, int amount);
	
	void position();
	
	boolean isSelectionAllowed();

	void onItemLevelChanged(LegendLayer.LegendItem item, int value);

	boolean onItemLabelSet(LegendLayer.LegendItem item, String label);
	
	boolean onItemExpanded(LegendLayer.LegendItem item, boolean expanded);
}
