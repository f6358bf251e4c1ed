// Stand-in for the maker's GraphView library (see ../GraphView.java): the listener for a tap on a
// series.
package com.velrilia.graphview.series;

public interface OnDataPointTapListener {
	@SuppressWarnings("rawtypes")
	void onTap(Series series, DataPointInterface dataPoint);
}
