// Stand-in for the maker's GraphView library (see ../GraphView.java): a line series, handed on to
// com.jjoe64.graphview.series.LineGraphSeries.
package com.velrilia.graphview.a;

import com.jjoe64.graphview.series.LineGraphSeries;

public class e<T extends d> extends LineGraphSeries<T> implements g<T> {
	public e(T[] data) {
		super(data);
	}

	/** Appends a point, scrolling to the end if asked, keeping at most maxPoints. */
	public void a(T point, boolean scrollToEnd, int maxPoints) {
		appendData(point, scrollToEnd, maxPoints);
	}

	/** Replaces all points. */
	public void a(T[] data) {
		resetData(data);
	}

	/** Line colour. */
	public void b(int colour) {
		setColor(colour);
	}

	/** Style: the points are drawn on the line. */
	public void i() {
		setDrawDataPoints(true);
	}

	/** Tap listener. */
	public void a(final f listener) {
		setOnDataPointTapListener((series, point) -> listener.a(this, (d) point));
	}

	/** Line thickness. */
	public void a(int thickness) {
		setThickness(thickness);
	}

	public int k() {
		return getThickness();
	}
}
