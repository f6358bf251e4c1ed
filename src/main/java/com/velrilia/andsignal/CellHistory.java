/*
 * Keeps up to 4800 timed entries, each pairing a primary-line and a secondary-line cell reading,
 * in a ring buffer that overwrites its oldest slot once full. addEntry stores each reading, adds
 * the time since the previous valid reading to per-line totals by colour and by type, and writes
 * handover, type-change and low-signal lines into a 250-line text log. The totals, the last-seen
 * ids and the log are static, so all instances share them. readNextSince positions a cursor that
 * readNext then walks. startCollection and then addCell calls fill a list of up to 40 cells, which
 * takeSnapshot copies unless frozen.
 */
package com.velrilia.andsignal;

import android.graphics.Color;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class CellHistory {
	/**
	 * Slot the next addEntry writes to; it wraps from 4799 back to 0.
	 */
	public int writeIndex = 0;
	/**
	 * Slot of the most recent entry, used for time differences and by the getPrevious methods. It
	 * equals writeIndex only before the first entry, when both are 0.
	 */
	public int previousIndex = 0;
	/**
	 * First stored slot. It stays 0 until the buffer holds 4800 entries; from then on it moves
	 * with each write and equals writeIndex.
	 */
	public int oldestIndex = 0;
	/**
	 * Entry time of the slot last matched by readNextSince.
	 */
	public long lastReadTime = 0;
	/**
	 * Cursor for readNext; readNextSince sets it to the slot after its match.
	 */
	public int readIndex = 0;
	/**
	 * Number of filled slots, capped at 4800.
	 */
	public int count = 0;
	/**
	 * Every slot is created in the constructor and then reused, so writes only replace its fields.
	 */
	public HistoryEntry[] slots = new HistoryEntry[4800];
	
	long collectionStart = 0;
	/**
	 * Counts takeSnapshot calls that copied all cells without an exception.
	 */
	int snapshotCount = 0;
	/**
	 * Cells added since the last startCollection, at most 40; entries of cells past this count are
	 * left over from earlier collections.
	 */
	int cellCount = 0;
	
	public CellInfo2[] cells = new CellInfo2[40];
	/**
	 * While true, takeSnapshot returns at once and snapshot keeps its last contents; addCell still
	 * collects.
	 */
	boolean frozen = false;
	/**
	 * Number of leading snapshot entries filled by the last takeSnapshot; later entries may hold
	 * older copies.
	 */
	int snapshotSize = 0;
	public CellInfo2[] snapshot = new CellInfo2[40];
	
	/**
	 * Time totals per colour and per line, summed from differences of CellInfo2.timestamp, so they
	 * share its unit.
	 */
	static long primaryRedTime = 0, primaryAmberTime = 0, primaryGreenTime = 0, secondaryRedTime = 0, secondaryAmberTime = 0, secondaryGreenTime = 0;
	static long primaryType5Time = 0, primaryType6Time = 0, primaryType1Time = 0, primaryType4Time = 0, primaryType2Time = 0, primaryType3Time = 0, primaryType0Time = 0;
	static long secondaryType5Time = 0, secondaryType6Time = 0, secondaryType1Time = 0, secondaryType4Time = 0, secondaryType2Time = 0, secondaryType3Time = 0, secondaryType0Time = 0;

	/**
	 * MAX_VALUE means nothing seen yet, which suppresses handover and type-change logging for the
	 * first known reading.
	 */
	static int primaryLastCellId = Integer.MAX_VALUE, primaryLastType = Integer.MAX_VALUE;
	static long primaryLastExtendedId = Long.MAX_VALUE;
	static int primaryTypeChanges = 0, primaryHandovers = 0, secondaryLastCellId = Integer.MAX_VALUE, secondaryLastType = Integer.MAX_VALUE;
	static long secondaryLastExtendedId = Long.MAX_VALUE;
	static int secondaryTypeChanges = 0, secondaryHandovers = 0;

	/**
	 * True while the latest reading of that line was red, so the warning is logged once per run of
	 * red readings.
	 */
	static boolean primaryLowSignalActive = false, secondaryLowSignalActive = false;
	
	/**
	 * logWriteIndex is the next log slot to write, which is also the oldest line once logCount
	 * reaches 250.
	 */
	static int logWriteIndex = 0, logCount = 0;
	static String[] logLines = new String[250];
	
	/**
	 * Entry time of the first entry written into an empty buffer.
	 */
	public static long startTime;
	
    public CellHistory() {
    	this.writeIndex = 0;
    	this.previousIndex = 0;
    	this.oldestIndex = 0;
    	this.lastReadTime = 0;
    	// Reading starts at the oldest slot, so on a fresh buffer readNext() returns slot 0 first.
    	this.readIndex = this.oldestIndex;
    	this.count = 0;
    	
    	// Creating every slot up front lets addEntry and the readers dereference slots[i] without
    	// a null check.
    	for (int i=0; i<4800; i++) {
    		this.slots[i] = new HistoryEntry();
    		this.slots[i].timestamp = 0;
    		this.slots[i].primaryCell = null;
    		this.slots[i].secondaryCell = null;
    	}
    	
    	for(int i=0; i<40; i++) {
    		this.collectionStart = 0;
    		this.cellCount = 0;
    		// Empty placeholders; only the first cellCount entries are meaningful.
    		this.cells[i] = new CellInfo2();
    	}
    	
    	// Because the totals and the log are static, building a new history also clears them for
    	// any other instance.
    	resetCounters();
    }
    
    /**
     * Clears the shared totals and counters and puts the last-seen ids and types back to the
     * MAX_VALUE sentinel. The log is emptied by resetting its index and count; the old strings
     * stay in logLines until they are overwritten.
     */
    private void resetCounters() {
		primaryRedTime = 0;
		primaryAmberTime = 0;
		primaryGreenTime = 0;
		secondaryRedTime = 0;
		secondaryAmberTime = 0;
		secondaryGreenTime = 0;

		primaryType1Time = 0;
		primaryType4Time = 0;
		primaryType2Time = 0;
		primaryType3Time = 0;
		primaryType0Time = 0;
		primaryType6Time = 0;
		primaryType5Time = 0;
		
		secondaryType1Time = 0;
		secondaryType4Time = 0;
		secondaryType2Time = 0;
		secondaryType3Time = 0;
		secondaryType0Time = 0;
		secondaryType6Time = 0;
		secondaryType5Time = 0;
		
		primaryLastCellId = Integer.MAX_VALUE;
		primaryLastExtendedId = Long.MAX_VALUE;
		primaryLastType = Integer.MAX_VALUE;
		primaryTypeChanges = 0;
		primaryHandovers = 0;
		secondaryLastCellId = Integer.MAX_VALUE;
		secondaryLastExtendedId = Long.MAX_VALUE;
		secondaryLastType = Integer.MAX_VALUE;
		secondaryTypeChanges = 0;
		secondaryHandovers = 0;
		
		logWriteIndex = 0;
		logCount = 0;
		
		primaryLowSignalActive = false;
		secondaryLowSignalActive = false;
    }
    
    /**
     * Returns the cell of the given line at readIndex (1 picks the secondary, any other value the
     * primary) and advances the cursor. Null comes back when the buffer is empty, when the cursor
     * has reached writeIndex, or when the slot's cell was stored as null, so a null alone does not
     * mean the end. Example: after three entries writeIndex is 3; from readIndex 0 it returns
     * slots 0, 1 and 2, then null.
     */
    public CellInfo2 readNext(int line) {
    	try {
    		if(this.count <= 0 || this.readIndex == this.writeIndex) {
    			return null;
    		}
    		
    		CellInfo2 result = (line == 1) ? this.slots[this.readIndex].secondaryCell : this.slots[this.readIndex].primaryCell;
    		// The modulo keeps the cursor inside the array, so 4799 moves to 0.
    		this.readIndex = (this.readIndex + 1) % this.slots.length;
    		
    		return result;
    	} catch(Exception ex) {
    		return null;
    	}
    }
    
    /**
     * Finds the first stored cell of the given line whose own timestamp is at least since, returns
     * it, records its slot's entry time in lastReadTime and points readIndex at the next slot so
     * readNext continues from there. Returns null when nothing matches. Example: primary
     * timestamps 100, 200 and 300 in slots 0 to 2 with since 150: slot 0 fails, slot 1 matches,
     * and readIndex becomes 2.
     */
    public CellInfo2 readNextSince(int line, long since) {
    	try {
    		if(this.count <= 0) {
    			return null;
    		}
    		
    		boolean foundEntry = false;
    		CellInfo2 entry = null;
    		// Search from the oldest stored entry
    		int index = this.oldestIndex;

    		// The two branches differ only in which cell of the slot they test.
    		if(line == 1) {
    			while(!foundEntry) {
    				// Null cells are skipped, and the match uses the cell's timestamp, not the
    				// slot's entry time.
    				if(this.slots[index].secondaryCell != null && this.slots[index].secondaryCell.timestamp >= since) {
    					foundEntry = true;
    					// continue re-tests the loop condition, which is now false, so index stays
    					// on the match.
    					continue;
    				}
    				
    				index = (index + 1) % this.slots.length;
    				// With a partly filled buffer writeIndex marks the end of the data. With a
    				// full one oldestIndex equals writeIndex, so the scan checks all 4800 slots
    				// before it stops.
    				if(index == this.writeIndex) {
    					break;
    				}
    			}
    			
    			if(!foundEntry) {
    				return null;
    			}
    			
    			entry = this.slots[index].secondaryCell;
    			// lastReadTime is the entry time passed to addEntry, which can differ from the
    			// cell's own timestamp.
    			this.lastReadTime = this.slots[index].timestamp;
    			this.readIndex = (index + 1) % this.slots.length;
    		} else {
    			while(!foundEntry) {
    				if(this.slots[index].primaryCell != null && this.slots[index].primaryCell.timestamp >= since) {
    					foundEntry = true;
    					continue;
    				}
    				
    				index = (index + 1) % this.slots.length;
    				if(index == this.writeIndex) {
    					break;
    				}
    			}
    			
    			if(!foundEntry) {
    				return null;
    			}
    			
    			entry = this.slots[index].primaryCell;
    			this.lastReadTime = this.slots[index].timestamp;
    			this.readIndex = (index + 1) % this.slots.length;
    		}
    		
    		return entry;
    	} catch(Exception ex) {
    		return null;
    	}
    }
    
    /**
     * Copies the first cellCount collected cells into snapshot with clone, a field-by-field copy,
     * so later addCell calls do not change the snapshot. If a copy throws, snapshotSize counts the
     * copies made before it and snapshotCount is not increased.
     */
    public void takeSnapshot() {
    	try {
    		if(this.frozen) {
    			return;
    		}
    		
    		// Reset before copying so that snapshotSize matches the copies made in this pass.
    		this.snapshotSize = 0;
    		for(int i=0; i<this.cellCount; i++) {
    			this.snapshot[i] = (CellInfo2) this.cells[i].clone();
    			this.snapshotSize++;
    		}
    	} catch(Exception ex) {
    		return;
    	}
    	
    	this.snapshotCount++;
    }
    
    /**
     * With cellCount at 0 the next addCell overwrites cells[0], and older objects remain only past
     * cellCount.
     */
    public void startCollection(long timestamp) {
    	this.collectionStart = timestamp;
    	this.cellCount = 0;
    }
    
    /**
     * Stores one entry, then, for each non-null line, updates the time totals and logs events, and
     * finally advances the ring. A timestamp of 0 is ignored and leaves the buffer unchanged.
     */
    public void addEntry(long timestamp, CellInfo2 cell, CellInfo2 secondaryCell) {
    	if(timestamp == 0) {
    		return;
    	}
    	
    	try {
			// The first entry into an empty buffer starts a new run, so the shared totals and the
			// log restart with it.
			if(this.count == 0) {
				startTime = timestamp;
				this.resetCounters();
			}
			
			this.slots[this.writeIndex].timestamp = timestamp;
			
			// The slot keeps the caller's objects, not copies, so later changes to them show in
			// the history.
			if(cell == null) {
				this.slots[this.writeIndex].primaryCell = null;
			} else {
				this.slots[this.writeIndex].primaryCell = cell;
			}

			if(secondaryCell == null) {
				this.slots[this.writeIndex].secondaryCell = null;
			} else {
				this.slots[this.writeIndex].secondaryCell = secondaryCell;
			}
    	} catch(Exception ex) {
    		// If storing fails, nothing after it runs, so the indices are not advanced.
    		return;
    	}
    	
    	if(cell != null) {
    		try {
		    	// previousIndex equals writeIndex only before the first entry, so the count == 0
		    	// test is what allows the very first valid reading to be counted, with 1.
		    	if(this.slots[this.writeIndex].primaryCell.valid && (this.previousIndex != this.writeIndex || this.count == 0)) {
		    		// The time credited is 1 unless both this slot and the previous one hold a
		    		// primary cell, the buffer was not empty and the previous cell was valid; then
		    		// it is the gap between their timestamps. Example: previous 10000 and current
		    		// 12000 give 2000, added to one colour total and one type total. A colour
		    		// other than the three tested adds nothing to the colour totals.
		    		long timeDiff = 1;
		    		
		    		if(this.slots[this.writeIndex].primaryCell != null && this.slots[this.previousIndex].primaryCell != null) {
		    			if(this.count > 0 && this.slots[this.previousIndex].primaryCell.valid) {
		    				timeDiff = this.slots[this.writeIndex].primaryCell.timestamp - this.slots[this.previousIndex].primaryCell.timestamp;
		    			}
		    		}
		    		
		    		// Update colour times (red, amber, green)
		    		if(this.slots[this.writeIndex].primaryCell.colour == Color.RED) {
		    			primaryRedTime += timeDiff;
		    		} else if(this.slots[this.writeIndex].primaryCell.colour == -1445619) {
		    			primaryAmberTime += timeDiff;
		    		} else if(this.slots[this.writeIndex].primaryCell.colour == Color.GREEN) {
		    			primaryGreenTime += timeDiff;
		    		}
		    		
		    		// Update type times
		    		if(this.slots[this.writeIndex].primaryCell.type == 6) {
		    			// Types outside 0 to 6 add nothing, while type 0 is still timed here even
		    			// though it is skipped for change logging.
		    			primaryType6Time += timeDiff;
		    		} else if(this.slots[this.writeIndex].primaryCell.type == 1) {
		    			primaryType1Time += timeDiff;
		    		} else if(this.slots[this.writeIndex].primaryCell.type == 2) {
		    			primaryType2Time += timeDiff;
		    		} else if(this.slots[this.writeIndex].primaryCell.type == 3) {
		    			primaryType3Time += timeDiff;
		    		} else if(this.slots[this.writeIndex].primaryCell.type == 4) {
		    			primaryType4Time += timeDiff;
		    		} else if(this.slots[this.writeIndex].primaryCell.type == 5) {
		    			primaryType5Time += timeDiff;
		    		} else if(this.slots[this.writeIndex].primaryCell.type == 0) {
		    			primaryType0Time += timeDiff;
		    		}
		    	}

		    	// If the secondary cell is registered, add [1] to start of any log messages
		    	String secString = "";
		    	if(secondaryCell != null) {
		    		if(secondaryCell.registered)
		    			secString = "[1] ";
		    	}
		    	
		    	// Handle cell handovers
		    	if(this.primaryLastCellId != Integer.MAX_VALUE && cell.cellId != Integer.MAX_VALUE && this.primaryLastCellId != cell.cellId) {
		    		// A handover needs a known last id and a known new id that differ. Extended
		    		// ids are preferred on both sides, and a last id of -1 with no extended last
		    		// id gives "Handover to cell" with no source. Example: last id 12, no extended
		    		// last id and a new extended id of 3456 give "Handover from cell 12 to 3456".
		    		this.primaryHandovers++;
		    		String msg = "";
		    		
		    		if(cell.extendedCellId != Long.MAX_VALUE) {
			    		if(this.primaryLastExtendedId != Long.MAX_VALUE) {
			    			msg = secString + "Handover from cell " + this.primaryLastExtendedId + " to " + cell.extendedCellId;
			    		} else {
			    			if(this.primaryLastCellId == -1) {
			    				msg = secString + "Handover to cell " + cell.extendedCellId;
			    			} else {
			    				msg = secString + "Handover from cell " + this.primaryLastCellId + " to " + cell.extendedCellId;
			    			}
			    		}
		    		} else {
		    			if(this.primaryLastExtendedId != Long.MAX_VALUE) {
		    				msg = secString + "Handover from cell " + this.primaryLastExtendedId + " to " + cell.cellId;
		                } else {
		                	if(this.primaryLastCellId == -1) {
		                		msg = secString + "Handover to cell " + cell.cellId;
		                	} else {
		                		msg = secString + "Handover from cell " + this.primaryLastCellId + " to " + cell.cellId;
		                	}
		                }
		    		}
		    		
		    		this.addLogLine(timestamp, msg);
		    	}
		
		    	// Handle cell type changes
		    	if(this.primaryLastType != Integer.MAX_VALUE && this.primaryLastType != 0) {
		    		// Both the stored type and the new one must be known and non-zero; the names
		    		// come from SignalState.networkTypeName.
		    		if(cell.type != Integer.MAX_VALUE && cell.type != 0 && this.primaryLastType != cell.type) {
		    			this.primaryTypeChanges++;
		    			String dsc = secString + "Cell type change from " + SignalState.networkTypeName(this.primaryLastType) + " to " + SignalState.networkTypeName(cell.type);
		    			this.addLogLine(timestamp, dsc);
		    		}
		    	}
		    	
		    	// The last id and the last type are only taken from readings whose type is
		    	// non-zero, so a type change across an unknown type is still logged.
		    	if(cell.cellId != Integer.MAX_VALUE && cell.type != 0) {
		    		this.primaryLastCellId = cell.cellId;
		    		this.primaryLastExtendedId = cell.extendedCellId;
		    	}
		    	if(cell.type != Integer.MAX_VALUE && cell.type != 0) {
		    		this.primaryLastType = cell.type;
		    	}
		    	
		    	// The warning is logged once, when the signal first goes red. The flag stays set
		    	// while the readings stay red and clears on the first reading that is not.
		    	boolean newStatus = false;
		    	if(cell.colour == Color.RED) {
		    		if(!this.primaryLowSignalActive) {
		    			String dsc = secString + "Low signal strength warning: " + cell.signalDbm + " dBm";
		    			addLogLine(timestamp, dsc);
		    		}
		    		newStatus = true;
		    	}
		    	this.primaryLowSignalActive = newStatus;
    		} catch(Exception ex) {
    		}
    	}
    	
    	// Mirrors the primary block with a "[2] " prefix and no secString. It has no "Handover to
    	// cell" case for an id of -1.
    	if(secondaryCell != null) {
    		try {
    			// Same time rule as the primary: 1 by default, otherwise the gap between this
    			// secondary cell's timestamp and the previous one's.
    			if(this.slots[this.writeIndex].secondaryCell.valid && (this.previousIndex != this.writeIndex || this.count == 0)) {
    				long timeDiff = 1;
    				
    				if(this.slots[this.writeIndex].secondaryCell != null && this.slots[this.previousIndex].secondaryCell != null) {
    					if(this.count > 0 && this.slots[this.previousIndex].secondaryCell.valid) {
    						timeDiff = this.slots[this.writeIndex].secondaryCell.timestamp - this.slots[this.previousIndex].secondaryCell.timestamp;
    					}
    				}
    				
    				// Update colour times (red, amber, green)
    				if(this.slots[this.writeIndex].secondaryCell.colour == Color.RED) {
    					secondaryRedTime += timeDiff;
    				} else if(this.slots[this.writeIndex].secondaryCell.colour == -1445619) {
    					secondaryAmberTime += timeDiff;
    				} else if(this.slots[this.writeIndex].secondaryCell.colour == Color.GREEN) {
    					secondaryGreenTime += timeDiff;
    				}
    				
    				// Update type times
    				if(this.slots[this.writeIndex].secondaryCell.type == 6) {
    					secondaryType6Time += timeDiff;
    				} else if(this.slots[this.writeIndex].secondaryCell.type == 1) {
    					secondaryType1Time += timeDiff;
    				} else if(this.slots[this.writeIndex].secondaryCell.type == 2) {
    					secondaryType2Time += timeDiff;
    				} else if(this.slots[this.writeIndex].secondaryCell.type == 3) {
    					secondaryType3Time += timeDiff;
    				} else if(this.slots[this.writeIndex].secondaryCell.type == 4) {
    					secondaryType4Time += timeDiff;
    				} else if(this.slots[this.writeIndex].secondaryCell.type == 5) {
    					secondaryType5Time += timeDiff;
    				} else if(this.slots[this.writeIndex].secondaryCell.type == 0) {
    					secondaryType0Time += timeDiff;
    				}
    			}
    			
    	    	// Handle cell handovers
    	    	if(this.secondaryLastCellId != Integer.MAX_VALUE && secondaryCell.cellId != Integer.MAX_VALUE && this.secondaryLastCellId != secondaryCell.cellId) {
    	    		this.secondaryHandovers++;
    	    		String msg = "";
    	    		
    	    		if(secondaryCell.extendedCellId != Long.MAX_VALUE) {
    		    		if(this.secondaryLastExtendedId != Long.MAX_VALUE) {
    		    			msg = "[2] Handover from " + this.secondaryLastExtendedId + " to " + secondaryCell.extendedCellId;
    		    		} else {
    		    			msg = "[2] Handover from " + this.secondaryLastCellId + " to " + secondaryCell.extendedCellId;
    		    		}
    	    		} else {
    	    			if(this.secondaryLastExtendedId != Long.MAX_VALUE) {
	    					msg = "[2] Handover from " + this.secondaryLastExtendedId + " to " + secondaryCell.cellId;
    	                } else {
    	                	msg = "[2] Handover from " + this.secondaryLastCellId + " to " + secondaryCell.cellId;
    	                }
    	    		}
    	    		
    	    		this.addLogLine(timestamp, msg);
    	    	}

    	    	// Handle cell type changes
    	    	if(this.secondaryLastType != Integer.MAX_VALUE && this.secondaryLastType != 0) {
    	    		if(secondaryCell.type != Integer.MAX_VALUE && secondaryCell.type != 0 && this.secondaryLastType != secondaryCell.type) {
    	    			this.secondaryTypeChanges++;
    	    			String dsc = "[2] Cell type change from " + SignalState.networkTypeName(this.secondaryLastType) + " to " + SignalState.networkTypeName(secondaryCell.type);
    	    			this.addLogLine(timestamp, dsc);
    	    		}
    	    	}
    	    	
    	    	// Unlike the primary, a secondary reading of type 0 also updates the last id.
    	    	if(secondaryCell.cellId != Integer.MAX_VALUE) {
    	    		this.secondaryLastCellId = secondaryCell.cellId;
    	    		this.secondaryLastExtendedId = secondaryCell.extendedCellId;
    	    	}
    	    	if(secondaryCell.type != Integer.MAX_VALUE && secondaryCell.type != 0) {
    	    		this.secondaryLastType = secondaryCell.type;
    	    	}
    	    	
    	    	boolean newStatus = false;
    	    	if(secondaryCell.colour == Color.RED) {
    	    		if(!this.secondaryLowSignalActive) {
    	    			String dsc = "[2] Low signal strength: " + secondaryCell.signalDbm;
    	    			addLogLine(timestamp, dsc);
    	    		}
    	    		newStatus = true;
    	    	}
    	    	this.secondaryLowSignalActive = newStatus;
    		} catch(Exception ex) {
    		}
    	}

    	// Advanced only after the totals, which read previousIndex as the earlier entry; moving
    	// this above them would make each gap compare a slot with itself.
    	this.previousIndex = this.writeIndex;
    	this.writeIndex = (this.previousIndex + 1) % this.slots.length;
    	
    	// Tested before count is raised, so the write that fills the last empty slot leaves
    	// oldestIndex at 0. Each later write overwrites the oldest slot and moves oldestIndex one
    	// past it. Example: the 4801st entry overwrites slot 0 and oldestIndex becomes 1.
    	if(this.count == 4800) {
    		this.oldestIndex = (this.oldestIndex + 1) % this.slots.length;
    	}
    	
    	if(this.count < 4800) {
    		this.count++;
    	}
    }
    
    /**
     * Stores "HH:mm:ss: text" in the shared 250-line log and overwrites the oldest line once the
     * log is full; any exception drops the line silently.
     */
    public void addLogLine(long timestamp, String line) {
    	try {
	    	logLines[logWriteIndex] = formatTime(timestamp) + ": " + line;
	    	logWriteIndex = (logWriteIndex + 1) % logLines.length;
	    	if(logCount < 250) {
	    		logCount++;
	    	}
    	} catch(Exception ex) {
    	}
    }
    
    /**
     * Adds a copy of the cell, so later changes by the caller do not reach the collection. Cells
     * beyond 40 are dropped, and a failed copy leaves cellCount unchanged.
     */
    public void addCell(CellInfo2 cell) {
    	if(this.cellCount >= 40) {
    		return;
    	}
    	
    	try {
    		this.cells[this.cellCount] = (CellInfo2) cell.clone();
    		this.cellCount++;
    	} catch(Exception ex) {
    	}
    }
    
    /**
     * Only takeSnapshot reads this flag.
     */
    public void setFrozen(boolean freeze) {
    	this.frozen = freeze;
    }
    
    /**
     * Returns a copy of the most recent entry's primary cell. Null comes back when the buffer is
     * empty, and also when that cell was stored as null, because the copy constructor then throws
     * and the exception is caught.
     */
    public CellInfo2 getPreviousPrimaryCell() {
    	try {
    		return (this.count > 0) ? new CellInfo2(this.slots[this.previousIndex].primaryCell): null;
    	} catch(Exception ex) {
    		return null;
    	}
    }
    
    /**
     * Same as getPreviousPrimaryCell, for the secondary line.
     */
    public CellInfo2 getPreviousSecondaryCell() {
    	try {
    		return (this.count > 0) ? new CellInfo2(this.slots[this.previousIndex].secondaryCell) : null;
    	} catch(Exception ex) {
    		return null;
    	}
    }
    
    /**
     * Copies the current shared totals: sig 1 reads the secondary line and any other value the
     * primary. Red maps to poorTime, amber to fairTime and green to goodTime, and the result does
     * not follow later updates.
     */
    public SignalCounts getColorTotals(int sig) {
    	try {
    		SignalCounts retval = new SignalCounts();
	    	if(sig == 1) {
	    		retval.poorTime = secondaryRedTime;
	    		retval.fairTime = secondaryAmberTime;
	    		retval.goodTime = secondaryGreenTime;
	    	} else {
	    		retval.poorTime = primaryRedTime;
	    		retval.fairTime = primaryAmberTime;
	    		retval.goodTime = primaryGreenTime;
	    	}
	    	return retval;
    	} catch(Exception ex) {
    		return null;
    	}
    }
    
    /**
     * Uses the same line choice as getColorTotals and copies the seven per-type totals.
     */
    public SignalLevels getTypeTotals(int sig) {
    	try {
    		SignalLevels retval = new SignalLevels();
	    	
	    	if(sig == 1) {
	    		retval.type6Time = secondaryType6Time;
	    		retval.type5Time = secondaryType5Time;
	    		retval.type1Time = secondaryType1Time;
	    		retval.type4Time = secondaryType4Time;
	    		retval.type2Time = secondaryType2Time;
	    		retval.type3Time = secondaryType3Time;
	    		retval.type0Time = secondaryType0Time;
	    	} else {
	    		retval.type6Time = primaryType6Time;
	    		retval.type5Time = primaryType5Time;
	    		retval.type1Time = primaryType1Time;
	    		retval.type4Time = primaryType4Time;
	    		retval.type2Time = primaryType2Time;
	    		retval.type3Time = primaryType3Time;
	    		retval.type0Time = primaryType0Time;
	    	}
	    	
	    	return retval;
    	} catch(Exception ex) {
    		return null;
    	}
    }
    
    /**
     * Uses a 24-hour clock in the device's default time zone, so 3:05:09 pm formats as "15:05:09".
     * A new formatter is built on each call.
     */
    public String formatTime(long time) {
    	Date dt = new Date(time);
    	DateFormat df = new SimpleDateFormat("HH:mm:ss");
    	return df.format(dt);
    }
}
