// Stand-in for the maker's GraphView library (see ../GraphView.java): a bar series, handed on to
// com.jjoe64.graphview.series.BarGraphSeries.
package com.velrilia.graphview.a;

import com.jjoe64.graphview.series.BarGraphSeries;

public class a<T extends d> extends BarGraphSeries<T> implements g<T> {
	public a(T[] data) {
		super(data);
	}

	/** Colour by value. */
	public void a(final com.velrilia.graphview.g<T> colour) {
		setValueDependentColor(colour::a);
	}

	/** Space between the bars. */
	public void a(int spacing) {
		setSpacing(spacing);
	}
}
