package jp.co.quaralia.z3dv.widget;

import android.graphics.Paint;

/** en:<br>
 * <p> Holds coordinate arrays and paint for drawing a graph.</p>
 */
final class PlotBuffer {

	/** X coordinates */
	float[] xCoords = null;

	/** Y coordinates */
	float[] yCoords = null;

	/** Paint to draw with */
	Paint paint = new Paint();

}//class PlotBuffer
