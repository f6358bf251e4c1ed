// Stand-in for the maker's GraphView library (see ../GraphView.java): the data point interface.
package com.velrilia.graphview.series;

public interface DataPointInterface extends com.jjoe64.graphview.series.DataPointInterface {
}
