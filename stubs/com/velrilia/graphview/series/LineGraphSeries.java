// Stand-in for the maker's GraphView library (see ../GraphView.java): a line series, handed on to
// com.jjoe64.graphview.series.LineGraphSeries.
package com.velrilia.graphview.series;

public class LineGraphSeries<T extends DataPointInterface> extends com.jjoe64.graphview.series.LineGraphSeries<T> implements Series<T> {
	public LineGraphSeries(T[] data) {
		super(data);
	}

	/** Style: the points are drawn on the line. */
	public void drawDataPoints() {
		setDrawDataPoints(true);
	}

	/** Tap listener. */
	public void setOnDataPointTapListener(final OnDataPointTapListener listener) {
		super.setOnDataPointTapListener((series, point) -> listener.onTap(this, (DataPointInterface) point));
	}
}
