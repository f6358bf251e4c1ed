// Stand-in for the maker's own copy of the GraphView chart library, which no registry serves under
// this name: the members the app calls, each handing on to com.jjoe64.graphview.GraphView (served),
// which this view holds as its only child and which draws the chart.
package com.velrilia.graphview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.velrilia.graphview.series.Series;

public class GraphView extends FrameLayout {
	private final com.jjoe64.graphview.GraphView graph;
	private final Viewport viewport;
	private final GridLabelRenderer gridLabelRenderer;

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		graph = new com.jjoe64.graphview.GraphView(context);
		addView(graph, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		viewport = new Viewport(graph.getViewport());
		gridLabelRenderer = new GridLabelRenderer(graph.getGridLabelRenderer());
	}

	/** Removes all series. */
	public void removeAllSeries() {
		graph.removeAllSeries();
	}

	/** Adds a series. */
	public void addSeries(Series<?> series) {
		graph.addSeries(series);
	}

	/** Tells the chart that its data changed. */
	public void onDataChanged(boolean keepLabelsSize, boolean keepViewport) {
		graph.onDataChanged(keepLabelsSize, keepViewport);
	}

	public void setTitle(String title) {
		graph.setTitle(title);
	}

	public Viewport getViewport() {
		return viewport;
	}

	public GridLabelRenderer getGridLabelRenderer() {
		return gridLabelRenderer;
	}
}
