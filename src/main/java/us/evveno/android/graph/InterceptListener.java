/*
 * Callbacks from the loader and interceptor: page results, busy and idle transitions, failures and
 * intersections.
 */
package us.evveno.android.graph;

import app.engine.Page2D;
import app.settings.ErrorInfo;

public interface InterceptListener {
	public void onPoints(Page2D page);

	public void onSpecials(Page2D page);

	public void onBusy();

	public void onIdle();

	public void onError(ErrorInfo error);

	public void onIntersected(Page2D curve, Page2D otherCurve);
}
