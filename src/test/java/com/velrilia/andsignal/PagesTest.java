package com.velrilia.andsignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * The five pages and the graph screen, opened through MainActivity's pager as a user would, with
 * the cells of the examples: a registered LTE cell (CI 12345, TAC 7, EARFCN 1300, -95 dBm) and a
 * GSM neighbour.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends AppTest {
	/**
	 * The app's GraphView holds the drawing com.jjoe64 chart as child 0. The series are read from
	 * that child, so the id has to be one of the app's GraphViews.
	 */
	private static com.jjoe64.graphview.GraphView chart(View root, int id) {
		return (com.jjoe64.graphview.GraphView) ((com.velrilia.graphview.GraphView) root.findViewById(id)).getChildAt(0);
	}

	/**
	 * Counts the points of the series over the whole x range. An empty series gives 0.
	 */
	private static int count(Series<?> series) {
		int count = 0;
		for (Iterator<?> values = series.getValues(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY); values.hasNext(); values.next())
			count++;
		return count;
	}

	@Test
	public void introStartMovesToMonitorAndOverviewOpensAbout() {
		start(TestPhone.cells(12345), true);
		View intro = TestPhone.page(activity, 0);
		assertEquals(0, MainActivity.pager.getCurrentItem());

		intro.findViewById(R.id.intro_overview).performClick();
		// Robolectric only records the started intent, so AboutActivity is never created here.
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		intro.findViewById(R.id.button_start).performClick();
		// The pager's page change runs on the main looper, so this lets it take place before it is
		// checked.
		TestPhone.idle(100);
		assertEquals(1, MainActivity.pager.getCurrentItem());
		assertEquals("Signal Monitor", MainActivity.toolbar.getTitle().toString());
	}

	@Test
	public void monitorShowsRegisteredCellAndGraphTapOpensGraph() throws Exception {
		start(TestPhone.cells(12345), true);
		String text = TestPhone.showPage(activity, 1, "Signal: -95 dBm");

		// There are two cells: the registered LTE cell and the unregistered GSM neighbour from
		// TestPhone.cells.
		assertTrue(text, text.contains("Cells detected: 2 (registered with 1)"));
		assertTrue(text, text.contains("Cell: T-Mobile 310-260, LTE (4G) [id: 12345]"));
		assertTrue(text, text.contains("Signal: -95 dBm (great)"));
		assertTrue(text, text.contains("Network: T-Mobile, LTE (4G)"));

		LineGraphSeries<?> line = (LineGraphSeries<?>) chart(TestPhone.page(activity, 1), R.id.graph1).getSeries().get(0);
		assertTrue(count(line) > 0);
		// Every reading so far comes from the same RSRP of -95, so the top of the line is -95.
		assertEquals(-95, line.getHighestValueY(), 0);

		// The tap listener is private in BaseSeries, and a real tap would need screen coordinates,
		// so the listener is read and called directly. The field name has to match the library's.
		Field tap = BaseSeries.class.getDeclaredField("mOnDataPointTapListener");
		tap.setAccessible(true);
		((OnDataPointTapListener) tap.get(line)).onTap(line, (DataPointInterface) line.getValues(0, Double.MAX_VALUE).next());
		assertEquals(Graph.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cellTowerListsRegisteredCellThenNeighbours() {
		start(TestPhone.cells(12345), true);
		String text = TestPhone.showPage(activity, 3, "GSM cells");

		// EARFCN 1300 lies in LTE band 3 (1200 to 1949), so the downlink is 1805 + 0.1 × (1300 -
		// 1200) = 1815 MHz.
		assertTrue(text, text.startsWith("LTE (4G) - registered cell\n-95\ndBm\nT-Mobile 310-260\nCID: 12345 TAC: 7\nLTE band 3 (1815 MHz)\nGSM cells\n"));
		// For GSM ARFCN 62 the downlink is 935 + 0.2 × 62 = 947.4 MHz.
		assertTrue(text, text.contains("CID: 4321 LAC: 11 (947.4 MHz)"));

		View firstRow = ((android.widget.ListView) TestPhone.page(activity, 3).findViewById(R.id.list)).getAdapter().getView(1, null, null);
		assertEquals(Color.GREEN, ((TextView) firstRow.findViewById(R.id.strength)).getCurrentTextColor());
	}

	@Test
	public void handoverShowsInStatisticsWithTimeShares() {
		start(TestPhone.cells(12345), true);
		// At least one sample of cell 12345 must be in the history, or the switch to 777 has no
		// cell to hand over from.
		TestPhone.runUntil(8000, () -> SignalState.history != null && SignalState.history.count > 0);

		TestPhone.report(TestPhone.cells(777));
		String text = TestPhone.showPage(activity, 4, "Cell handovers: 1");

		assertTrue(text, text.contains("Cell handovers: 1\n"));
		assertTrue(text, text.contains("Handover from cell 12345 to 777"));
		// Both cells are LTE, so all recorded time counts as 4G.
		assertTrue(text, text.contains("Percentage of time on 4G: 100.0%"));

		BarGraphSeries<?> bars = (BarGraphSeries<?>) chart(TestPhone.page(activity, 4), R.id.graph_statistics).getSeries().get(0);
		@SuppressWarnings("unchecked")
		com.jjoe64.graphview.ValueDependentColor<DataPointInterface> colour = (com.jjoe64.graphview.ValueDependentColor<DataPointInterface>) bars.getValueDependentColor();
		// expected[i] is the colour of the bar at x = i.
		int[] expected = {Color.LTGRAY, Color.RED, -1445619, Color.GREEN};
		for (Iterator<?> values = bars.getValues(0, 3); values.hasNext(); ) {
			DataPointInterface bar = (DataPointInterface) values.next();
			assertEquals(expected[(int) bar.getX()], colour.get(bar));
		}
		assertEquals(100, bars.getHighestValueY(), 0);
	}

	@Test
	public void withNoCellsAndNoSignalPagesSayNotRegistered() {
		start(Collections.emptyList(), true);
		String text = TestPhone.showPage(activity, 1, "Signal: Not registered with cell");

		assertTrue(text, text.contains("Signal: Not registered with cell"));
		// With no registered cell, the count line does not appear at all.
		assertFalse(text, text.contains("Cells detected"));
		text = TestPhone.showPage(activity, 3, "Registered cells");
		assertTrue(text, text.contains("Registered cells\nNone"));
	}

	@Test
	public void registeredCellWithoutValidDbmReadsUnknown() {
		// Integer.MAX_VALUE is the platform's CellInfo.UNAVAILABLE, the value for an RSRP that was
		// not measured.
		start(Arrays.asList(TestPhone.lte(true, 12345, 7, 1300, Integer.MAX_VALUE)), true);
		String text = TestPhone.showPage(activity, 1, "Signal: unknown");

		assertTrue(text, text.contains("Cell: T-Mobile 310-260, LTE (4G) [id: 12345]\nSignal: unknown"));
		text = TestPhone.showPage(activity, 2, "Cell id");
		assertTrue(text, text.contains("Signal\nunknown\n"));
		text = TestPhone.showPage(activity, 3, "CID: 12345");
		// The tower page shows "-" in place of the dBm figure.
		assertTrue(text, text.startsWith("LTE (4G) - registered cell\n-\n"));
	}

	@Test
	public void networkPageListsPhoneSimNetworkAndCellAndFollowsChanges() {
		start(TestPhone.cells(12345), true);
		String text = TestPhone.showPage(activity, 2, "Cell id\n12345");

		// "United States" comes from the SIM country code "us" set in TestPhone.setUp.
		assertTrue(text, text.contains("Phone\nPhone type\nGSM\nSIM\nSIM slots\n1\nSIM state\nReady\nSIM operator\nT-Mobile\nSIM country\nUnited States\n"));
		assertTrue(text, text.contains("Network\nOperator\nT-Mobile\nNetwork type\nLTE (4G)\nAirplane mode\nOff\n"));
		assertTrue(text, text.contains("Registered cell\nType\nLTE (4G)\nSignal\n-95 dBm\nOperator\nT-Mobile 310-260\nCell id\n12345"));

		TestPhone.telephony().setNetworkOperatorName("Verizon");
		TestPhone.report(TestPhone.cells(777));
		// The page has to follow both changes within the wait, without being reopened.
		assertTrue(TestPhone.runUntil(8000, () -> TestPhone.texts(TestPhone.page(activity, 2)).contains("Operator\nVerizon\n")));
		assertTrue(TestPhone.runUntil(8000, () -> TestPhone.texts(TestPhone.page(activity, 2)).contains("Cell id\n777")));
	}

	@Test
	public void graphScreenPlotsRecordedHistory() {
		start(TestPhone.cells(12345), true);
		TestPhone.runUntil(8000, () -> SignalState.history != null && SignalState.history.count > 0);

		Intent intent = new Intent(activity, Graph.class);
		// The graph screen is built apart from MainActivity and draws the history kept in
		// SignalState, filled above.
		ActivityController<Graph> graph = Robolectric.buildActivity(Graph.class, intent).setup();
		LineGraphSeries<?> line = (LineGraphSeries<?>) chart(graph.get().getWindow().getDecorView(), R.id.graph1).getSeries().get(0);
		assertTrue(count(line) > 0);
		assertEquals(-95, line.getLowestValueY(), 0);
		assertEquals(-95, line.getHighestValueY(), 0);
		// The screen is torn down so it does not outlive the test.
		graph.pause().stop().destroy();
	}
}
