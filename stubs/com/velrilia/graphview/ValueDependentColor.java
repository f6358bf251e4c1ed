// Stand-in for the maker's GraphView library (see GraphView.java): a colour that depends on the
// data point, handed on as com.jjoe64.graphview.ValueDependentColor.
package com.velrilia.graphview;

public interface ValueDependentColor<T> {
	int get(T data);
}
