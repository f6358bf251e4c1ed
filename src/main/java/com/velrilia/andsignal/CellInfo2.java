/*
 * Holds one cell reading or one collected cell. Numeric ids and signal values default to
 * Integer.MAX_VALUE or Long.MAX_VALUE to mean unknown, and CellHistory tests for these values
 * before logging handovers and type changes. The copy constructor copies every field, and clone
 * gives a field-by-field copy through Object.clone. Both copies share the String objects, which
 * are immutable.
 */
package com.velrilia.andsignal;

import android.graphics.Color;

class CellInfo2 implements Cloneable {
	/**
	 * Only valid readings add time to the totals in CellHistory.
	 */
	boolean valid, roaming;
	long timestamp;
	boolean enabled, registered;
	String networkType, networkName;
	/**
	 * colour is compared with Color values in CellHistory, and type is totalled there in buckets 0
	 * to 6.
	 */
	int rssiOffset, signalDbm, minSignal, maxSignal, colour, type;
	int cellId, tac, lac, bandwidth, physicalCellId, arfcn, quality, rank, sequence;
	/**
	 * Used instead of cellId in handover log lines when it is known.
	 */
	long extendedCellId;
	String countryCode, networkCode, operatorKey;
	// The 0-4 level, the dBm as a percent of its range, and the cell counts of a snapshot
	int level, percent, mcc, mnc, cellCount, registeredCount;
	boolean dbmValid;
	String description;
	
    /**
     * The default colour is none of red, amber or green, so a default reading adds no colour time.
     * level, percent, cellCount, registeredCount and dbmValid keep Java's defaults of 0 and false.
     */
    public CellInfo2() {
    	this.valid = false;
    	this.roaming = false;
    	this.timestamp = 0;
    	this.registered = false;
    	this.networkType = "";
    	this.networkName = "";
    	this.enabled = true;

    	this.rssiOffset = 0;
    	this.signalDbm = Integer.MAX_VALUE;
    	this.minSignal = Integer.MAX_VALUE;
    	this.maxSignal = Integer.MAX_VALUE;
    	this.colour = Color.LTGRAY;
    	this.type = 0;

    	this.cellId = Integer.MAX_VALUE;
    	this.extendedCellId = Long.MAX_VALUE;
    	this.tac = Integer.MAX_VALUE;
    	this.lac = Integer.MAX_VALUE;
    	this.bandwidth = Integer.MAX_VALUE;
    	this.physicalCellId = Integer.MAX_VALUE;
    	this.arfcn = Integer.MAX_VALUE;

    	this.countryCode = "";
    	this.networkCode = "";
    	this.operatorKey = "";

    	this.quality = 0;
    	this.rank = 0;
    	this.sequence = 0;

    	this.mcc = Integer.MAX_VALUE;
    	this.mnc = Integer.MAX_VALUE;
    	this.description = "";
    }

	/**
	 * other must not be null, or this throws NullPointerException.
	 */
	public CellInfo2(CellInfo2 other) {
    	this.valid = other.valid;
    	this.roaming = other.roaming;
    	this.timestamp = other.timestamp;
    	this.registered = other.registered;
    	this.networkType = other.networkType;
    	this.networkName = other.networkName;
    	this.enabled = other.enabled;

    	this.rssiOffset = other.rssiOffset;
    	this.signalDbm = other.signalDbm;
    	this.minSignal = other.minSignal;
    	this.maxSignal = other.maxSignal;
    	this.colour = other.colour;
    	this.type = other.type;

    	this.cellId = other.cellId;
    	this.extendedCellId = other.extendedCellId;
    	this.tac = other.tac;
    	this.lac = other.lac;
    	this.bandwidth = other.bandwidth;
    	this.physicalCellId = other.physicalCellId;
    	this.arfcn = other.arfcn;

    	this.countryCode = other.countryCode;
    	this.networkCode = other.networkCode;
    	this.operatorKey = other.operatorKey;

    	this.quality = other.quality;
    	this.rank = other.rank;
    	this.sequence = other.sequence;

    	this.level = other.level;
    	this.percent = other.percent;
    	this.mcc = other.mcc;
    	this.mnc = other.mnc;
    	this.cellCount = other.cellCount;
    	this.registeredCount = other.registeredCount;
    	this.dbmValid = other.dbmValid;
    	this.description = other.description;
    }
	
	/**
	 * Redeclaring clone makes it callable from other classes in this package, such as CellHistory;
	 * implementing Cloneable lets Object.clone copy the fields instead of throwing.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
