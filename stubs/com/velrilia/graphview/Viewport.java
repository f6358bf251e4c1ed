// Stand-in for the maker's GraphView library (see GraphView.java): the viewport calls the app
// makes, handed on to com.jjoe64.graphview.Viewport.
package com.velrilia.graphview;

public class Viewport {
	private final com.jjoe64.graphview.Viewport viewport;

	Viewport(com.jjoe64.graphview.Viewport viewport) {
		this.viewport = viewport;
	}

	/** Maximum y. */
	public void setMaxY(double maxY) {
		viewport.setMaxY(maxY);
	}

	/** Minimum y. */
	public void setMinY(double minY) {
		viewport.setMinY(minY);
	}

	/** Maximum x. */
	public void setMaxX(double maxX) {
		viewport.setMaxX(maxX);
	}

	/** Minimum x. */
	public void setMinX(double minX) {
		viewport.setMinX(minX);
	}

	/** Manual x bounds. */
	public void setXAxisBoundsManual(boolean manual) {
		viewport.setXAxisBoundsManual(manual);
	}

	/** Manual y bounds. */
	public void setYAxisBoundsManual(boolean manual) {
		viewport.setYAxisBoundsManual(manual);
	}

	/** Scrolling. */
	public void setScrollable(boolean scrollable) {
		viewport.setScrollable(scrollable);
	}

	/** Scaling. */
	public void setScalable(boolean scalable) {
		viewport.setScalable(scalable);
	}
}
