// Stand-in for the maker's GraphView library (see ../GraphView.java): the data point interface.
package com.velrilia.graphview.a;

import com.jjoe64.graphview.series.DataPointInterface;

public interface d extends DataPointInterface {
}
