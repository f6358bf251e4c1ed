// Stand-in for the maker's GraphView library (see ../GraphView.java): the series interface.
package com.velrilia.graphview.series;

public interface Series<T extends DataPointInterface> extends com.jjoe64.graphview.series.Series<T> {
}
