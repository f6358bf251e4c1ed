/*
 * Shows the phone's SIM, network, cell and signal-strength text above a scrolling graph of signal
 * dBm against time, refreshed about once a second while the fragment is resumed. Two loops share
 * the work. PollTask runs on its own thread: it refreshes DeviceInfo and TelephonyInfo, rebuilds
 * each display string and notes which ones changed. The Handler runnable runs on the main thread:
 * it copies the changed strings into the TextViews and appends one graph point per series. They
 * hand off through the volatile updatePending and updating flags, so the poller rebuilds only
 * after the main thread has applied the last pass. onResume resets all state, back-fills five
 * minutes of history into the graph and starts both loops. onPause clears running, which stops
 * both.
 */
package com.velrilia.andsignal;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.graphview.GraphView;
import com.velrilia.graphview.series.DataPoint;
import com.velrilia.graphview.series.DataPointInterface;
import com.velrilia.graphview.series.LineGraphSeries;
import com.velrilia.graphview.series.OnDataPointTapListener;
import com.velrilia.graphview.series.Series;

import java.util.Random;

public class SignalMonitorFragment extends androidx.fragment.app.Fragment {
    View rootView;
    TextView simsText;
    TextView networkText;
    TextView cellsDetectedText;
    TextView signal1CellText;
    TextView signal1StrengthText;
    TextView signal2CellText;
    TextView signal2StrengthText;
    TextView lastEventText;
    GraphView graph;

    Handler handler;
    Runnable updateTask;
    /**
     * Set true in onResume just before both loops start and cleared in onPause; the poller thread
     * and the main-thread runnable both stop when they see it false.
     */
    volatile boolean running = false;
    /** The poller of the latest resume; an older one ends when it sees another here. */
    volatile PollTask poller;
    int tickCount = 0;
    /**
     * Set by the poller after a full pass of collection and cleared by the UI runnable once it has
     * applied that pass. While it is set the poller waits, so the strings are not rewritten while
     * they are being shown. Because it is volatile, the poller's earlier writes to the plain
     * string fields are visible to the main thread once it reads this flag as true.
     */
    private volatile boolean updatePending = false;
    /**
     * Set by the UI runnable while it applies an update; the poller also waits while this is set.
     */
    private volatile boolean updating = false;

    /**
     * Built afresh in onResume; the secondary series exists only when the device is dual SIM or
     * simState is 2.
     */
    LineGraphSeries<DataPoint> primarySeries = null;
    LineGraphSeries<DataPoint> secondarySeries = null;
    boolean legacyFlag = false;

    /**
     * Each display line keeps a current string, the string from the previous poll and a changed
     * flag. The poller copies current into previous before it rebuilds, then compares the two, so
     * the UI rewrites only the views whose text differs.
     */
    boolean simTextChanged = true;
    DeviceInfo simInfo = null;
    String simText = "";
    String prevSimText = "";
    boolean dualSim = false;
    int simSlots = 1;
    int simState = 0;

    boolean networkChanged = true;
    TelephonyInfo networkInfo = null;
    String networkSummary = "";
    String prevNetworkSummary = "";
    boolean airplaneModeShown = false;

    /**
     * Recomputed on every poll as phoneCount 1 together with an operator name of "Not connected".
     */
    boolean signalUnsupported = true;
    CellInfo2 primaryCell = null;
    CellInfo2 secondaryCell = null;

    boolean cellsChanged = true;
    String cellsDetected = "";
    String prevCellsDetected = "";

    boolean signal1CellChanged = true;
    String signal1Cell = "";
    String prevSignal1Cell = "";

    boolean signal1StrengthChanged = true;
    String signal1Strength = "";
    String prevSignal1Strength = "";

    boolean signal2CellChanged = true;
    String signal2Cell = "";
    String prevSignal2Cell = "";

    boolean signal2StrengthChanged = true;
    String signal2Strength = "";
    String prevSignal2Strength = "";

    /**
     * Last known cell id and radio type for each series, used by addPoint to mark a change of cell
     * or type on a point. MAX_VALUE means nothing is known yet, and onResume resets all four to
     * it.
     */
    int primaryLastCellId = Integer.MAX_VALUE;
    int secondaryLastCellId = Integer.MAX_VALUE;
    int primaryLastType = Integer.MAX_VALUE;
    int secondaryLastType = Integer.MAX_VALUE;

