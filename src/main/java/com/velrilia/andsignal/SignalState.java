/*
 * Turns Android telephony callbacks and polled cell lists into per-cell records with a 0–4 signal
 * level, a colour and a percentage, and stores them in a CellHistory shared through a static
 * field. startListening must run first: it creates the history, registers CellStateListener and
 * starts CellPollTask on its own thread. Signal and location callbacks and the poller go through
 * onSignalUpdate, which on Android 10+ may request a fresh cell list asynchronously; cell list
 * callbacks call collectCells directly. collectCells either walks the reported cell list or, when
 * there is none, builds one registered cell from the SignalStrength, and then records up to two
 * registered cells per capture through history.addEntry. Static counters and flags carry state
 * between passes, and cellLog holds up to ten diagnostic lines indexed by errorCount.
 */
package com.velrilia.andsignal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import androidx.core.app.ActivityCompat;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Most collection state is static, so every instance shares it; the listener, the telephony
 * manager, the reentrancy counter and the log index belong to each instance.
 */
public class SignalState {

    /**
     * Cleared when the first pass has a SignalStrength but no usable dBm outside airplane mode,
     * and set again on any pass after a registered cell has been recorded.
     */
    static boolean fallbackEnabled = true;

    /**
     * Counts complete walks of a cell list; while it is zero, a valid reading on the
     * SignalStrength-only path sets levelAdjusted.
     */
    static int cycles;
    /**
     * Counts passes that produced a registered primary cell; zero means none has been recorded
     * yet.
     */
    static int cellCycles;
    /**
     * Ten diagnostic slots selected by errorCount; appendLog only appends to an existing slot, so
     * each starts as an empty string rather than null.
     */
    public static String[] cellLog = new String[] { "", "", "", "", "", "", "", "", "", "" };
    /**
     * Set once a cell list is judged to carry no real readings; after that, onSignalUpdate on
     * Android 10+ drops calls without a SignalStrength and sends the rest straight to
     * collectCells.
     */
    static boolean noDataReported;
    /**
     * True only when the current pass has a non-empty list it will walk; false routes collectCells
     * to the single synthetic cell path.
     */
    static boolean hasCells;
    /**
     * Replaced by each startListening call; the poll thread and refreshCells read its count, so it
     * must exist before either runs.
     */
    public static CellHistory history;
    /**
     * Size of the last reported cell list, or zero when that list was null or empty.
     */
    static int cellCount;
    /**
     * Set when a reading had to be replaced from another source; once set, collectCells drops
     * calls that bring no SignalStrength (and on Android 10+ no cell list either).
     */
    static boolean levelAdjusted;
    /**
     * Counts cell location callbacks; only the first one writes a log line.
     */
    static int locationChanges;
    /**
     * Counts signal strength callbacks; only the first one writes diagnostic lines.
     */
    static int signalChanges;

    /**
     * Reassigned by startListening and stopListening; the listener callbacks pass this field on.
     */
    TelephonyManager telephonyManager;

    /**
     * Registered by startListening and passed with LISTEN_NONE by stopListening.
     */
    CellStateListener cellListener;

    /**
     * Volatile so the poll thread sees stopListening clear it; the loop exits on its next check,
     * after any sleep already in progress.
     */
    volatile boolean listening = true;
    /**
     * Nonzero while collectCells is running; a call that arrives meanwhile returns at once rather
     * than waiting.
     */
    volatile int updating = 0;
    /**
     * Index of the current cellLog slot, starting at -1 so the first increment selects slot 0; at
     * 10 or above appendLog drops the text.
     */
    int errorCount = -1;

    // Technology codes: 1 = LTE, 2 = GSM, 3 = CDMA, 4 = UMTS, 5 = TDSCDMA, 6 = NR
    private int levelFromSignal(int type, int signal) {
        // NR and LTE share the same dBm steps: -100 dBm is below -95 but not below -105, so it
        // maps to 3; Integer.MAX_VALUE marks an unknown reading and gives 0 for types 6, 5 and 1.
        if (type == 6) {
            if (signal == Integer.MAX_VALUE)
                return 0;
            if (signal < -115)
                return 1;
            if (signal < -105)
                return 2;
            if (signal < -95)
                return 3;
            return 4;
        }
        // TDSCDMA uses wider steps, so -80 dBm maps to 2 here but to 4 under the LTE table.
        if (type == 5) {
            if (signal == Integer.MAX_VALUE)
                return 0;
            if (signal < -97)
                return 1;
            if (signal < -73)
                return 2;
            if (signal < -49)
                return 3;
            return 4;
        }
        if (type == 1) {
            if (signal == Integer.MAX_VALUE)
                return 0;
            if (signal < -115)
                return 1;
            if (signal < -105)
                return 2;
            if (signal < -95)
                return 3;
            return 4;
        }
        // GSM first turns dBm back into ASU with (dBm + 113) / 2, truncated toward zero: -89 dBm
        // becomes 12 and so level 4, -105 dBm becomes 4 and so level 1, and -109 dBm or lower
        // gives 0.
        if (type == 2) {
            signal = (int) ((signal + 113) / 2f);
            if (signal <= 2 || signal == 99)
                return 0;
            if (signal < 5)
                return 1;
            if (signal < 8)
                return 2;
            if (signal < 12)
                return 3;
            return 4;
        }
        // CDMA and UMTS use dBm directly, and anything below their lowest step is level 0 rather
        // than 1.
        if (type == 3) {
            if (signal < -100)
                return 0;
            if (signal < -95)
                return 1;
            if (signal < -85)
                return 2;
            if (signal < -75)
                return 3;
            return 4;
        }
        if (type == 4) {
            if (signal < -107)
                return 0;
            if (signal < -97)
                return 1;
            if (signal < -87)
                return 2;
            if (signal < -77)
                return 3;
            return 4;
        }
        // Unknown codes, including 0, give level 0.
        return 0;
    }

    /**
     * Levels 3 and 4 are green, 2 gets the middle colour 0xffe9f10d and 0 or 1 red; a level
     * outside 0..4, such as the Integer.MAX_VALUE used for unknown, falls back to judging the dBm
     * with colorForSignal.
     */
    private int colorForLevel(int type, int signal, int level) {
        if (level < 0 || level > 4)
            return colorForSignal(type, signal);
        if (level >= 3)
            return Color.GREEN;
        if (level >= 2)
            return 0xffe9f10d;
        return Color.RED;
    }

    /**
     * Uses two thresholds per technology, separate from the level tables: for GSM, -100 dBm is not
     * below -103 but is below -97, so it gets the middle colour; an unknown type always gets the
     * middle colour.
     */
    private int colorForSignal(int type, int signal) {
        int color;
        if (type == 6) {
            if (signal < -115)
                return Color.RED;
            if (signal < -105)
                return 0xffe9f10d;
            color = Color.GREEN;
        } else if (type == 5) {
            if (signal < -97)
                return Color.RED;
            if (signal < -73)
                return 0xffe9f10d;
            color = Color.GREEN;
        } else if (type == 1) {
            if (signal < -115)
                return Color.RED;
            if (signal < -105)
                return 0xffe9f10d;
            color = Color.GREEN;
        } else if (type == 2) {
            if (signal < -103)
                return Color.RED;
            if (signal < -97)
                return 0xffe9f10d;
            color = Color.GREEN;
        } else if (type == 3) {
            if (signal < -95)
                return Color.RED;
            if (signal < -85)
                return 0xffe9f10d;
            color = Color.GREEN;
        } else if (type == 4) {
            if (signal < -97)
                return Color.RED;
            if (signal < -87)
                return 0xffe9f10d;
            color = Color.GREEN;
        } else {
            color = 0xffe9f10d;
        }
        return color;
    }

    /**
     * Uses the same technology codes as levelFromSignal and returns an empty string for any other
     * value, including 0.
     */
    public static String networkTypeName(int type) {
        if (type == 6)
            return "NR (5G)";
        if (type == 1)
            return "LTE (4G)";
        if (type == 2)
            return "GSM";
        if (type == 3)
            return "CDMA";
        if (type == 4)
            return "UMTS (3G)";
        if (type == 5)
            return "TDSCDMA";
        return "";
    }

    /**
     * Joins the ten slots in order, each followed by a newline, so empty slots still add blank
     * lines; the heading appears only when slot 0 is non-null, and a failure part way returns what
     * was built so far.
     */
    public static String getLog() {
        String log = "";
        try {
            for (int i = 0; i < 10; i++) {
                if (cellLog[i] != null) {
                    if (i == 0)
                        log = log + "Cell information:\n";
                    log = log + cellLog[i] + "\n";
                }
            }
        } catch(Exception ex) {

        }
        return log;
    }

