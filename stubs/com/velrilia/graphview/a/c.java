// Stand-in for the maker's GraphView library (see ../GraphView.java): a data point, handed on to
// com.jjoe64.graphview.series.DataPoint. The value and transition marks that the app passes are
// not drawn by this stand-in.
package com.velrilia.graphview.a;

import com.jjoe64.graphview.series.DataPoint;

public class c extends DataPoint implements d {
	public c(double x, double y) {
		super(x, y);
	}

	public c(double x, double y, int value, int transition) {
		super(x, y);
	}

	/** x */
	public double a() {
		return getX();
	}
}
