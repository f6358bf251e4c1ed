// Stand-in for the maker's GraphView library (see ../GraphView.java): the series interface.
package com.velrilia.graphview.a;

import com.jjoe64.graphview.series.Series;

public interface g<T extends d> extends Series<T> {
}
