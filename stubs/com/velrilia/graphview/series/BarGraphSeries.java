// Stand-in for the maker's GraphView library (see ../GraphView.java): a bar series, handed on to
// com.jjoe64.graphview.series.BarGraphSeries.
package com.velrilia.graphview.series;

import com.velrilia.graphview.ValueDependentColor;

public class BarGraphSeries<T extends DataPointInterface> extends com.jjoe64.graphview.series.BarGraphSeries<T> implements Series<T> {
	public BarGraphSeries(T[] data) {
		super(data);
	}

	/** Colour by value. */
	public void setValueDependentColor(final ValueDependentColor<T> colour) {
		super.setValueDependentColor(colour::get);
	}
}
