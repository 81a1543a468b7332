/*
 * Callbacks for a touched graph point, passed as a Page3D, and for zooming in or out.
 */
package us.evveno.android.graph;

import app.engine.Page3D;

public interface GraphTouchListener {

	void onPointTouched(Page3D dPos);

	void onZoomIn();
	
	void onZoomOut();
	
}