    /**
     * Static, so it is chosen once per process and kept across fragment instances; -1 means not
     * chosen yet.
     */
    static int layoutVariant = -1;
    /**
     * Y-axis bounds in dBm. addPoint widens them to fit new readings, and onResume narrows them
     * again to -120..-64.
     */
    int minSignal = -140;
    int maxSignal = -44;
    /**
     * X-axis window in seconds since CellHistory.startTime; it is kept 60 wide as it scrolls.
     */
    int viewportMinX = 0;
    int viewportMaxX = 60;

    /**
     * Counts calls to updateSignalText since the last resume; the first few calls can blank the
     * fallback text.
     */
    int updateCount = 0;

    /**
     * Appends one reading to series 0 (primary) or 1 (secondary). Any other series value only
     * updates the axis bounds. A null cell adds nothing.
     */
    private void addPoint(int series, CellInfo2 cell, long secs) {
        if (cell == null) return;
        try {
            int dataPointFlag = 0;
            if (series == 0) {
                // The point flag compares the reading against the last known id and type. It is 3
                // when both changed, 1 when only the cell id changed, 2 when only the type changed
                // and 0 otherwise. A MAX_VALUE on either side never counts as a change. Example:
                // last id 100 and type 13, then a reading with id 200 and type 13, gives flag 1.
                if (primaryLastCellId!=Integer.MAX_VALUE && cell.cellId!= Integer.MAX_VALUE && primaryLastCellId!=cell.cellId
                        && primaryLastType!= Integer.MAX_VALUE && cell.type!= Integer.MAX_VALUE && primaryLastType!=cell.type)
                    dataPointFlag = 3;
                else if (primaryLastCellId!=Integer.MAX_VALUE && cell.cellId!= Integer.MAX_VALUE && primaryLastCellId!=cell.cellId)
                    dataPointFlag = 1; // next cell
                else if (primaryLastType!=Integer.MAX_VALUE && cell.type!= Integer.MAX_VALUE && primaryLastType!=cell.type)
                    dataPointFlag = 2;
            } else if (series == 1) {
                if (secondaryLastCellId!=Integer.MAX_VALUE && cell.cellId!= Integer.MAX_VALUE && secondaryLastCellId!=cell.cellId
                        && secondaryLastType!= Integer.MAX_VALUE && cell.type!= Integer.MAX_VALUE && secondaryLastType!=cell.type)
                    dataPointFlag = 3;
                else if (secondaryLastCellId!=Integer.MAX_VALUE && cell.cellId!= Integer.MAX_VALUE && secondaryLastCellId!=cell.cellId)
                    dataPointFlag = 1; // next cell
                else if (secondaryLastType!=Integer.MAX_VALUE && cell.type!= Integer.MAX_VALUE && secondaryLastType!=cell.type)
                    dataPointFlag = 2;
            }
            // x is whole seconds since the history start, rounded. Example: a delta of 61499 ms
            // gives 61.499, which rounds to 61; a delta of 61500 ms rounds to 62.
            long delta = (secs - CellHistory.startTime);
            double x = Math.round(delta / 1000.0f);
            // The series scrolls to the new point and keeps at most 180 points.
            if (series == 0)
                primarySeries.appendData(new DataPoint(x, cell.signalDbm, cell.level, dataPointFlag), true, 180);
            else if (series == 1)
                secondarySeries.appendData(new DataPoint(x, cell.signalDbm, cell.level, dataPointFlag), true, 180);

            // Only known values overwrite the last id and type, so one reading with an unknown id
            // does not make the next known one look like a new cell.
            if (series == 0) {
                if (cell.cellId != Integer.MAX_VALUE) primaryLastCellId = cell.cellId;
                if (cell.type != Integer.MAX_VALUE) primaryLastType = cell.type;
            } else if (series == 1) {
                if (cell.cellId != Integer.MAX_VALUE) secondaryLastCellId = cell.cellId;
                if (cell.type != Integer.MAX_VALUE) secondaryLastType = cell.type;
            }

            // When a point lands past the right edge, the window moves to end one second after it
            // and stays 60 wide. Example: with maxX 60 and x 75, the window becomes 16..76.
            int vpSize = 60;
            if (x > viewportMaxX) {
                viewportMaxX = ((int) x) + 1;
                viewportMinX = viewportMaxX - vpSize;
            }
            // The Y range only widens, and only toward readings between -150 and -34 dBm. Example:
            // -50 raises the top from -64 to -50, while -30 leaves it unchanged.
            if (cell.signalDbm > maxSignal && cell.signalDbm <= -34) maxSignal = cell.signalDbm;
            if (cell.signalDbm < minSignal && cell.signalDbm >= -150) minSignal = cell.signalDbm;
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the graph from CellHistory entries recorded since startTime. The passed series is
     * emptied first, then points go through addPoint by index into the primary and, when present,
     * secondary series. Nothing happens without a cell monitor or with an empty history.
     */
    private void loadHistory(long startTime, LineGraphSeries<DataPoint> series) {
        if (MainActivity.cellMonitor == null) return;
        if (SignalState.history.count <= 0) return;
        try {
            CellHistory history = SignalState.history;
            series.resetData(new DataPoint[0]);
            graph.getGridLabelRenderer().setStartTime(CellHistory.startTime);

            // Walks channel 0 from the entry that readNextSince returns for startTime, stepping
            // with readNext until it returns null.
            CellInfo2 prev = history.readNextSince(0, startTime);
            while (prev != null) {
                CellInfo2 next = history.readNext(0);
                long nextTime = (next == null) ? System.currentTimeMillis() : next.timestamp;
                // add enough points to fill data up to start of next
                addPoint(0, prev, prev.timestamp);
                // Repeats the held reading every 1000 ms until within a second of the next entry's
                // time, so a steady signal draws as a flat run. Example: entries at t and t+4000
                // give points at t, t+1000 and t+2000. The last entry is filled up to the current
                // time.
                int timeMins = 1;
                long timeCounter = prev.timestamp + timeMins * 1000;
                while (timeCounter < (nextTime - 1000)) {
                    addPoint(0, prev, timeCounter);
                    timeCounter += timeMins * 1000;
                }
                prev = next;
            }

            // Channel 1 is replayed the same way, but only when a secondary series was created.
            if (secondarySeries != null) {
                CellInfo2 prev2 = history.readNextSince(1, startTime);
                while (prev2 != null) {
                    CellInfo2 next2 = history.readNext(1);
                    long nextTime = (next2 == null) ? System.currentTimeMillis() : next2.timestamp;
                    // add enough points to fill data up to start of next
                    addPoint(1, prev2, prev2.timestamp);
                    int timeMins = 1;
                    long timeCounter = prev2.timestamp + timeMins * 1000;
                    while (timeCounter < (nextTime - 1000)) {
                        addPoint(1, prev2, timeCounter);
                        timeCounter += timeMins * 1000;
                    }
                    prev2 = next2;
                }
            }
        } catch (Exception ignored) {
        }
        // The viewport is applied even if the replay threw, using whatever bounds addPoint
        // reached.
        try {
            graph.getViewport().setMinY(minSignal);
            graph.getViewport().setMaxY(maxSignal);
            graph.getViewport().setMinX(viewportMinX);
            graph.getViewport().setMaxX(viewportMaxX);
            graph.onDataChanged(false, false);
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On short screens the heading is hidden, and the last-event line is hidden too unless
        // this is a pro build.
        rootView = inflater.inflate(R.layout.fragment_monitor, container, false);
        try {
            if (MainActivity.shortScreen) {
                TextView headingTV = rootView.findViewById(R.id.overview_heading);
                headingTV.setVisibility(View.GONE);
                if (!MainActivity.isProBuild()) {
                    TextView lastEventTV = rootView.findViewById(R.id.last_event);
                    lastEventTV.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {
        }

        if (layoutVariant < 0) {
            Random rnd = new Random();
            // nextInt(100) % 3 is slightly skewed toward 0, since 0..99 holds 34 multiples of 3
            // and 33 of each other remainder.
            layoutVariant = rnd.nextInt(100) % 3;  // 0,1,2
        }
        return rootView;
    }

    /**
     * Called from the poller thread with its own SIM values, which shadow the fields of the same
     * names. It sets placeholder text when there is no monitor or no history yet. It then takes
     * the latest primary and secondary cells from the history and builds the detected-cells,
     * primary and secondary lines.
     */
    public void updateSignalText(boolean dualSim, int simSlots, int simState) {
        // Create string from Phone > signal strength to use as Overview page display
        try {
            if (MainActivity.cellMonitor == null) {
                // Without a monitor, the text depends on whether location permission was granted.
                // When it was not, the second SIM lines are blanked even for dual SIM.
                if (MainActivity.permissionHandler.locationGranted) {
                    signal1Cell = "Signal: unknown";
                    signal1Strength = "";
                    if (dualSim) {
                        signal2Cell = "Signal: unknown";
                        signal2Strength = "";
                    }
                } else {
                    signal1Cell = "Signal: permission not granted";
                    signal1Strength = "Unable to retrieve signal information";
                    signal2Cell = "";
                    signal2Strength = "";
                }
            } else if (SignalState.history.count <= 0) {
                if (!MainActivity.monitorStarted) {
                    signal1Cell = getString(R.string.app_name) + " does not have permission";
                    signal1Strength = "to get Cell information";
                } else {
                    // monitor is started, just don't have signal details yet
                    signal1Cell = "Signal: unknown";
                    signal1Strength = "";
                    if (dualSim) {
                        signal2Cell = "Signal: unknown";
                        signal2Strength = "";
                    }
                }
            }
        } catch (Exception ignored) {
        }
        try {
            if (SignalState.history == null) return;
            primaryCell = SignalState.history.getPreviousPrimaryCell();

            // A secondary cell is taken for dual SIM, or for one SIM with simState 2 that is
            // registered with at least two cells. Otherwise secondaryCell keeps its earlier value.
            if (dualSim) secondaryCell = SignalState.history.getPreviousSecondaryCell();
            else if ((simState == 2) && (primaryCell.registeredCount >= 2)) {
                //dual cell connection single sim
                secondaryCell = SignalState.history.getPreviousSecondaryCell();
            }
        } catch (Exception ignored) {
        }

        try {
            if (primaryCell != null) {
                // The count line is cleared whenever a primary cell exists, and it is filled only
                // when that cell is valid.
                cellsDetected = "";
                if (primaryCell.valid)
                    cellsDetected = String.format("Cells detected: %d (registered with %d)", primaryCell.cellCount, primaryCell.registeredCount);
            }
        } catch (Exception ignored) {
        }

        // On API 29 and above this stays false for the first four calls after a resume, unless
        // background location is granted. Below 29 it is always true. Example: on the third poll
        // without the permission, the fallback line is left blank.
        boolean backgroundAccess = true;
        try {
            updateCount++;
            if (Build.VERSION.SDK_INT >= 29) {
                boolean bgLocPermGranted = androidx.core.app.ActivityCompat.checkSelfPermission(MainActivity.appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // during the first updates, show no fallback text unless background location is granted
                backgroundAccess = updateCount >= 5 || bgLocPermGranted;
            }

            if (primaryCell != null && primaryCell.valid) {
                // A cellId of MAX_VALUE or 0 is treated as unknown, so no id is shown. extendedCellId
                // takes precedence over the int id when it is known.
                if ((primaryCell.cellId == Integer.MAX_VALUE) || (primaryCell.cellId == 0))
                    if (!primaryCell.operatorKey.contains("cell unknown")) signal1Cell = String.format("Cell: %s, %s", primaryCell.operatorKey, primaryCell.networkType);
                    else signal1Cell = String.format("Cell: %s", primaryCell.networkType);
                else if (primaryCell.extendedCellId != Long.MAX_VALUE)
                    signal1Cell = String.format("Cell: %s, %s [id: %d]", primaryCell.operatorKey, primaryCell.networkType, primaryCell.extendedCellId);
                else signal1Cell = String.format("Cell: %s, %s [id: %d]", primaryCell.operatorKey, primaryCell.networkType, primaryCell.cellId);

                if (primaryCell.dbmValid) signal1Strength = String.format("Signal: %s", primaryCell.description);
                else signal1Strength = "Signal: unknown";
            } else if (SignalState.fallbackEnabled) {
                if (!backgroundAccess) {
                    signal1Cell = "";
                } else {
                    if (dualSim) {
                        if (Build.VERSION.SDK_INT <= 22) {
                            signal1Cell = "Signal 1: unknown";
                        } else if (Build.VERSION.SDK_INT >= 29
                                && androidx.core.app.ActivityCompat.checkSelfPermission(MainActivity.appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            signal1Cell = "Signal 1: unknown (location permission required)";
                        } else if (Build.VERSION.SDK_INT >= 29 && !MainActivity.isLocationEnabled(MainActivity.appContext)) {
                            signal1Cell = "Signal 1: unknown (location needs to be turned on)";
                        } else {
                            signal1Cell = "Signal 1: Not registered with cell";
                        }
                    } else {
                        if (Build.VERSION.SDK_INT <= 22) {
                            signal1Cell = "Signal: unknown";
                        } else if (Build.VERSION.SDK_INT >= 29
                                && androidx.core.app.ActivityCompat.checkSelfPermission(MainActivity.appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            signal1Cell = "Signal: unknown (location permission required)";
                        } else if (Build.VERSION.SDK_INT >= 29 && !MainActivity.isLocationEnabled(MainActivity.appContext)) {
                            signal1Cell = "Signal: unknown (location needs to be turned on)";
                        } else {
                            signal1Cell = "Signal: Not registered with cell";
                        }
                    }
                }

                signal1Strength = "";
            } else if (!signalUnsupported) {
                //Telephony mgr and cell info supported, but not signal strength
                signal1Cell = "Sorry, your phone does not support the signal strength information used by Phone Signal.";
            } else {
                signal1Cell = "";
                signal1Strength = "";
            }
        } catch (Exception ignored) {
        }

        try {
            // && binds tighter than ||, so dual SIM alone is enough. Otherwise it takes simState 2
            // and at least two registered cells on the primary.
            if ((dualSim) || (simState == 2) && (primaryCell.registeredCount >= 2)) {
                if (secondaryCell != null && secondaryCell.valid) {
                    if (!secondaryCell.operatorKey.contains("cell unknown"))
                        signal2Cell = String.format("Cell: %s, %s (thin line)", secondaryCell.operatorKey, secondaryCell.networkType);
                    else signal2Cell = String.format("Cell: %s (thin line)", secondaryCell.networkType);
                    if (secondaryCell.dbmValid) signal2Strength = String.format("Signal: %s", secondaryCell.description);
                    else signal2Strength = "Signal: unknown";
                } else {
                    // The fallback checks run in order: one active SIM or fewer means not
                    // inserted, then level adjustment, then the background-access grace period,
                    // then old API levels or one manufacturer on API 29 and above, then permission
                    // and location checks. With fallback off the cell line is blank.
                    if (SignalState.fallbackEnabled) {
                        if (dualSim) {
                            if (simSlots <= 1) signal2Cell = "Signal 2: SIM not inserted";
                            else if (SignalState.levelAdjusted) signal2Cell = "Signal 2: Unknown";
                            else if (!backgroundAccess) {
                                signal2Cell = "";
                            } else if (Build.VERSION.SDK_INT <= 22 ||
                                    (Build.VERSION.SDK_INT >= 29 && Build.MANUFACTURER.toLowerCase().contains("sony"))) {
                                signal2Cell = "Signal 2: unknown";
                            } else if (Build.VERSION.SDK_INT >= 29
                                    && androidx.core.app.ActivityCompat.checkSelfPermission(MainActivity.appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                signal2Cell = "Signal 2: unknown (location permission required)";
                            } else if (Build.VERSION.SDK_INT >= 29 && !MainActivity.isLocationEnabled(MainActivity.appContext)) {
                                signal2Cell = "Signal 2: unknown (location needs to be turned on)";
                            } else {
                                signal2Cell = "Signal 2: Not registered with cell";
                            }
                        } else signal2Cell = "";
                    } else signal2Cell = "";
                    signal2Strength = "";
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sleeps in 100 ms steps while running is true, so a pause ends the wait within about 100 ms.
     * The wait rounds up: 1000 gives 10 steps, 250 gives 3.
     */
    void sleepUpTo(int t) {
        while (running && t > 0) {
            SystemClock.sleep(100);
            t -= 100;
        }
    }

    /**
     * The collection loop started by onResume. It runs until running is cleared or a newer
     * PollTask replaces it in poller, which keeps an old thread from a quick pause and resume from
     * polling alongside the new one.
     */
    public class PollTask implements Runnable {
        @Override
        public void run() {
            // Background priority keeps the polling thread from competing with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            boolean dualSim = false;
            int simSlots = 1;
            int simState = 0;
            while (running && poller == this) {
                // Waits for the UI runnable to consume the last pass before it overwrites any
                // string.
                while (updatePending || updating) {
                    if (!running) return;
                    SystemClock.sleep(100);
                }
                // Checked again after the wait, since a pause or a newer poller may have come in
                // while this one slept.
                if (!running || poller != this) return;

                try {
                    // The previous values are taken before any rebuild so the changed flags below
                    // compare whole passes.
                    prevSimText = simText;
                    prevNetworkSummary = networkSummary;
                    prevCellsDetected = cellsDetected;
                    prevSignal1Cell = signal1Cell;
                    prevSignal1Strength = signal1Strength;
                    prevSignal2Cell = signal2Cell;
                    prevSignal2Strength = signal2Strength;

                    // DeviceInfo is built on the first pass and refreshed in place afterward;
                    // onResume builds one so this usually refreshes.
                    if (simInfo == null) simInfo = new DeviceInfo(MainActivity.currentActivity, MainActivity.appContext);
                    else simInfo.refreshSimState(MainActivity.currentActivity, MainActivity.appContext);
                    if (simInfo != null) {
                        dualSim = simInfo.dualSim;
                        simSlots = simInfo.activeSimCount;
                        simState = simInfo.simState;
                        simText = buildSimText(false);
                    } else {
                        dualSim = false;
                        simSlots = 1;
                        simState = 0;
                    }

                    if (networkInfo == null) networkInfo = new TelephonyInfo(MainActivity.appContext, dualSim, simSlots);
                    else networkInfo.refresh(MainActivity.appContext, dualSim, simSlots);
                    networkSummary = buildNetworkText(false);

                    // If this line or anything before it throws, updatePending stays false and the
                    // pass is retried after the sleep.
                    signalUnsupported = (simInfo.phoneCount == 1 && networkInfo.operatorName.equals("Not connected"));

                    updateSignalText(dualSim, simSlots, simState);

                    // A flag is true only when the new text differs, so unchanged views are not
                    // rewritten. Empty strings set in onResume make any non-empty first result
                    // count as changed.
                    simTextChanged = !simText.equals(prevSimText);
                    networkChanged = !networkSummary.equals(prevNetworkSummary);
                    cellsChanged = !cellsDetected.equals(prevCellsDetected);
                    signal1CellChanged = !signal1Cell.equals(prevSignal1Cell);
                    signal1StrengthChanged = !signal1Strength.equals(prevSignal1Strength);
                    signal2CellChanged = !signal2Cell.equals(prevSignal2Cell);
                    signal2StrengthChanged = !signal2Strength.equals(prevSignal2Strength);
                    //indicate that data has been collected
                    updatePending = true;
                } catch (Exception ignored) {
                }
                // Sleeps about a second between passes, but ends sooner on pause.
                sleepUpTo(1000);
            }
        }
    }

    /**
     * Builds the SIM line; the local simText shadows the field. Example: a single SIM with label
     * L, no id, operator O and country C gives "SIM: L, O | C". The separator appears only when
     * both operator and country have text. Without telephony a fixed message is returned, and the
     * break flag is ignored.
     */
    public String buildSimText(boolean addBreakFlag) {
        String simText = "";
        if (!MainActivity.hasTelephony) {
            return "Telephony not supported by this device - no signals to display.\n"
                    + "This app is designed for phones and cellular capable tablets.\n"
                    + "Sorry...";
        }
        if (simInfo != null) {
            simText += (simInfo.dualSim) ? "Dual SIM: " : "SIM: ";
            if (!simInfo.dualSim && SignalReport.hasText(simInfo.subscriberIdLabel)) {
                String simName = "";
                if (SignalReport.hasText(simInfo.subscriberId)) simName = simInfo.subscriberIdLabel + " (" + simInfo.subscriberId + ")";
                else simName = simInfo.subscriberIdLabel;
                simText += simName + ", ";
            }

            if (SignalReport.hasText(simInfo.simOperatorName)) simText += simInfo.simOperatorName;
            if (SignalReport.hasText(simInfo.simOperatorName) && SignalReport.hasText(simInfo.simCountryName)) simText += " | ";
            if (SignalReport.hasText(simInfo.simCountryName)) simText += simInfo.simCountryName;
        }
        if (addBreakFlag) simText += "\n";

        return simText;
    }

    /**
     * Builds the network line as "Network: operator, type", with the airplane-mode text on its own
     * line when that mode is on. This runs on the poller thread and may call refreshCells there.
     * If an exception occurs, the text built so far is returned.
     */
    public String buildNetworkText(boolean addBreakFlag) {
        String networkText = "";
        try {
            if (networkInfo != null) {
                if (SignalReport.hasText(networkInfo.operatorName)) {
                    networkText = "Network: " + networkInfo.operatorName;
                    if (SignalReport.hasText(networkInfo.networkType)) networkText += ", " + networkInfo.networkType;
                }
                // The airplane mode text is added when airplane mode is on. Cells are refreshed
                // once on each change of state, and airplaneModeShown keeps it from repeating
                // every poll.
                if (networkInfo.airplaneModeOn) {
                    if (networkText.length() > 0) networkText += "\n";
                    networkText += getString(R.string.airplane_mode);

                    if (!airplaneModeShown) {
                        // airplane mode just turned on, refresh cells
                        MainActivity.cellMonitor.refreshCells();
                        airplaneModeShown = true;
                    }
                } else {
                    if (airplaneModeShown) {
                        // airplane mode just turned off, refresh cells to refresh signal
                        MainActivity.cellMonitor.refreshCells();
                    }
                    airplaneModeShown = false;
                }
            }
        } catch (Exception ignored) {
        }
        return networkText;
    }

    @Override
    public void onResume() {
        // Both handoff flags are cleared so the new poller does not wait on an update left pending
        // by the pause.
        super.onResume();
        updatePending = false;
        updating = false;
        simText = "";
        networkSummary = "";
        // Restarts the background-access grace period in updateSignalText.
        updateCount = 0;

        // Views are looked up again on each resume from the view made in onCreateView.
        simsText = rootView.findViewById(R.id.overview_sims);
        networkText = rootView.findViewById(R.id.overview_network);
        cellsDetectedText = rootView.findViewById(R.id.overview_cells_detected);
        signal1CellText = rootView.findViewById(R.id.overview_signal1_cell);
        signal1StrengthText = rootView.findViewById(R.id.overview_signal1_strength);
        signal2CellText = rootView.findViewById(R.id.overview_signal2_cell);
        signal2StrengthText = rootView.findViewById(R.id.overview_signal2_strength);
        lastEventText = rootView.findViewById(R.id.last_event);

        // Clearing the last id and type keeps the first point after a resume from being flagged as
        // a cell change.
        primaryLastCellId = Integer.MAX_VALUE;
        secondaryLastCellId = Integer.MAX_VALUE;
        primaryLastType = Integer.MAX_VALUE;
        secondaryLastType = Integer.MAX_VALUE;
        int vpSize = 60;
        maxSignal = -64;  // reasonable amplitude for Y axis to start with
        minSignal = -120;
        viewportMinX = 0;
        viewportMaxX = vpSize;

        boolean hasDualSim = false;
        int initialSimState = 0;

        try {
            // simInfo is kept so the poller refreshes it instead of building a new one. The second
            // signal group is shown for dual SIM or simState 2.
            simInfo = new DeviceInfo(MainActivity.currentActivity, MainActivity.appContext);
            if (simInfo != null) {
                hasDualSim = simInfo.dualSim;
                initialSimState = simInfo.simState;
                if (hasDualSim || (initialSimState == 2)) {
                    LinearLayout signal_group2 = rootView.findViewById(R.id.signal_group2);
                    signal_group2.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ignored) {
        }

        // Graph code
        graph = rootView.findViewById(R.id.graph1);
        // The graph is rebuilt from scratch. Manual bounds mean the axes follow only the values
        // that addPoint keeps.
        graph.removeAllSeries();
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(viewportMinX); // X start
        graph.getViewport().setMaxX(viewportMaxX); // X end
        graph.getViewport().setMinY(minSignal); // Y start
        graph.getViewport().setMaxY(maxSignal); // Y max
        graph.getViewport().setYAxisBoundsManual(true);
        graph.getGridLabelRenderer().setPadding(25);

        primarySeries = new LineGraphSeries<DataPoint>(new DataPoint[]{});
        primarySeries.setColor(Color.WHITE);
        primarySeries.drawDataPoints();
        // Tapping any primary point calls MainActivity.openGraph, and any error from that call is
        // ignored.
        primarySeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                try {
                    MainActivity.openGraph();
                } catch (Exception ignored) {
                }
            }
        });
        graph.addSeries(primarySeries);
        // The secondary line is drawn 1 px thick and the primary at least 6 px, which matches the
        // "(thin line)" label in the second cell text.
        if ((hasDualSim || (initialSimState == 2))) {
            secondarySeries = new LineGraphSeries<DataPoint>(new DataPoint[]{});
            secondarySeries.setColor(0xFF33FF33);
            secondarySeries.drawDataPoints();
            secondarySeries.setThickness(1);
            if (primarySeries.getThickness() < 6) primarySeries.setThickness(6);
            graph.addSeries(secondarySeries);
        }

        // 1000 * 60 * 5 is 300000 ms, so five minutes of history are replayed.
        long started = System.currentTimeMillis() - 1000 * 60 * 5;
        loadHistory(started, primarySeries);

        // A Handler made with no Looper binds to the calling thread, here the main thread, so the
        // runnable may touch views.
        handler = new Handler();
        updateTask = new Runnable() {
            @Override
            public void run() {
                // Once running is false the runnable returns without rescheduling, which ends the
                // UI loop.
                if (!running) return;

                try {
                    // Update view with any changes in fields
                    if (updatePending) {
                        updating = true;

                        // Copies the SIM values into the fields for the row and graph checks
                        // below, since the poller keeps its own copies as locals.
                        if (simInfo != null) {
                            dualSim = simInfo.dualSim;
                            simSlots = simInfo.activeSimCount;
                            simState = simInfo.simState;
                        } else {
                            dualSim = false;
                            simSlots = 1;
                        }

                        if (simTextChanged) simsText.setText(simText);

                        if (networkChanged) {
                            networkText.setText(networkSummary);
                            if (networkSummary.length() != 0) networkText.setVisibility(View.VISIBLE);
                        }
                        // The network view is hidden whenever the summary is empty and shown again
                        // when it changes to non-empty text. Airplane mode turns it red.
                        if (networkSummary.length() == 0) networkText.setVisibility(View.GONE);
                        if (networkInfo.airplaneModeOn) networkText.setTextColor(Color.RED);
                        else networkText.setTextColor(Color.LTGRAY);

                        if (cellsChanged) cellsDetectedText.setText(cellsDetected);
                        if (signal1CellChanged) signal1CellText.setText(signal1Cell);
                        if (signal1StrengthChanged) signal1StrengthText.setText(signal1Strength);
                        // The second row is updated only when the device is dual SIM or simState
                        // is 2, the same test onResume used to show it.
                        if (dualSim || (simState == 2)) {
                            if (signal2CellChanged) signal2CellText.setText(signal2Cell);
                            if (signal2StrengthChanged) signal2StrengthText.setText(signal2Strength);
                        }

                        // Add points to graph
                        try {
                            // The label start time is set once, the first time the history has a
                            // non-zero start.
                            if (graph.getGridLabelRenderer().getStartTime() == 0) {
                                if (CellHistory.startTime != 0) graph.getGridLabelRenderer().setStartTime(CellHistory.startTime);
                            }
                            // addPoint converts the time in milliseconds to seconds.
                            long now = System.currentTimeMillis();
                            // A point is appended on every applied update even when the reading is
                            // unchanged, so the line advances about once a second.
                            addPoint(0, primaryCell, now);
                            if (dualSim || (simState == 2)) addPoint(1, secondaryCell, now);

                            graph.getViewport().setMinY(minSignal);
                            graph.getViewport().setMaxY(maxSignal);
                            graph.getViewport().setMinX(viewportMinX);
                            graph.getViewport().setMaxX(viewportMaxX);

                            graph.onDataChanged(false, false);

                        } catch (Exception ignored) {
                        }

                        // Clearing both flags releases the poller for its next pass.
                        updatePending = false;
                        updating = false;
                    }
                } catch (Exception ignored) {
                    // Clearing them on error too keeps the poller from waiting forever.
                    updatePending = false;
                    updating = false;
                }

                //Last event entry
                try {
                    if (CellHistory.logCount > 0) {
                        // Shows the newest log line, the one just before the write index. Any
                        // error leaves the text as it was.
                        String event = CellHistory.logLines[CellHistory.logWriteIndex - 1];
                        lastEventText.setText(event);
                    }
                } catch (Exception ignored) {
                }

                tickCount++;
                // Runs every 1000 ms after a first run 500 ms after resume.
                handler.postDelayed(this, 1000);
            }
        };

        // running is set before either loop starts. poller is assigned before the thread starts,
        // so its poller == this check passes, and any older poller sees the change and exits.
        running = true;
        handler.postDelayed(updateTask, 500);

        poller = new PollTask();
        new Thread(poller).start();

        // On a pro build that is not unlocked, MainActivity.isActive is cleared on each resume.
        if (MainActivity.isProBuild()) {
            try {
                if (!MainActivity.isUnlocked()) {
                    MainActivity.isActive = false;
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onPause() {
        // Clearing running stops the poller within about 100 ms; the UI runnable is removed at
        // once.
        running = false;
        // Pending UI runs are removed. The handoff flags keep their values until onResume resets
        // them.
        if (handler != null) handler.removeCallbacks(updateTask);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
