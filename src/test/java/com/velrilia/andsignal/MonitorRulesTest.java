/*
 * Checks the monitor's rules under Robolectric without starting MainActivity. setUp gives each
 * test a fresh SignalState and a fresh CellHistory, installed as the static SignalState.history
 * that collectCells writes into. Some tests feed CellInfo lists or a SignalStrength to
 * collectCells and read back the snapshot and the registered cell. Others call CellHistory's
 * addEntry, startCollection, addCell and takeSnapshot directly with hand-made CellInfo2 records.
 */
package com.velrilia.andsignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Arrays;
import java.util.Collections;

/**
 * The rules the cell monitor rests on: levels and colours, the cell record it builds, and
 * CellHistory's ring, time totals, event log and snapshot.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorRulesTest {
	/**
	 * The colour the monitor gives the middle band; SignalReport maps the same value to its orange
	 * row style.
	 */
	static final int ORANGE = -1445619;
	SignalState monitor;
	CellHistory history;

	@Before
	public void setUp() {
		TestPhone.setUp();
		monitor = new SignalState();
		history = new CellHistory();
		// collectCells and getPreviousPrimaryCell go through the static SignalState.history, so it
		// must point at this test's history.
		SignalState.history = history;
	}

	private static CellInfo2 cell(int cellId, int type, int colour, long timestamp) {
		// A valid record at -120 dBm; fields left unset keep their defaults, so each test sets
		// only what its rule reads.
		CellInfo2 cell = new CellInfo2();
		cell.valid = true;
		cell.cellId = cellId;
		cell.type = type;
		cell.colour = colour;
		cell.timestamp = timestamp;
		cell.signalDbm = -120;
		return cell;
	}

	@Test
	public void lteLevelIsTheHigherOfPlatformAndRsrpLevelAndColourFollowsIt() {
		// Four LTE cells, only the first registered, at falling RSRP; the expected levels run 4 to
		// 1, with green for levels 4 and 3, orange for 2 and red for 1.
		int[] rsrp = {-95, -100, -110, -120};
		CellInfo[] cells = new CellInfo[rsrp.length];
		for (int i = 0; i < rsrp.length; i++)
			cells[i] = TestPhone.lte(i == 0, 100 + i, 7, 1300, rsrp[i]);
		monitor.collectCells((TelephonyManager) TestPhone.app().getSystemService(Context.TELEPHONY_SERVICE), null, Arrays.asList(cells), false);

		int[] levels = {4, 3, 2, 1};
		int[] colours = {Color.GREEN, Color.GREEN, ORANGE, Color.RED};
		for (int i = 0; i < rsrp.length; i++) {
			assertEquals(levels[i], history.snapshot[i].level);
			assertEquals(colours[i], history.snapshot[i].colour);
			assertTrue(history.snapshot[i].dbmValid);
		}
		CellInfo2 registered = history.getPreviousPrimaryCell();
		assertEquals("T-Mobile 310-260", registered.operatorKey);
		assertEquals("LTE (4G)", registered.networkType);
		assertEquals(1300, registered.arfcn);
		assertEquals(7, registered.tac);
		// The registered cell carries summary counts for the whole collection: 4 cells seen and 1
		// registered.
		assertEquals(46, registered.percent);
		assertEquals(4, registered.cellCount);
		assertEquals(1, registered.registeredCount);
		// An unregistered cell is labelled Network instead of by its operator name, as
		// CellKeyFactory makes it.
		assertEquals("Network 310-260", history.snapshot[1].operatorKey);
	}

	@Test
	public void outOfRangeDbmMarksTheReadingUnavailable() {
		// -150 dBm is rejected, so dBm and colour are both stored as Integer.MAX_VALUE, and a lone
		// unregistered cell leaves no valid primary cell.
		monitor.collectCells(null, null, Collections.singletonList(TestPhone.lte(false, 100, 7, 1300, -150)), false);
		CellInfo2 cell = history.snapshot[0];
		assertEquals(Integer.MAX_VALUE, cell.signalDbm);
		assertEquals(Integer.MAX_VALUE, cell.colour);
		assertFalse(cell.dbmValid);
		assertEquals("unknown", cell.description);
		assertFalse(history.getPreviousPrimaryCell().valid);
	}

	@Test
	public void signalWithoutCellListMakesOneRegisteredCellOfUnknownOperator() {
		// With a null cell list the single signal strength becomes one registered cell; with no
		// MCC or MNC known its key is "cell unknown".
		CellSignalStrength lte = TestPhone.lte(true, 1, 7, 1300, -95).getCellSignalStrength();
		monitor.collectCells((TelephonyManager) TestPhone.app().getSystemService(Context.TELEPHONY_SERVICE),
				SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(lte)).build(), null, false);

		CellInfo2 cell = history.getPreviousPrimaryCell();
		assertTrue(cell.valid && cell.registered);
		assertEquals("cell unknown", cell.operatorKey);
		assertEquals("LTE (4G)", cell.networkType);
		assertEquals(-95, cell.signalDbm);
		assertEquals("-95 dBm (great)", cell.description);
	}

	@Test
	public void ringKeepsTheNewest4800AndReadsOnFromATime() {
		// Fills the ring exactly: 4800 entries from 1000 ms to 4800000 ms, with the oldest still
		// at index 0.
		for (int i = 1; i <= 4800; i++)
			history.addEntry(i * 1000L, cell(1, 1, Color.GREEN, i * 1000L), null);
		assertEquals(0, history.oldestIndex);
		assertEquals(1000L, history.readNextSince(0, 0).timestamp);

		// The 4801st entry overwrites index 0, so writeIndex and oldestIndex both move to 1 and
		// the count stays 4800. Reader 0 keeps its place: after readNextSince reaches 4000,
		// readNext gives 5000, and a start time past the newest entry gives null.
		history.addEntry(4801000L, cell(1, 1, Color.GREEN, 4801000L), null);
		assertEquals(4800, history.count);
		assertEquals(1, history.writeIndex);
		assertEquals(1, history.oldestIndex);
		assertEquals(2000L, history.readNextSince(0, 0).timestamp);
		assertEquals(4000L, history.readNextSince(0, 3500).timestamp);
		assertEquals(5000L, history.readNext(0).timestamp);
		assertNull(history.readNextSince(0, 5000000));
		assertNull(history.readNextSince(1, 0));
	}

	@Test
	public void totalsAddTheTimeSinceThePreviousValidReading() {
		// Each valid entry adds the time since the previous valid one to its own colour and type:
		// red at 3000 adds 2000 ms of poor time, orange at 3500 adds 500 ms of fair time, type 2
		// gets 2500 ms, and the invalid entry adds nothing.
		history.addEntry(1000, cell(1, 1, Color.GREEN, 1000), null);
		history.addEntry(3000, cell(1, 2, Color.RED, 3000), null);
		history.addEntry(3500, cell(1, 2, ORANGE, 3500), null);
		CellInfo2 invalid = cell(1, 2, ORANGE, 4000);
		invalid.valid = false;
		history.addEntry(4000, invalid, null);

		SignalCounts colours = history.getColorTotals(0);
		assertEquals(2000, colours.poorTime);
		assertEquals(500, colours.fairTime);
		assertEquals(2500, history.getTypeTotals(0).type2Time);
		assertEquals(0, history.getColorTotals(1).fairTime);
	}

	@Test
	public void handoversTypeChangesAndLowSignalAreLogged() {
		// Cell 12345 on LTE and then cell 777 on GSM give one handover and one type change; the
		// repeated red readings log one warning for the primary cell and one line marked [2] for
		// the secondary, four lines in all rather than one per reading.
		history.addEntry(1000, cell(12345, 1, Color.GREEN, 1000), null);
		history.addEntry(2000, cell(777, 2, Color.RED, 2000), null);
		history.addEntry(3000, cell(777, 2, Color.RED, 3000), null);
		for (long t = 4000; t <= 6000; t += 1000)
			history.addEntry(t, cell(777, 2, Color.RED, t), cell(5, 2, Color.RED, t));

		assertEquals(1, CellHistory.primaryHandovers);
		assertEquals(1, CellHistory.primaryTypeChanges);
		assertEquals(4, CellHistory.logCount);
		assertTrue(CellHistory.logLines[0].endsWith(": Handover from cell 12345 to 777"));
		assertTrue(CellHistory.logLines[1].endsWith(": Cell type change from LTE (4G) to GSM"));
		assertTrue(CellHistory.logLines[2].endsWith(": Low signal strength warning: -120 dBm"));
		assertTrue(CellHistory.logLines[3].endsWith(": [2] Low signal strength: -120"));
	}

	@Test
	public void stopListeningUnregistersTheListenerThatStartListeningRegistered() {
		// stopListening must remove the listener startListening registered: a cell report after
		// stopping leaves the static signalChanges count unchanged.
		monitor.startListening(TestPhone.app());
		monitor.stopListening(TestPhone.app());
		int changes = SignalState.signalChanges;
		TestPhone.report(TestPhone.cells(12345));
		TestPhone.idle(0);
		assertEquals(changes, SignalState.signalChanges);
	}

	@Test
	public void frozenSnapshotKeepsTheCellsItHad() {
		history.startCollection(1000);
		history.addCell(cell(1, 1, Color.GREEN, 1000));
		history.addCell(cell(2, 1, Color.GREEN, 1000));
		history.takeSnapshot();
		assertEquals(2, history.snapshotSize);

		// While frozen, takeSnapshot keeps the previous two cells and counts no new snapshot, so
		// index 1 still holds cell 2.
		history.setFrozen(true);
		history.startCollection(2000);
		history.addCell(cell(3, 2, Color.RED, 2000));
		history.takeSnapshot();
		assertEquals(2, history.snapshotSize);
		assertEquals(1, history.snapshotCount);
		assertEquals(2, history.snapshot[1].cellId);
	}
}
