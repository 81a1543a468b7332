/*
 * Callbacks through which a graph view reports series, range, error, index, item value and
 * expansion changes.
 */
package us.evveno.android.graph;

import app.settings.ErrorInfo;

public interface GraphViewListener {

	void onSeriesChanged(ExpressionItem series);

	void onRangeChanged(float hundreds, float other);

	void onError(ErrorInfo errorInfo);

	void onIndexChanged(int level);
	
	void onItemUpdated(int position, String value);

	void onExpandedChanged(boolean expanded);
	
}