    /**
     * Appends the text and a "; " separator to an existing slot; nothing happens when newLine is
     * false, the index is outside 0..9 (as with the initial -1) or the slot is null.
     */
    private void appendLog(int logIndex, String log, boolean newLine) {
        try {
            if (newLine && logIndex >= 0 && logIndex < 10) {
                if (cellLog[logIndex] != null)
                    cellLog[logIndex] += log + "; ";
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Uses the ASU-based calculation when the SignalStrength reports GSM and the CDMA/EVDO
     * combination otherwise; both return 0 when reading fails.
     */
    public int getSignalLevel(TelephonyManager telephonyManager, SignalStrength signalStrength) {
        int level;
        if (signalStrength.isGsm())
            level = getGsmLevel(telephonyManager, signalStrength);
        else
            level = getFallbackLevel(signalStrength);
        return level;
    }

    private int getGsmLevel(TelephonyManager telephonyManager, SignalStrength signalStrength) {
        try {
            // A known ASU value maps 1..2 to level 0, 3..4 to 1, 5..7 to 2, 8..11 to 3 and 12 or
            // more to 4; 99 is handled separately below.
            int signalLevel = signalStrength.getGsmSignalStrength();
            if (signalLevel > 0) {
                // For ASU 99 the level comes from the platform level getter matching the current
                // network type, looked up by name through reflection; if that method is absent or
                // throws, the result is 0.
                if (signalLevel == 99) {
                    try {
                        int networkType = telephonyManager.getNetworkType();
                        if (networkType == TelephonyManager.NETWORK_TYPE_NR)
                            return (int)SignalStrength.class.getMethod("getNrLevel").invoke(signalStrength);
                        else if (networkType == TelephonyManager.NETWORK_TYPE_LTE)
                            return (int)SignalStrength.class.getMethod("getLteLevel").invoke(signalStrength);
                        else
                            return (int)SignalStrength.class.getMethod("getGsmLevel").invoke(signalStrength);
                    } catch (Throwable ex) {

                    }

                    return 0;
                }

                if (signalLevel <= 2)
                    return 0;
                if (signalLevel >= 12)
                    return 4;
                if (signalLevel >= 8)
                    return 3;
                if (signalLevel >= 5)
                    return 2;
                return 1;
            } else if (Build.VERSION.SDK_INT >= 14) {
                try {
                    // A zero or negative ASU takes the same reflective route on SDK 14 or newer;
                    // older SDKs and failures give 0.
                    int networkType = telephonyManager.getNetworkType();
                    if (networkType == TelephonyManager.NETWORK_TYPE_NR)
                        return (int)SignalStrength.class.getMethod("getNrLevel").invoke(signalStrength);
                    else if (networkType == TelephonyManager.NETWORK_TYPE_LTE)
                        return (int)SignalStrength.class.getMethod("getLteLevel").invoke(signalStrength);
                    else
                        return (int)SignalStrength.class.getMethod("getGsmLevel").invoke(signalStrength);
                } catch (Throwable ex) {
                }

                return 0;
            }

            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private int getFallbackLevel(SignalStrength signalStrength) {
        try {
            // When one reading is 0 the other is used, otherwise the lower wins, so CDMA 3 with
            // EVDO 2 gives 2.
            int cdmaLevel = getCdmaLevel(signalStrength);
            int evdoLevel = getEvdoLevel(signalStrength);
            int level;

            // The level is recomputed rather than reusing cdmaLevel or evdoLevel, so the value read
            // depends on a second query of the same SignalStrength.
            if (evdoLevel == 0)
                level = getCdmaLevel(signalStrength);
            else if (cdmaLevel == 0)
                level = getEvdoLevel(signalStrength);
            else {
                level = cdmaLevel;
                if (cdmaLevel >= evdoLevel)
                    level = evdoLevel;
            }

            return level;
        } catch (Exception ex) {
            return 0;
        }
    }

    private int getCdmaLevel(SignalStrength signalStrength) {
        try {
            // Each reading is banded separately and the weaker band wins: -80 dBm gives 3 and an
            // Ec/Io of -120 gives 2, so the result is 2; values below the lowest band stay at 0.
            int cdmaDbm = signalStrength.getCdmaDbm();
            int cdmaEcio = signalStrength.getCdmaEcio();
            int dbmLevel = 0;
            int ecioLevel = 0;

            if (cdmaDbm >= -75) {
                dbmLevel = 4;
            } else if (cdmaDbm >= -85) {
                dbmLevel = 3;
            } else if (cdmaDbm >= -95) {
                dbmLevel = 2;
            } else if (cdmaDbm >= -100) {
                dbmLevel = 1;
            }

            if (cdmaEcio >= -90) {
                ecioLevel = 4;
            } else if (cdmaEcio >= -110) {
                ecioLevel = 3;
            } else if (cdmaEcio >= -130) {
                ecioLevel = 2;
            } else if (cdmaEcio >= -150) {
                ecioLevel = 1;
            }

            return (dbmLevel < ecioLevel) ? dbmLevel : ecioLevel;
        } catch(Exception ex) {
            return 0;
        }
    }

    private int getEvdoLevel(SignalStrength signalStrength) {
        try {
            // As for CDMA, the weaker band wins: -70 dBm gives 3 and an SNR of 4 gives 2, so the
            // result is 2; an SNR of 0 or less forces 0.
            int evdoDbm = signalStrength.getEvdoDbm();
            int evdoSnr = signalStrength.getEvdoSnr();
            int dbmLevel = 0;
            int snrLevel = 0;

            if (evdoDbm >= -65) {
                dbmLevel = 4;
            } else if (evdoDbm >= -75) {
                dbmLevel = 3;
            } else if (evdoDbm >= -90) {
                dbmLevel = 2;
            } else if (evdoDbm >= -105) {
                dbmLevel = 1;
            }

            if (evdoSnr >= 7) {
                snrLevel = 4;
            } else if (evdoSnr >= 5) {
                snrLevel = 3;
            } else if (evdoSnr >= 3) {
                snrLevel = 2;
            } else if (evdoSnr >= 1) {
                snrLevel = 1;
            }

            return (dbmLevel < snrLevel) ? dbmLevel : snrLevel;
        } catch (Exception ex) {
            return 0;
        }
    }

    public String getLteBoost(String signalStrength) {
        try {
            // Only SDK 26 to 28 are handled, and the input is the SignalStrength text split on
            // single spaces.
            if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT > 28)
                return "";

            String[] signalStrengthParts = signalStrength.split(" ");
            if (signalStrengthParts.length > 14) {
                try {
                    // The tenth token is read as RSRP and must lie in -140..-44 dBm before the
                    // fourteenth token is taken as the boost; too few tokens or any parse failure
                    // yields an empty string.
                    int rsrp = Integer.parseInt(signalStrengthParts[9]);
                    if (rsrp >= -140 && rsrp <= -44) {
                        int boost = Integer.parseInt(signalStrengthParts[13]);
                        String boostNote = "";

                        // On SDK 28 the text may carry a marker saying RSRP alone sets the LTE
                        // level, which adds a note.
                        if (Build.VERSION.SDK_INT == 28 && signalStrength.contains("use_only_rsrp_for_lte_level"))
                            boostNote = " [Reference Signal Received Power used, Reference Signal Signal to Noise Ratio not used]";

                        // A boost of 0 or Integer.MAX_VALUE is reported only when there is a note
                        // to show; any other boost is reported with its number.
                        if (boost == Integer.MAX_VALUE || boost == 0) {
                            if (boostNote.length() > 0)
                                return "LTE level boost: " + boostNote;
                        } else
                            return "LTE level boost: " + boost + boostNote;
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }

        return "";
    }

    void refreshCells() {
        // Forces a pass with neither SignalStrength nor cell list, but only once the history holds
        // at least one entry.
        if (history.count > 0)
            onSignalUpdate(telephonyManager, null, null, false);
    }

    public void onSignalUpdate(TelephonyManager telephonyManager, SignalStrength signalStrength, List<CellInfo> cellInfoList, boolean allowNulls) {
        try {
            // On Android 10+ the cell list is not read synchronously, so this block decides
            // whether to request a fresh list instead of collecting now.
            if (Build.VERSION.SDK_INT >= 29) {
                // Once a list has been judged empty of real data, calls without a SignalStrength
                // are dropped and calls with one go straight to the SignalStrength-only path.
                if (noDataReported) {
                    if (signalStrength == null)
                        return;
                } else {
                    boolean locationEnabled = MainActivity.isLocationEnabled(MainActivity.appContext);
                    boolean permissionGranted = (ActivityCompat.checkSelfPermission(MainActivity.appContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

                    // A call without a SignalStrength requests a list unless location is
                    // unavailable and allowNulls is set, in which case nothing happens; a signal
                    // update requests one only after recording has started, with location enabled
                    // and fine location granted.
                    if (signalStrength == null || CellHistory.startTime != 0)
                        if (signalStrength == null || locationEnabled && permissionGranted) {
                            if (signalStrength == null && !(locationEnabled && permissionGranted) && allowNulls)
                                return;

                            // On Android 10+ the cell list is requested and delivered asynchronously
                            telephonyManager.requestCellInfoUpdate(new DirectExecutor(), new TelephonyManager.CellInfoCallback() {
                                @Override
                                public void onCellInfo(List<CellInfo> list) {
                                    // The callback passes neither the TelephonyManager nor the
                                    // SignalStrength, so collectCells works from the delivered
                                    // list alone; a null list is ignored.
                                    if (list != null) {
                                        collectCells(null, null, list, false);
                                    }
                                }
                            });
                            return;
                        }
                }
            }

            // Reached before Android 10, when noDataReported is set, or when a signal update does
            // not qualify for an asynchronous request.
            collectCells(telephonyManager, signalStrength, cellInfoList, allowNulls);
        } catch(Exception ex) {
            // Each failure takes the next cellLog slot until ten have been used.
            if (errorCount < 10) {
                errorCount++;
                appendLog(errorCount, "Failed to get signal strength update", true);
            }
        }
    }

    public boolean startListening(Context context) {
        boolean result = true;

        try {
            // A new history replaces any earlier one; if it cannot be created, nothing is
            // registered and the method returns false.
            history = new CellHistory();
        } catch(Exception ex) {
            if (errorCount < 10) {
                errorCount++;
                appendLog(errorCount, "Unable to create cell history", true);
            }
            return false;
        }

        boolean failed1 = false;
        try {
            cellListener = new CellStateListener();
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The event mask passed to listen depends on the SDK level and on whether location
            // services are on.
            if (Build.VERSION.SDK_INT < 29 || MainActivity.isLocationEnabled(MainActivity.appContext))
                telephonyManager.listen(cellListener, 66321);
            else
                telephonyManager.listen(cellListener, 66305);
        } catch (Exception ex) {
            failed1 = true;
            result = false;
            if (errorCount < 10) {
                errorCount++;
                appendLog(errorCount, "Failed to start signal collection (1)", true);
            }
        }

        // If the first registration threw, a new listener is registered for signal strength
        // changes alone; the method still returns false even when this retry succeeds.
        if (failed1) {
            try {
                cellListener = new CellStateListener();
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            } catch (Exception ex) {
                result = false;
                if (errorCount < 10) {
                    errorCount++;
                    appendLog(errorCount, "Failed to start signal collection (1b)", true);
                }
            }
        }

        try {
            // The poll loop runs on its own thread until listening is cleared; failing to start it
            // is logged but does not change the result.
            new Thread(new CellPollTask()).start();
        } catch (Exception ex) {
            if (errorCount < 10) {
                errorCount++;
                appendLog(errorCount, "Failed to start signal collection (2)", true);
            }
        }

        return result;
    }

    /**
     * The listener registered by startListening is passed with LISTEN_NONE, which unregisters it;
     * clearing listening stops the poll loop.
     */
    public boolean stopListening(Context context) {
        try {
            // A missing listener is replaced by a new one so listen can be called; the method
            // returns true even if unregistering threw, in which case listening stays set and the
            // poll loop keeps running.
            if (cellListener == null)
                cellListener = new CellStateListener();
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);

            listening = false;
        } catch (Exception ex) {
        }

        return true;
    }

    public void collectCells(TelephonyManager telephonyManager, SignalStrength signalStrength, List<CellInfo> cellInfoList, boolean allowNullReturn) {
        // Until recording has started (startTime is 0), calls without data are dropped; on Android
        // 10+ both inputs must be missing and allowNullReturn false, on SDK 22 or lower a missing
        // SignalStrength is tolerated when allowNullReturn is set, and in between any call without
        // a SignalStrength is dropped.
        if (Build.VERSION.SDK_INT >= 29) {
            if (CellHistory.startTime == 0 && signalStrength == null && cellInfoList == null && !allowNullReturn) {
                // The note is written before errorCount moves on, so it lands in the previous
                // pass's slot, or is dropped while errorCount is still -1.
                if (errorCount < 10)
                    appendLog(errorCount, "WA1: null", true);
                return;
            }
        } else if (Build.VERSION.SDK_INT <= 22) {
            if (CellHistory.startTime == 0 && signalStrength == null && !allowNullReturn)
                return;
        } else {
            if (CellHistory.startTime == 0 && signalStrength == null)
                return;
        }

        // After a reading has been adjusted, calls with no data are dropped even once recording
        // has started.
        if (Build.VERSION.SDK_INT >= 29) {
            if (levelAdjusted && signalStrength == null && cellInfoList == null) {
                if (errorCount < 10)
                    appendLog(errorCount, "WA2: null", true);
                return;
            }
        } else if (levelAdjusted && signalStrength == null) {
            return;
        }

        // The check and the increment happen together under the lock, so two threads cannot both
        // start a pass; every exit after this point must decrement updating, or all later passes
        // would return here.
        synchronized (this) {
            if (updating > 0)
                return;
            updating++;
        }

        // Each pass that gets this far moves to the next cellLog slot.
        errorCount++;

        if (signalStrength == null)
            if (errorCount < 10)
                appendLog(errorCount, "SS: null", true);

        long captureTime = 0;
        int cellIndex = 0;
        int registeredCount = 0;
        CellInfo2 primaryCell = null;
        CellInfo2 secondaryCell = null;

        try {
            // One CellInfo2 object is filled and handed to history.addCell for every stored cell,
            // with its fields overwritten on each iteration.
            CellInfo2 cell = new CellInfo2();

            // The asynchronous callback passes null, so the service is fetched from the app
            // context.
            if (telephonyManager == null)
                telephonyManager = (TelephonyManager) MainActivity.appContext.getSystemService(Context.TELEPHONY_SERVICE);

            List<CellInfo> cellInfo;
            try {
                // captureTime defaults to the wall clock at the start of the read; before Android
                // 10 the list is read synchronously here.
                captureTime = System.currentTimeMillis();
                if (Build.VERSION.SDK_INT < 29)
                    cellInfo = telephonyManager.getAllCellInfo();
                else if (cellInfoList != null) {
                    // Date the snapshot by the age of the first reported cell
                    for (CellInfo info : cellInfoList) {
                        // getTimeStamp uses the elapsedRealtimeNanos clock, so the difference is
                        // the cell's age: 2,000,000,000 ns becomes 2000 ms taken off the
                        // wall-clock time.
                        long infoAge = SystemClock.elapsedRealtimeNanos() - info.getTimeStamp();
                        captureTime = captureTime - (infoAge / 1000000);
                        break;
                    }
                    cellInfo = cellInfoList;
                } else
                    cellInfo = null;
            } catch (Exception e) {
                // A read that throws is handled like a null list.
                cellInfo = null;
            }

            // These counts and flags describe the raw list before any cell is skipped.
            if (cellInfo == null) {
                hasCells = false;
                cellCount = 0;
                if (errorCount < 10)
                    appendLog(errorCount, "Cells: null", true);
            } else if (cellInfo.size() == 0) {
                hasCells = false;
                cellCount = 0;
                if (errorCount < 10)
                    appendLog(errorCount, "Cells: 0", true);
            } else {
                hasCells = true;
                cellCount = cellInfo.size();
                if (errorCount < 10)
                    appendLog(errorCount, "Cells: " + cellInfo.size(), true);
            }

            // startCollection is called before any addCell for this pass, and takeSnapshot follows
            // after the walk, even when the walk threw.
            history.startCollection(captureTime);

            if (Build.VERSION.SDK_INT >= 29 && cellInfoList == null)
                hasCells = false;

            // Without a list, the pass stores at most one synthetic registered cell built from the
            // SignalStrength and the legacy cell location, and only when there is a SignalStrength
            // and a known network type (any type counts on Android 10+).
            if (!hasCells) {
                if ((telephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN || Build.VERSION.SDK_INT >= 29) && signalStrength != null) {
                    int telephonyType = telephonyManager.getNetworkType();
                    String networkType = "";
                    int technology = 0;
                    try {
                        // A lookup failure leaves the name empty and technology 0, which the GSM
                        // branch below resolves from the PSC.
                        networkType = SignalReport.getNetworkTypeName(telephonyType, true);
                        technology = SignalReport.networkTypeToGeneration(telephonyType);
                    } catch (Exception ex) {
                    }

                    int cid = Integer.MAX_VALUE;
                    int lac = Integer.MAX_VALUE;
                    int psc = -1;
                    try {
                        // The legacy location is skipped for NR on Android 10+; a GSM location
                        // supplies CID, LAC and PSC, and a CDMA one gives its system ID as CID and
                        // forces the CDMA type.
                        if (Build.VERSION.SDK_INT < 29 || telephonyType != TelephonyManager.NETWORK_TYPE_NR) {
                            CellLocation cellIdentity = telephonyManager.getCellLocation();
                            if (cellIdentity != null) {
                                if (cellIdentity instanceof GsmCellLocation) {
                                    cid = ((GsmCellLocation) cellIdentity).getCid();
                                    lac = ((GsmCellLocation) cellIdentity).getLac();
                                    psc = ((GsmCellLocation) cellIdentity).getPsc();
                                } else if (cellIdentity instanceof CdmaCellLocation) {
                                    cid = ((CdmaCellLocation) cellIdentity).getSystemId();
                                    networkType = "CDMA";
                                    technology = 3;
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }

                    int dbm = Integer.MAX_VALUE;
                    int signalLevel = 0;
                    int signalMin = Integer.MAX_VALUE;
                    int signalMax = Integer.MAX_VALUE;
                    int signalColor = Color.LTGRAY;

                    if (signalStrength != null) {
                        if (Build.VERSION.SDK_INT >= 29) {
                            int signalIndex = 0;
                            for (CellSignalStrength signal : signalStrength.getCellSignalStrengths()) {
                                int signalDbm = signal.getDbm();
                                signalIndex++;

                                if (errorCount < 10) {
                                    if (signal instanceof CellSignalStrengthLte)
                                        appendLog(errorCount, "Cell (waq1a): " + "LTE (4G) " + signalDbm, true);
                                    else if (signal instanceof CellSignalStrengthWcdma)
                                        appendLog(errorCount, "Cell (waq1a): " + "3G " + signalDbm, true);
                                    else if (signal instanceof CellSignalStrengthGsm)
                                        appendLog(errorCount, "Cell (waq1a): " + "GSM " + signalDbm, true);
                                    else if (signal instanceof CellSignalStrengthCdma)
                                        appendLog(errorCount, "Cell (waq1a): " + "CDMA " + signalDbm, true);
                                    else if (signal instanceof CellSignalStrengthNr)
                                        appendLog(errorCount, "Cell (waq1a): " + "NR (5G) " + signalDbm, true);
                                    else if (signal instanceof CellSignalStrengthTdscdma)
                                        appendLog(errorCount, "Cell (waq1a): " + "TDSCDMA " + signalDbm, true);
                                }

                                // Only the first reported signal is used, the rest are just logged
                                if (signalIndex > 1)
                                    continue;

                                dbm = signalDbm;
                                signalLevel = signal.getLevel();
                                // As in the cell list path, LTE keeps the higher of the reported
                                // level and the table level: at -100 dBm the table gives 3, so a
                                // reported 2 is raised to 3.
                                if (signal instanceof CellSignalStrengthLte) {
                                    int rsrpLevel = levelFromSignal(1, dbm);
                                    if (rsrpLevel > signalLevel)
                                        signalLevel = rsrpLevel;

                                    networkType = "LTE (4G)";
                                    technology = 1;
                                    // Each branch sets the dBm range that later decides validity
                                    // and the percentage.
                                    signalMin = -140;
                                    signalMax = -44;
                                } else if (signal instanceof CellSignalStrengthWcdma) {
                                    networkType = "3G";
                                    technology = 4;
                                    signalMin = -113;
                                    signalMax = -51;
                                } else if (signal instanceof CellSignalStrengthGsm) {
                                    networkType = "GSM";
                                    technology = 2;
                                    signalMin = -113;
                                    signalMax = -51;
                                } else if (signal instanceof CellSignalStrengthCdma) {
                                    networkType = "CDMA";
                                    technology = 3;
                                    signalMin = -120;
                                    signalMax = -40;
                                } else if (signal instanceof CellSignalStrengthNr) {
                                    networkType = "NR (5G)";
                                    technology = 6;
                                    signalMin = -140;
                                    signalMax = -44;
                                } else if (signal instanceof CellSignalStrengthTdscdma) {
                                    networkType = "TDSCDMA";
                                    technology = 5;
                                    signalMin = -120;
                                    signalMax = -24;
                                }

                                // A reported level outside 0..4 is replaced from the table, and a
                                // dBm outside the technology's range is marked unknown after the
                                // colour is chosen, so no cell is stored for it.
                                if (signalLevel < 0 || signalLevel > 4)
                                    signalLevel = levelFromSignal(technology, dbm);
                                signalColor = colorForLevel(technology, dbm, signalLevel);
                                if (dbm < signalMin || dbm > signalMax)
                                    dbm = Integer.MAX_VALUE;
                            }
                        } else if (signalStrength.isGsm() && (telephonyType == TelephonyManager.NETWORK_TYPE_LTE || technology == 1)) {
                            // Before Android 10 an LTE reading comes from the tenth token of the
                            // SignalStrength text; if it is outside -140..-44 dBm, the reflective
                            // getLteDbm and then getDbm are tried, keeping the first value in
                            // range.
                            dbm = Integer.parseInt(signalStrength.toString().split(" ")[9]);
                            networkType = "LTE (4G)";
                            if (errorCount < 10)
                                appendLog(errorCount, "Cell (wa3lte1): " + "LTE (4G) " + dbm + " [" + Integer.MAX_VALUE + ":" + Integer.MAX_VALUE + "]", true);

                            if (dbm < -140 || dbm > -44) {
                                int lteDbm = Integer.MAX_VALUE;
                                try {
                                    lteDbm = (int)SignalStrength.class.getMethod("getLteDbm").invoke(signalStrength);
                                    if (errorCount < 10)
                                        appendLog(errorCount, "Cell (wa3lte2a): " + "LTE (4G) " + lteDbm + " [" + Integer.MAX_VALUE + ":" + Integer.MAX_VALUE + "]", true);
                                } catch (Exception e) {
                                }

                                if (lteDbm < -140 || lteDbm > -44) {
                                    try {
                                        lteDbm = (int) Class.forName(SignalStrength.class.getName()).getDeclaredMethod("getDbm").invoke(signalStrength);
                                        if (errorCount < 10)
                                            appendLog(errorCount, "Cell (wa3lte2b): " + "LTE (4G) " + lteDbm + " [" + Integer.MAX_VALUE + ":" + Integer.MAX_VALUE + "]", true);
                                        if (lteDbm >= -140 && lteDbm <= -44)
                                            dbm = lteDbm;
                                    } catch (Exception ex) {
                                    }
                                }
                                else
                                    dbm = lteDbm;
                            }

                            // With a usable dBm, the platform's LTE level is preferred, and the
                            // table is used when that method fails or returns a value outside
                            // 0..4.
                            if (dbm >= -140 && dbm <= -44) {
                                try {
                                    signalLevel = (int)SignalStrength.class.getMethod("getLteLevel").invoke(signalStrength);
                                }
                                catch (Throwable ex) {
                                    signalLevel = levelFromSignal(1, dbm);
                                }

                                if (signalLevel < 0 || signalLevel > 4)
                                    signalLevel = levelFromSignal(1, dbm);
                                signalColor = colorForLevel(1, dbm, signalLevel);
                                // levelAdjusted is set here only while no cell list has ever been
                                // walked completely.
                                if (cycles == 0)
                                    levelAdjusted = true;
                            } else {
                                signalLevel = 0;
                                dbm = Integer.MAX_VALUE;
                                signalColor = Color.LTGRAY;
                            }

                            signalMin = -140;
                            technology = 1;
                            signalMax = -44;
                        } else if (!signalStrength.isGsm()) {
                            signalMax = -40;
                            // -120 marks a missing CDMA or EVDO value: an EVDO of -120 selects
                            // CDMA, otherwise the lower of two present values wins, so CDMA -90
                            // with EVDO -80 gives -90.
                            int cdmaDbm = signalStrength.getCdmaDbm();
                            int evdoDbm = signalStrength.getEvdoDbm();
                            if (evdoDbm == -120 || cdmaDbm != -120 && cdmaDbm < evdoDbm)
                                dbm = cdmaDbm;
                            else
                                dbm = evdoDbm;

                            if (dbm >= -120 && dbm <= -40) {
                                // SDK 23+ uses the platform level; older SDKs combine the CDMA and
                                // EVDO bands.
                                signalLevel = Build.VERSION.SDK_INT >= 23 ? signalStrength.getLevel() : getFallbackLevel(signalStrength);
                                if (errorCount < 10)
                                    appendLog(errorCount, "Cell (wa3o1): " + "CDMA " + cdmaDbm + ", " + evdoDbm + " [" + Integer.MAX_VALUE + ":" + Integer.MAX_VALUE + "]", true);
                            } else {
                                // When the chosen value is outside -120..-40, the reflective
                                // getDbm is tried and its level taken from the CDMA table; failing
                                // that, dBm stays unknown.
                                signalLevel = 0;
                                try {
                                    dbm = (int) Class.forName(SignalStrength.class.getName()).getDeclaredMethod("getDbm").invoke(signalStrength);
                                    if (errorCount < 10)
                                        appendLog(errorCount, "Cell (wa3o2): " + "CDMA " + dbm + " [" + Integer.MAX_VALUE + ":" + Integer.MAX_VALUE + "]", true);

                                    if (dbm >= -120 && dbm <= -40)
                                        signalLevel = levelFromSignal(3, dbm);
                                    else
                                        dbm = Integer.MAX_VALUE;
                                } catch (Exception ex) {
                                    dbm = Integer.MAX_VALUE;
                                }
                            }

                            signalMin = -120;
                            if (dbm >= -120 && dbm <= -40) {
                                networkType = "CDMA";
                                technology = 3;
                                signalColor = colorForLevel(3, dbm, signalLevel);
                                if (cycles == 0)
                                    levelAdjusted = true;
                            } else
                                signalColor = Color.LTGRAY;
                        } else {
                            // Technology 0 means no type was resolved, so a known PSC implies UMTS
                            // (4) and its absence GSM (2).
                            int gsmTechnology;
                            if (technology == 0) {
                                if (psc != -1)
                                    gsmTechnology = 4;
                                else
                                    gsmTechnology = 2;
                            } else
                                gsmTechnology = technology;

                            // ASU 0..31 maps to dBm as 2 * ASU - 113, so 15 becomes -83 dBm; 99
                            // and values outside that range take the reflective route further
                            // down.
                            int rawSignal = signalStrength.getGsmSignalStrength();
                            if (rawSignal != 99 && rawSignal >= 0 && rawSignal <= 31) {
                                dbm = (rawSignal * 2) - 113;

                                // ASU 0 is treated as suspect: the level comes from the platform's
                                // getGsmLevel when present and in range, and from the table
                                // otherwise.
                                if (rawSignal == 0) {
                                    try {
                                        signalLevel = (int)SignalStrength.class.getMethod("getGsmLevel").invoke(signalStrength);
                                        if (signalLevel < 0 || signalLevel > 4)
                                            signalLevel = levelFromSignal(gsmTechnology, dbm);
                                    } catch (Throwable ex) {
                                        signalLevel = levelFromSignal(gsmTechnology, dbm);
                                    }
                                } else if (Build.VERSION.SDK_INT >= 23) {
                                    // SDK 23+ prefers the SignalStrength level, then getGsmLevel,
                                    // then the table, each used only when the one before is
                                    // outside 0..4.
                                    signalLevel = signalStrength.getLevel();
                                    if (signalLevel < 0 || signalLevel > 4) {
                                        try {
                                            signalLevel = (int)SignalStrength.class.getMethod("getGsmLevel").invoke(signalStrength);
                                        } catch (Throwable ex) {
                                        }
                                        if (signalLevel < 0 || signalLevel > 4)
                                            signalLevel = levelFromSignal(gsmTechnology, dbm);
                                    }
                                } else
                                    signalLevel = levelFromSignal(gsmTechnology, dbm);

                                // -113 dBm may be a placeholder, so look for a better value elsewhere
                                if (dbm == -113) {
                                    try {
                                        // The tenth text token, then getGsmDbm, then getDbm are
                                        // tried in that order; a candidate must be above -113 and
                                        // no higher than -51 to replace the reading, and the level
                                        // is taken again for it.
                                        int gsmDbm = Integer.parseInt(signalStrength.toString().split(" ")[9]);
                                        if (gsmDbm != -113 && gsmDbm > -113 && gsmDbm <= -51) {
                                            try {
                                                if (Build.VERSION.SDK_INT < 23)
                                                    signalLevel = levelFromSignal(gsmTechnology, gsmDbm);
                                                else {
                                                    signalLevel = signalStrength.getLevel();
                                                    if (signalLevel < 0 || signalLevel > 4)
                                                        signalLevel = levelFromSignal(gsmTechnology, gsmDbm);
                                                }

                                                if (errorCount < 10)
                                                    appendLog(errorCount, "Cell (wa3gsm1_0): " + "GSM " + gsmDbm + " [" + Integer.MAX_VALUE + ":" + Integer.MAX_VALUE + "]", true);
                                            } catch (Exception ex) {
                                            }
                                            dbm = gsmDbm;
                                        } else {
                                            gsmDbm = Integer.MAX_VALUE;
                                            try {
                                                gsmDbm = (int)SignalStrength.class.getMethod("getGsmDbm").invoke(signalStrength);
                                                if (errorCount < 10)
                                                    appendLog(errorCount, "Cell (wa3gsm2a0): " + "GSM " + gsmDbm + " [" + Integer.MAX_VALUE + ":" + Integer.MAX_VALUE + "]", true);
                                            } catch (Exception ex) {
                                            }

                                            if (gsmDbm == -113 || gsmDbm < -113 || gsmDbm > -51) {
                                                int reflectedDbm = (int) Class.forName(SignalStrength.class.getName()).getDeclaredMethod("getDbm").invoke(signalStrength);
                                                if (reflectedDbm != -113 && reflectedDbm >= -113 && reflectedDbm <= -51) {
                                                    signalLevel = levelFromSignal(gsmTechnology, reflectedDbm);
                                                    dbm = reflectedDbm;
                                                }

                                                if (errorCount < 10)
                                                    appendLog(errorCount, "Cell (wa3gsm2b0): " + "GSM " + reflectedDbm + " [" + Integer.MAX_VALUE + ":" + Integer.MAX_VALUE + "]", true);
                                            } else {
                                                signalLevel = levelFromSignal(gsmTechnology, gsmDbm);
                                                dbm = gsmDbm;
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }
                                }

                                if (errorCount < 10)
                                    appendLog(errorCount, "Cell (wa3gsm1): " + "GSM " + dbm + " (" + rawSignal + ") [" + Integer.MAX_VALUE + ":" + Integer.MAX_VALUE + "]", true);
                            } else {
                                // For an unusable ASU, getGsmDbm and then getDbm are tried,
                                // accepting values in -113..-51; if neither fits, dBm stays
                                // unknown with level 0.
                                dbm = Integer.MAX_VALUE;
                                try {
                                    dbm = (int)SignalStrength.class.getMethod("getGsmDbm").invoke(signalStrength);
                                    if (errorCount < 10)
                                        appendLog(errorCount, "Cell (wa3gsm2a): " + "GSM " + dbm + " [" + Integer.MAX_VALUE + ":" + Integer.MAX_VALUE + "]", true);
                                } catch (Exception ex) {
                                }

                                if (dbm >= -113 && dbm <= -51)
                                    signalLevel = levelFromSignal(gsmTechnology, dbm);
                                else {
                                    signalLevel = 0;
                                    dbm = Integer.MAX_VALUE;
                                    try {
                                        int reflectedDbm = (int) Class.forName(SignalStrength.class.getName()).getDeclaredMethod("getDbm").invoke(signalStrength);
                                        if (reflectedDbm >= -113 && reflectedDbm <= -51) {
                                            signalLevel = levelFromSignal(gsmTechnology, reflectedDbm);
                                            dbm = reflectedDbm;
                                        }

                                        if (errorCount < 10)
                                            appendLog(errorCount, "Cell (wa3gsm2b): " + "GSM " + reflectedDbm + " [" + Integer.MAX_VALUE + ":" + Integer.MAX_VALUE + "]", true);
                                    } catch (Exception ex) {
                                    }
                                }
                            }

                            // Only a usable dBm gets a level colour; an unknown one is shown grey.
                            if (dbm >= -113 && dbm <= -51) {
                                signalColor = colorForLevel(gsmTechnology, dbm, signalLevel);
                                if (cycles == 0)
                                    levelAdjusted = true;
                            } else
                                signalColor = Color.LTGRAY;

                            signalMax = -51;
                            signalMin = -113;
                        }
                    } else {
                        dbm = Integer.MAX_VALUE;
                        signalLevel = 0;
                        signalColor = Color.LTGRAY;
                        signalMin = Integer.MAX_VALUE;
                        signalMax = Integer.MAX_VALUE;
                    }

                    // Only a usable dBm produces a stored cell; the many Integer.MAX_VALUE fields
                    // mark values this path cannot know.
                    if (dbm != Integer.MAX_VALUE) {
                        StringPair key = CellKeyFactory.create(Integer.MAX_VALUE, Integer.MAX_VALUE, true, "");
                        String operatorKey = key.join(key);
                        if (operatorKey.length() > 0)
                            cell.operatorKey = operatorKey;
                        cell.networkType = networkType;
                        cell.level = signalLevel;
                        cell.signalDbm = dbm;
                        cell.dbmValid = true;
                        // The percentage places dBm within the range: LTE -100 dBm gives (-100 +
                        // 140) / 96 * 100, truncated to 41.
                        cell.percent = (int)(((float)(dbm - signalMin) / (float)(Math.abs(signalMin - signalMax))) * 100);
                        cell.colour = signalColor;
                        cell.minSignal = signalMin;
                        cell.maxSignal = signalMax;
                        cell.type = technology;
                        cell.cellId = cid;
                        cell.extendedCellId = Long.MAX_VALUE;
                        cell.lac = lac;
                        cell.tac = Integer.MAX_VALUE;
                        cell.mcc = Integer.MAX_VALUE;
                        cell.mnc = Integer.MAX_VALUE;
                        cell.arfcn = Integer.MAX_VALUE;

                        cell.registered = true;
                        cell.description = SignalReport.getSignalDescription(true, dbm, signalLevel);
                        cell.valid = true;
                        history.addCell(cell);
                        // cellIndex becomes 1, so the entry reports one cell.
                        cellIndex = 1;
                    }

                    try {
                        if (dbm != Integer.MAX_VALUE) {
                            registeredCount = 1;
                            primaryCell = new CellInfo2(cell);
                        }

                        // fallbackEnabled is cleared only on a pass that had a SignalStrength but
                        // no usable dBm, before any registered cell was recorded, and outside
                        // airplane mode; it is set again on any pass once one has been recorded.
                        if (signalStrength != null && dbm == Integer.MAX_VALUE && cellCycles == 0) {
                            if (!SignalReport.isAirplaneModeOn(MainActivity.appContext))
                                fallbackEnabled = false;
                        } else if (cellCycles > 0)
                            fallbackEnabled = true;
                    } catch (Exception ex) {
                    }
                }
            } else {
                // For the manufacturer tested here, the leading GSM and 3G cells are counted while
                // each reports exactly -51 dBm; any other cell type or value stops the count.
                boolean hasSamsungBug = false;
                try {
                    if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                        // Some Samsung devices report -51 dBm for every GSM/3G cell
                        int samsungCount = 0;
                        for (CellInfo info : cellInfo) {
                            int signalStrengthDbm;
                            if (info instanceof CellInfoGsm)
                                signalStrengthDbm = ((CellInfoGsm) info).getCellSignalStrength().getDbm();
                            else if (info instanceof CellInfoWcdma)
                                signalStrengthDbm = ((CellInfoWcdma) info).getCellSignalStrength().getDbm();
                            else
                                break;

                            if (signalStrengthDbm != -51)
                                break;

                            samsungCount++;
                        }

                        // If every cell matched, the list is taken as carrying no real readings:
                        // without a SignalStrength the pass ends and noDataReported is set, and
                        // with one the flag below is raised so unregistered cells at -51 dBm are
                        // later skipped or cleared.
                        if (cellInfo.size() == samsungCount) {
                            if (signalStrength == null) {
                                noDataReported = true;
                                if (errorCount < 10)
                                    appendLog(errorCount, "Cell list data not available: 1", true);
                                updating--;
                                return;
                            }
                            hasSamsungBug = true;
                        }
                    }
                } catch (Exception ex) {
                    hasSamsungBug = false;
                }

                Iterator<CellInfo> iterator = cellInfo.iterator();
                // registeredHandled limits the comparison with the SignalStrength to one
                // registered cell per pass, whichever reaches it first.
                boolean registeredHandled = false;
                try {
                    while (iterator.hasNext()) {
                        CellInfo info = iterator.next();
                        String operatorName = "";
                        // cellIndex moves before the cell is examined, so log lines print
                        // cellIndex - 1 as a zero-based position, and skipped cells undo the
                        // increment.
                        cellIndex++;

                        CellSignalStrength cellSignalStrength;
                        String cellType = "";
                        boolean registered = false;
                        // Every value starts as Integer.MAX_VALUE, meaning unknown, so an
                        // unrecognised CellInfo type leaves technology 0 and is not stored.
                        int signalStrengthDbm = Integer.MAX_VALUE;
                        int signalLevel = 0;
                        int signalColor = Integer.MAX_VALUE;
                        int signalMin = Integer.MAX_VALUE;
                        int signalMax = Integer.MAX_VALUE;
                        int technology = 0;
                        int cid = Integer.MAX_VALUE;
                        int lac = Integer.MAX_VALUE;
                        int tac = Integer.MAX_VALUE;
                        int mcc = Integer.MAX_VALUE;
                        int mnc = Integer.MAX_VALUE;
                        int arfcn = Integer.MAX_VALUE;
                        long nci = Long.MAX_VALUE;

                        if (info instanceof CellInfoLte) {
                            cellSignalStrength = ((CellInfoLte) info).getCellSignalStrength();
                            registered = info.isRegistered();
                            signalStrengthDbm = cellSignalStrength.getDbm();
                            int rawSignalLevel = cellSignalStrength.getLevel();

                            // On Android 10+ the higher of the platform level and the table level
                            // is kept, and a registered cell logs the pair when the table raised
                            // it.
                            if (Build.VERSION.SDK_INT >= 29) {
                                signalLevel = levelFromSignal(1, signalStrengthDbm);
                                if (signalLevel <= rawSignalLevel)
                                    signalLevel = rawSignalLevel;
                                else if (errorCount < 10 && registered)
                                    appendLog(errorCount, "[" + rawSignalLevel + " - " + signalLevel + "]", true);
                            } else
                                signalLevel = rawSignalLevel;

                            // LAC stays unknown for LTE, which reports TAC instead; the operator
                            // name needs SDK 28 and the EARFCN SDK 24.
                            cid = ((CellInfoLte) info).getCellIdentity().getCi();
                            mcc = ((CellInfoLte) info).getCellIdentity().getMcc();
                            mnc = ((CellInfoLte) info).getCellIdentity().getMnc();
                            if (Build.VERSION.SDK_INT >= 28)
                                operatorName = ((CellInfoLte) info).getCellIdentity().getOperatorAlphaShort().toString();

                            tac = ((CellInfoLte) info).getCellIdentity().getTac();
                            if (Build.VERSION.SDK_INT >= 24)
                                arfcn = ((CellInfoLte) info).getCellIdentity().getEarfcn();
                            else
                                arfcn = Integer.MAX_VALUE;

                            signalColor = colorForLevel(1, signalStrengthDbm, signalLevel);
                            signalMin = -140;
                            technology = 1;
                            lac = Integer.MAX_VALUE;
                            nci = Long.MAX_VALUE;
                            cellType = "LTE (4G)";
                            signalMax = -44;
                        } else if (info instanceof CellInfoWcdma) {
                            cellSignalStrength = ((CellInfoWcdma) info).getCellSignalStrength();
                            signalStrengthDbm = cellSignalStrength.getDbm();
                            int asuLevel = cellSignalStrength.getAsuLevel();
                            signalLevel = cellSignalStrength.getLevel();
                            cid = ((CellInfoWcdma) info).getCellIdentity().getCid();
                            mcc = ((CellInfoWcdma) info).getCellIdentity().getMcc();
                            mnc = ((CellInfoWcdma) info).getCellIdentity().getMnc();
                            registered = info.isRegistered();
                            lac = ((CellInfoWcdma) info).getCellIdentity().getLac();
                            if (Build.VERSION.SDK_INT >= 24)
                                arfcn = ((CellInfoWcdma) info).getCellIdentity().getUarfcn();
                            else
                                arfcn = Integer.MAX_VALUE;
                            cellType = "3G";
                            signalColor = colorForLevel(4, signalStrengthDbm, signalLevel);

                            // If resolveGsmDbm returns a value for the first registered 3G cell,
                            // that dBm and the SignalStrength level replace the cell's own,
                            // provided the level is in 0..4.
                            if (registered && ! registeredHandled) {
                                int gsmDbm = resolveGsmDbm(signalStrength, signalStrengthDbm);
                                if (gsmDbm != Integer.MAX_VALUE) {
                                    int correctedSignalLevel;
                                    if (Build.VERSION.SDK_INT >= 23)
                                        correctedSignalLevel = signalStrength.getLevel();
                                    else
                                        correctedSignalLevel = levelFromSignal(4, gsmDbm);
                                    if (correctedSignalLevel >= 0 && correctedSignalLevel <= 4) {
                                        // levelAdjusted is raised only when the cell's own dBm was
                                        // below -114 or above -51.
                                        if (signalStrengthDbm < -113 || signalStrengthDbm > -51 || signalLevel < 0 || signalLevel > 4)
                                            if (signalStrengthDbm < -114 || signalStrengthDbm > -51)
                                                levelAdjusted = true;
                                        signalColor = colorForLevel(4, gsmDbm, correctedSignalLevel);
                                        if (errorCount < 10)
                                            appendLog(errorCount, "Cell " + (cellIndex - 1) + " (wa1): " + "3G " + gsmDbm + " [" + mcc + ":" + mnc + "]", true);
                                        signalLevel = correctedSignalLevel;
                                        signalStrengthDbm = gsmDbm;
                                    }
                                } else if (registered && signalStrength == null && signalStrengthDbm == -113) {
                                    // Reached only without a SignalStrength: a registered 3G cell
                                    // at -113 dBm, or at -120 dBm with ASU 0 below, marks the list
                                    // as lacking real data and ends the pass.
                                    noDataReported = true;
                                    if (errorCount < 10)
                                        appendLog(errorCount, "Cell list data not available: 2", true);
                                    updating--;
                                    return;
                                } else if (registered && signalStrength == null && signalStrengthDbm == -120 && asuLevel == 0) {
                                    noDataReported = true;
                                    if (errorCount < 10)
                                        appendLog(errorCount, "Cell list data not available: 3", true);
                                    updating--;
                                    return;
                                }
                                registeredHandled = true;
                            }

                            // For the tested manufacturer, an unregistered cell at -51 dBm with a
                            // CID below 9999, a CID of 65535 or the all -51 flag is dropped and
                            // cellIndex is stepped back; otherwise, under that flag, its dBm is
                            // only marked unknown.
                            if (! registered && signalStrengthDbm == -51 && (cid < 9999 || cid == 65535 || hasSamsungBug) && Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                                cellIndex--;
                                continue;
                            } else if (! registered && hasSamsungBug && signalStrengthDbm == -51)
                                signalStrengthDbm = Integer.MAX_VALUE;

                            signalMin = -113;
                            technology = 4;
                            nci = Long.MAX_VALUE;
                            tac = Integer.MAX_VALUE;
                            signalMax = -51;
                            operatorName = "";
                        } else if (info instanceof CellInfoGsm) {
                            cellSignalStrength = ((CellInfoGsm) info).getCellSignalStrength();
                            int cellDbm = cellSignalStrength.getDbm();
                            signalLevel = cellSignalStrength.getLevel();
                            cid = ((CellInfoGsm) info).getCellIdentity().getCid();
                            mcc = ((CellInfoGsm) info).getCellIdentity().getMcc();
                            mnc = ((CellInfoGsm) info).getCellIdentity().getMnc();
                            if (Build.VERSION.SDK_INT >= 28)
                                operatorName = ((CellInfoGsm) info).getCellIdentity().getOperatorAlphaShort().toString();
                            lac = ((CellInfoGsm) info).getCellIdentity().getLac();
                            if (Build.VERSION.SDK_INT >= 24)
                                arfcn = ((CellInfoGsm) info).getCellIdentity().getArfcn();
                            else
                                arfcn = Integer.MAX_VALUE;
                            registered = info.isRegistered();
                            cellType = "GSM";
                            signalColor = colorForLevel(2, cellDbm, signalLevel);
                            signalStrengthDbm = cellDbm;

                            // GSM gets the same SignalStrength comparison as 3G, with its own
                            // table, but without the no-data exits.
                            if (registered && ! registeredHandled) {
                                int gsmDbm = resolveGsmDbm(signalStrength, cellDbm);
                                if (gsmDbm != Integer.MAX_VALUE) {
                                    int gsmSignalLevel;
                                    if (Build.VERSION.SDK_INT >= 23)
                                        gsmSignalLevel = signalStrength.getLevel();
                                    else
                                        gsmSignalLevel = levelFromSignal(2, gsmDbm);
                                    if (gsmSignalLevel >= 0 && gsmSignalLevel <= 4) {
                                        if (cellDbm < -113 || cellDbm > -51 || signalLevel < 0 || signalLevel > 4)
                                            if (cellDbm < -114 || cellDbm > -51)
                                                levelAdjusted = true;
                                        signalColor = colorForLevel(2, gsmDbm, gsmSignalLevel);
                                        if (errorCount < 10)
                                            appendLog(errorCount, "Cell " + (cellIndex - 1) + " (wa1): " + "GSM " + gsmDbm + " [" + mcc + ":" + mnc + "]", true);
                                        signalLevel = gsmSignalLevel;
                                        signalStrengthDbm = gsmDbm;
                                    }
                                }
                                registeredHandled = true;
                            }

                            if (! registered && signalStrengthDbm == -51 && (cid < 9999 || cid == 65535 || hasSamsungBug) && Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                                cellIndex--;
                                continue;
                            } else if (! registered && hasSamsungBug && signalStrengthDbm == -51)
                                signalStrengthDbm = Integer.MAX_VALUE;

                            signalMin = -113;
                            technology = 2;
                            nci = Long.MAX_VALUE;
                            tac = Integer.MAX_VALUE;
                            signalMax = -51;
                        } else if (info instanceof CellInfoCdma) {
                            cellSignalStrength = ((CellInfoCdma) info).getCellSignalStrength();
                            signalStrengthDbm = cellSignalStrength.getDbm();
                            signalLevel = cellSignalStrength.getLevel();
                            // For CDMA the system ID stands in as CID, and MCC, MNC, LAC and TAC
                            // stay unknown.
                            cid = ((CellInfoCdma) info).getCellIdentity().getSystemId();
                            registered = info.isRegistered();
                            signalColor = colorForLevel(3, signalStrengthDbm, signalLevel);
                            cellType = "CDMA";
                            operatorName = "";
                            mnc = Integer.MAX_VALUE;
                            signalMin = -120;
                            technology = 3;
                            lac = Integer.MAX_VALUE;
                            nci = Long.MAX_VALUE;
                            tac = Integer.MAX_VALUE;
                            arfcn = Integer.MAX_VALUE;
                            signalMax = -40;
                            mcc = Integer.MAX_VALUE;
                        } else if (Build.VERSION.SDK_INT >= 29 && info instanceof CellInfoNr) {
                            cellSignalStrength = ((CellInfoNr) info).getCellSignalStrength();
                            signalStrengthDbm = cellSignalStrength.getDbm();
                            signalLevel = cellSignalStrength.getLevel();
                            registered = info.isRegistered();
                            nci = Long.MAX_VALUE;
                            cid = Integer.MAX_VALUE;
                            tac = Integer.MAX_VALUE;
                            arfcn = Integer.MAX_VALUE;
                            mcc = Integer.MAX_VALUE;
                            mnc = Integer.MAX_VALUE;

                            // The NR identity fields are read in sequence inside one try, so a
                            // failure keeps the values read before it and leaves the rest unknown.
                            try {
                                operatorName = ((CellInfoNr)info).getCellIdentity().getOperatorAlphaShort().toString();
                                CellIdentityNr identityNr = (CellIdentityNr)((CellInfoNr)info).getCellIdentity();
                                nci = identityNr.getNci();
                                // The CID is the low 31 bits of the NCI, so 0x100000005 becomes 5;
                                // an NCI equal to Long or Integer MAX_VALUE is treated as unknown.
                                if (nci != Long.MAX_VALUE && nci != Integer.MAX_VALUE)
                                    cid = (int)(nci & 0x7fffffffL);
                                else {
                                    nci = Long.MAX_VALUE;
                                    cid = Integer.MAX_VALUE;
                                }
                                tac = identityNr.getTac();
                                arfcn = identityNr.getNrarfcn();
                                mcc = Integer.parseInt(identityNr.getMccString());
                                mnc = Integer.parseInt(identityNr.getMncString());
                            } catch(Exception ex) {
                            }

                            signalColor = colorForLevel(6, signalStrengthDbm, signalLevel);
                            cellType = "NR (5G)";
                            signalMin = -140;
                            technology = 6;
                            signalMax = -44;
                            lac = Integer.MAX_VALUE;
                        } else if (Build.VERSION.SDK_INT >= 29 && info instanceof CellInfoTdscdma) {
                            cellSignalStrength = ((CellInfoTdscdma) info).getCellSignalStrength();
                            signalStrengthDbm = cellSignalStrength.getDbm();
                            signalLevel = cellSignalStrength.getLevel();
                            registered = info.isRegistered();
                            cid = Integer.MAX_VALUE;
                            lac = Integer.MAX_VALUE;
                            arfcn = Integer.MAX_VALUE;
                            mcc = Integer.MAX_VALUE;
                            mnc = Integer.MAX_VALUE;
                            // As for NR, a failure part way leaves the later TDSCDMA identity
                            // fields unknown.
                            try {
                                operatorName = ((CellInfoTdscdma)info).getCellIdentity().getOperatorAlphaShort().toString();
                                cid = ((CellInfoTdscdma)info).getCellIdentity().getCid();
                                lac = ((CellInfoTdscdma)info).getCellIdentity().getLac();
                                arfcn = ((CellInfoTdscdma)info).getCellIdentity().getUarfcn();
                                mcc = Integer.parseInt(((CellInfoTdscdma)info).getCellIdentity().getMccString());
                                mnc = Integer.parseInt(((CellInfoTdscdma)info).getCellIdentity().getMncString());
                            } catch(Exception ex) {
                            }

                            technology = 5;
                            signalColor = colorForLevel(5, signalStrengthDbm, signalLevel);
                            cellType = "TDSCDMA";
                            signalMin = -120;
                            nci = Long.MAX_VALUE;
                            tac = Integer.MAX_VALUE;
                            signalMax = -24;
                        }

                        // The log line shows the level only for registered cells and MCC and MNC
                        // only when the MCC is known.
                        if (errorCount < 10) {
                            if (registered)
                                appendLog(errorCount, "Cell " + (cellIndex - 1) + ": " + cellType + " " + signalStrengthDbm + " (reg) [" + mcc + ":" + mnc + "," + signalLevel + "]", true);
                            else if (mcc != Integer.MAX_VALUE)
                                appendLog(errorCount, "Cell " + (cellIndex - 1) + ": " + cellType + " " + signalStrengthDbm + " [" + mcc + ":" + mnc + "]", true);
                            else
                                appendLog(errorCount, "Cell " + (cellIndex - 1) + ": " + cellType + " " + signalStrengthDbm, true);
                        }

                        // Fill in a missing CID of the registered cell from the legacy cell location
                        if (registered && (cid == 0 || cid == Integer.MAX_VALUE || cid == -1) && technology != 6) {
                            try {
                                // NR is excluded above; a CDMA location gives its base station ID
                                // as CID and its system ID in the LAC field.
                                CellLocation fallbackCellIdentity = telephonyManager.getCellLocation();
                                if (fallbackCellIdentity != null) {
                                    if (fallbackCellIdentity instanceof GsmCellLocation) {
                                        cid = ((GsmCellLocation) fallbackCellIdentity).getCid();
                                        lac = ((GsmCellLocation) fallbackCellIdentity).getLac();
                                    } else if (fallbackCellIdentity instanceof CdmaCellLocation) {
                                        cid = ((CdmaCellLocation) fallbackCellIdentity).getBaseStationId();
                                        lac =  ((CdmaCellLocation) fallbackCellIdentity).getSystemId();
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }

                        // Last fallback
                        if (cid == -1 || cid == 0) {
                            // 0 and -1 become Integer.MAX_VALUE, so every unknown CID shares one
                            // value.
                            cid = Integer.MAX_VALUE;
                            nci = Long.MAX_VALUE;
                        }

                        boolean dbmValid = false;
                        // A cell of unknown type keeps signalMin at Integer.MAX_VALUE and so is
                        // never valid.
                        if (signalStrengthDbm >= signalMin && signalStrengthDbm <= signalMax && signalMin != Integer.MAX_VALUE) {
                            dbmValid = true;
                        } else if (registered && signalStrength != null && ! registeredHandled) {
                            // Otherwise the first registered cell not yet compared gets one try
                            // with the reflective getDbm, its level from getSignalLevel; the try
                            // is logged and counts as the comparison whether or not it succeeds.
                            int reflectedDbm;
                            try {
                                reflectedDbm = (int) Class.forName(SignalStrength.class.getName()).getDeclaredMethod("getDbm").invoke(signalStrength);
                            } catch(Exception ex) {
                                reflectedDbm = Integer.MAX_VALUE;
                            }

                            if (reflectedDbm >= signalMin && reflectedDbm <= signalMax) {
                                if (signalStrengthDbm < signalMin || signalStrengthDbm > signalMax || signalLevel < 0 || signalLevel > 4)
                                    if (signalStrengthDbm < signalMin - 1 || signalStrengthDbm > signalMax)
                                        levelAdjusted = true;

                                signalLevel = getSignalLevel(telephonyManager, signalStrength);
                                signalColor = colorForLevel(technology, reflectedDbm, signalLevel);
                                signalStrengthDbm = reflectedDbm;
                                dbmValid = true;
                            }

                            if (errorCount < 10)
                                appendLog(errorCount, "Cell " + (cellIndex - 1) + " (wa2): " + cellType + " " + reflectedDbm + " [" + mcc + ":" + mnc + "]", true);
                            registeredHandled = true;
                        }

                        // Anything still outside the range is cleared to unknown, together with
                        // its level and colour.
                        if (signalStrengthDbm < signalMin || signalStrengthDbm > signalMax) {
                            signalStrengthDbm = Integer.MAX_VALUE;
                            signalLevel = Integer.MAX_VALUE;
                            dbmValid = false;
                            signalColor = Integer.MAX_VALUE;
                        }

                        if (technology != 0) {
                            // Treat a zero MCC and MNC as unknown
                            if (mcc == 0 && mnc == 0) {
                                mcc = Integer.MAX_VALUE;
                                mnc = Integer.MAX_VALUE;
                            }

                            // An empty key leaves operatorKey as set for an earlier cell, because
                            // the same object is reused.
                            StringPair key = CellKeyFactory.create(mcc, mnc, registered, operatorName);
                            String operatorKey = key.join(key);
                            if (operatorKey.length() > 0)
                                cell.operatorKey = operatorKey;

                            cell.networkType = cellType;
                            cell.level = signalLevel;
                            cell.signalDbm = signalStrengthDbm;
                            cell.dbmValid = dbmValid;
                            // Without a valid dBm the percentage comes from the level, 25 per
                            // step; with one it is the position in the range, so GSM -83 dBm gives
                            // (-83 + 113) / 62 * 100, truncated to 48.
                            if (!dbmValid)
                                cell.percent = (int)((signalLevel * 100f) / 4f);
                            else
                                cell.percent = (int)(((float)(signalStrengthDbm - signalMin) / (float)(Math.abs(signalMin - signalMax))) * 100);
                            cell.colour = signalColor;
                            cell.minSignal = signalMin;
                            cell.maxSignal = signalMax;
                            cell.type = technology;
                            cell.cellId = cid;
                            cell.extendedCellId = nci;
                            cell.lac = lac;
                            cell.tac = tac;
                            cell.mcc = mcc;
                            cell.mnc = mnc;
                            cell.arfcn = arfcn;

                            cell.registered = registered;
                            cell.description = SignalReport.getSignalDescription(dbmValid, signalStrengthDbm, signalLevel);
                            cell.valid = true;

                            // A later cell sharing the primary registered cell's CID has its IDs
                            // cleared so the same cell is not identified twice.
                            if (primaryCell != null && primaryCell.registered) {
                                if (cell.cellId == primaryCell.cellId) {
                                    cell.cellId = Integer.MAX_VALUE;
                                    cell.extendedCellId = Long.MAX_VALUE;
                                }
                            }

                            // Unregistered 3G cells at -113 dBm without an MNC are not stored
                            if (registered || cell.type != 4 || cell.signalDbm != -113 || cell.mnc != Integer.MAX_VALUE)
                                history.addCell(cell);

                            // The first two registered cells are passed to the CellInfo2
                            // constructor to build primaryCell and secondaryCell; further
                            // registered cells only raise the count.
                            if (registered) {
                                registeredCount++;
                                if (registeredCount == 1)
                                    primaryCell = new CellInfo2(cell);
                                else if (registeredCount == 2)
                                    secondaryCell = new CellInfo2(cell);
                            }
                        }
                    }

                    // cycles rises only when the whole list was walked without an exception.
                    cycles++;
                } catch (Exception ex) {
                }
            }
        } catch(Exception ex) {
            // A failure while reading or walking drops this pass's cell results, but the snapshot
            // and entry below are still written.
            primaryCell = null;
            secondaryCell = null;
            cellIndex = 0;
            registeredCount = 0;
        }

        // takeSnapshot runs on every pass that got past the guard, whether or not any cell was
        // stored.
        history.takeSnapshot();

        try {
            // A found primary cell is stamped with the capture time and counts and advances
            // cellCycles; otherwise an invalid placeholder with unknown dBm, CID and type is built
            // so the entry still has a primary cell.
            if (primaryCell != null) {
                primaryCell.timestamp = captureTime;
                primaryCell.cellCount = cellIndex;
                primaryCell.registeredCount = registeredCount;
                cellCycles++;
            } else {
                primaryCell = new CellInfo2();
                primaryCell.valid = false;
                primaryCell.timestamp = captureTime;
                primaryCell.cellCount = cellIndex;
                primaryCell.signalDbm = Integer.MAX_VALUE;
                primaryCell.cellId = Integer.MAX_VALUE;
                primaryCell.extendedCellId = Long.MAX_VALUE;
                primaryCell.type = Integer.MAX_VALUE;
                primaryCell.registeredCount = registeredCount;
            }
        } catch(Exception ex) {
            updating--;
            return;
        }

        try {
            // The secondary cell is treated the same way and loses its IDs if they repeat the
            // primary's.
            if (secondaryCell != null) {
                secondaryCell.timestamp = captureTime;
                secondaryCell.cellCount = cellIndex;
                secondaryCell.registeredCount = registeredCount;
                if (secondaryCell.cellId == primaryCell.cellId) {
                    secondaryCell.cellId = Integer.MAX_VALUE;
                    secondaryCell.extendedCellId = Long.MAX_VALUE;
                }
            } else {
                secondaryCell = new CellInfo2();
                secondaryCell.valid = false;
                secondaryCell.timestamp = captureTime;
                secondaryCell.cellCount = cellIndex;
                secondaryCell.signalDbm = Integer.MAX_VALUE;
                secondaryCell.cellId = Integer.MAX_VALUE;
                secondaryCell.extendedCellId = Long.MAX_VALUE;
                secondaryCell.type = Integer.MAX_VALUE;
                secondaryCell.registeredCount = registeredCount;
            }

            // Both cells are recorded under this capture time; an exception here is ignored and
            // the pass still ends normally.
            history.addEntry(captureTime, primaryCell, secondaryCell);
        } catch(Exception ex) {
        }

        // Releases the reentrancy guard taken near the start of the pass.
        updating--;
    }

    private int resolveGsmDbm(SignalStrength signalStrength, int cellDbm) {
        // Returns the dBm implied by the SignalStrength when it should replace the cell's own
        // value, and Integer.MAX_VALUE when there is no SignalStrength, it is not GSM, its reading
        // is unusable, or it agrees with a usable cell reading within 10 dB.
        int result = Integer.MAX_VALUE;
        if (signalStrength != null) {
            try {
                if (signalStrength.isGsm()) {
                    int rawSignal = signalStrength.getGsmSignalStrength();
                    int gsmDbm;
                    if (rawSignal == 0) {
                        // No ASU value reported, so read the dBm from the text form
                        String[] ssParts = signalStrength.toString().split(" ");
                        gsmDbm = Integer.MAX_VALUE;

                        try {
                            // On Android 10+ the first token containing rsrp=- is parsed after its
                            // "="; earlier SDKs take the tenth token.
                            if (Build.VERSION.SDK_INT >= 29) {
                                for (int i = 0; i < ssParts.length; i++) {
                                    if (ssParts[i].toLowerCase().contains("rsrp=-")) {
                                        String[] rsrp = ssParts[i].split("=");
                                        gsmDbm = Integer.parseInt(rsrp[1]);
                                        break;
                                    }
                                }
                            } else
                                gsmDbm = Integer.parseInt(ssParts[9]);
                        } catch(Exception ex2) {
                            gsmDbm = Integer.MAX_VALUE;
                        }

                        // With an unusable parsed value, the ASU-based -113 is returned unless the
                        // cell's own dBm lies above -113 and no higher than -51, in which case the
                        // cell's value is kept.
                        if (gsmDbm <= -113 || gsmDbm > -51) {
                            int rawDbm = ((rawSignal * 2) - 113);
                            if (Math.abs(rawDbm - cellDbm) <= 10 && Math.abs(cellDbm - rawDbm) <= 10 && cellDbm > -113
                                    || rawDbm == -113 && cellDbm > -113 && cellDbm <= -51)
                                return Integer.MAX_VALUE;
                            return rawDbm;
                        }

                        if (Math.abs(gsmDbm - cellDbm) <= 10 && Math.abs(cellDbm - gsmDbm) <= 10 && cellDbm > -113)
                            return Integer.MAX_VALUE;
                    } else {
                        // ASU 99 or outside 0..31 is unusable; otherwise ASU 20 gives -73 dBm, so
                        // a cell at -80 is within 10 dB and kept, while a cell at -120 is replaced
                        // by -73.
                        if (rawSignal == 99 || rawSignal < 0 || rawSignal > 31)
                            return Integer.MAX_VALUE;

                        gsmDbm = ((rawSignal * 2) - 113);
                        if (Math.abs(gsmDbm - cellDbm) <= 10 && Math.abs(cellDbm - gsmDbm) <= 10 && cellDbm > -113)
                            return Integer.MAX_VALUE;
                    }

                    result = gsmDbm;
                }
            } catch (Exception ex2) {
            }
        }

        return result;
    }

    /**
     * Runs each task at once on the thread that calls execute, so the cell info callback needs no
     * thread of its own.
     */
    class DirectExecutor implements Executor {
        @Override
        public void execute(Runnable r) {
            r.run();
        }
    }

    /**
     * Each callback catches its own exceptions, so a failing update does not propagate into the
     * telephony callback.
     */
    public class CellStateListener extends PhoneStateListener {

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            try {
                // Cell list changes skip onSignalUpdate and carry no SignalStrength, so before
                // Android 10 collectCells drops them until recording has started.
                collectCells(telephonyManager, null, cellInfo, false);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            try {
                // Only the first location change is logged, and only on Android 10+; every change
                // triggers an update without signal data.
                locationChanges++;
                if (locationChanges == 1 && errorCount < 10)
                    if (Build.VERSION.SDK_INT >= 29) {
                        errorCount++;
                        appendLog(errorCount, "Cell location changed", true);
                    }

                onSignalUpdate(telephonyManager, null, null, false);
            } catch (Exception e) {
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            try {
                // The first signal change fills up to three log slots: the event itself, the
                // SignalStrength text on SDK 28 or lower, and a threshold note for SDK 22–25 or a
                // boost note for SDK 26–28.
                signalChanges++;
                if (signalChanges == 1 && errorCount < 10) {
                    errorCount++;
                    appendLog(errorCount, "Signal strength changed", true);

                    if (errorCount < 10 && Build.VERSION.SDK_INT <= 28) {
                        errorCount++;
                        appendLog(errorCount, signalStrength.toString(), true);

                        if (errorCount < 10) {
                            if (Build.VERSION.SDK_INT >= 22 && Build.VERSION.SDK_INT <= 25) {
                                if (MainActivity.lteRsrpThreshold == 1) {
                                    errorCount++;
                                    appendLog(errorCount, "LTE signal threshold configuration: Lenient", true);
                                }
                            } else if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 28) {
                                String lteBoost = getLteBoost(signalStrength.toString());
                                if (lteBoost.length() > 0) {
                                    errorCount++;
                                    appendLog(errorCount, lteBoost, true);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            try {
                // Every signal change is passed on, whether or not it was logged.
                onSignalUpdate(telephonyManager, signalStrength, null, false);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Wakes about once a second and forces an update when the newest primary cell in the history
     * has grown stale or nothing has been recorded.
     */
    public class CellPollTask implements Runnable {
        /**
         * Cleared after an update that already slept, so that round skips the one-second idle
         * sleep.
         */
        boolean pollAgain = true;
        long currentTime;
        long diff;

        @Override
        public void run() {
            // Lowers this thread's scheduling priority below the default.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            int index = 0;

            while (listening) {
                pollAgain = true;

                // The slot at previousIndex supplies the timestamp checked below.
                int lastIndex = history.previousIndex;

                try {
                    // On SDK 22 or lower and on Android 10+, if nothing has been recorded after
                    // seven rounds, an update with allowNulls set is forced every ten seconds.
                    if (Build.VERSION.SDK_INT <= 22 && history.count == 0 && index > 6) {
                        if (errorCount < 10) {
                            errorCount++;
                            appendLog(errorCount, "Timer update requested", true);
                        }
                        onSignalUpdate(telephonyManager, null, null, true);
                        SystemClock.sleep(10000);
                        pollAgain = false;
                    } else if (Build.VERSION.SDK_INT >= 29 && history.count == 0 && index > 6) {
                        if (errorCount < 10) {
                            errorCount++;
                            appendLog(errorCount, "Timer update requested", true);
                        }
                        onSignalUpdate(telephonyManager, null, null, true);
                        SystemClock.sleep(10000);
                        pollAgain = false;
                    } else if (history.count > 0 && history.slots[lastIndex].primaryCell != null) {
                        // Once the latest entry is over 5 s old, an update is forced and the loop
                        // sleeps 5 s; after 30 minutes of recording both limits become 10 s, so a
                        // 7 s old entry triggers an update early on but not later.
                        currentTime = System.currentTimeMillis();
                        diff = (currentTime - history.slots[lastIndex].primaryCell.timestamp);
                        if (diff > 5000) {
                            long recordingTime = currentTime - CellHistory.startTime;
                            // After 30 minutes of recording, poll less often
                            if (CellHistory.startTime > 0 && recordingTime > 30 * 60 * 1000) {
                                if (diff > 10000) {
                                    onSignalUpdate(telephonyManager, null, null, true);
                                    SystemClock.sleep(10000);
                                    pollAgain = false;
                                }
                            } else {
                                onSignalUpdate(telephonyManager, null, null, true);
                                SystemClock.sleep(5000);
                                pollAgain = false;
                            }
                        }
                    }
                } catch (Exception ignore) {
                }

                // index matters only for the seven-round wait above and keeps growing while
                // listening.
                index++;

                if (pollAgain)
                    SystemClock.sleep(1000);
            }
        }
    }
}
