/*
 * One CellHistory slot: its entry time and both lines' cells, either of which may be null.
 */
package com.velrilia.andsignal;

class HistoryEntry {
	long timestamp = 0;
	CellInfo2 primaryCell = null;
	CellInfo2 secondaryCell = null;
}
