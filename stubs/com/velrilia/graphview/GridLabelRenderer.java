// Stand-in for the maker's GraphView library (see GraphView.java): the label calls the app makes,
// handed on to com.jjoe64.graphview.GridLabelRenderer. Once a start time is set, x (seconds after
// that time) is labelled as clock time.
package com.velrilia.graphview;

import com.jjoe64.graphview.DefaultLabelFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GridLabelRenderer {
	private final com.jjoe64.graphview.GridLabelRenderer renderer;
	private long startTime = 0;

	GridLabelRenderer(com.jjoe64.graphview.GridLabelRenderer renderer) {
		this.renderer = renderer;
		renderer.setLabelFormatter(new DefaultLabelFormatter() {
			@Override
			public String formatLabel(double value, boolean isValueX) {
				if (isValueX && startTime != 0)
					return new SimpleDateFormat("HH:mm:ss").format(new Date(startTime + (long) (value * 1000)));
				return super.formatLabel(value, isValueX);
			}
		});
	}

	/** Padding around the labels. */
	public void setPadding(int padding) {
		renderer.setPadding(padding);
	}

	/** Number of y labels. */
	public void setNumVerticalLabels(int count) {
		renderer.setNumVerticalLabels(count);
	}

	/** Whether the x labels show. */
	public void setHorizontalLabelsVisible(boolean visible) {
		renderer.setHorizontalLabelsVisible(visible);
	}

	/** Sets the wall-clock time, in milliseconds, that x = 0 stands for. */
	public void setStartTime(long time) {
		startTime = time;
		renderer.invalidate(false, false);
	}

	/** The time set by setStartTime, 0 until set. */
	public long getStartTime() {
		return startTime;
	}
}
