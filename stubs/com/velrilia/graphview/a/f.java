// Stand-in for the maker's GraphView library (see ../GraphView.java): the listener for a tap on a
// series.
package com.velrilia.graphview.a;

public interface f {
	@SuppressWarnings("rawtypes")
	void a(g series, d dataPoint);
}
