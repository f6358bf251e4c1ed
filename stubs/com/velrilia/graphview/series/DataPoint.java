// Stand-in for the maker's GraphView library (see ../GraphView.java): a data point, handed on to
// com.jjoe64.graphview.series.DataPoint. The value and transition marks that the app passes are
// not drawn by this stand-in.
package com.velrilia.graphview.series;

public class DataPoint extends com.jjoe64.graphview.series.DataPoint implements DataPointInterface {
	public DataPoint(double x, double y) {
		super(x, y);
	}

	public DataPoint(double x, double y, int value, int transition) {
		super(x, y);
	}
}
