/*
 * Draws the recorded signal-strength history as a line graph, with a second series for a second
 * SIM or a network-type display. onResume resets the axis bounds and change tracking, reads
 * DeviceInfo to decide on the second series and tap toasts, then calls plotHistory once.
 * plotHistory walks SignalState.history for each series and turns every entry into one or more
 * points through addSample. addSample tags each point with a transition code and widens the shared
 * min/max signal bounds, which plotHistory then applies to the viewport. countCpuCores caches a
 * core count that, on pro builds, sets how far back the history window reaches.
 */
package com.velrilia.andsignal;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velrilia.graphview.GraphView;
import com.velrilia.graphview.series.DataPoint;
import com.velrilia.graphview.series.DataPointInterface;
import com.velrilia.graphview.series.LineGraphSeries;
import com.velrilia.graphview.series.OnDataPointTapListener;
import com.velrilia.graphview.series.Series;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Graph extends Activity {
    GraphView graphView;
    /**
     * Set true in onResume and false in onPause and onBackPressed.
     */
    boolean resumed = false;
    /**
     * Integer.MAX_VALUE in these four means no earlier known value, so the first sample of a
     * series is never marked as a transition.
     */
    int lastCellId = Integer.MAX_VALUE;
    int lastCellIdSecondary = Integer.MAX_VALUE;
    int lastType = Integer.MAX_VALUE;
    int lastTypeSecondary = Integer.MAX_VALUE;
    /**
     * Y-axis bounds in dBm; addSample only widens them, and onResume resets them before each plot.
     */
    int maxSignal = -44;
    int minSignal = -140;
    /**
     * X-axis bounds in whole seconds after CellHistory.startTime.
     */
    int minTime = 0;
    int maxTime = 60;
    String primaryText = "";
    String secondaryText = "";

    LineGraphSeries<DataPoint> primarySeries = null;
    LineGraphSeries<DataPoint> secondarySeries = null;
    DeviceInfo settings = null;
    boolean hasSecondarySeries = false;
    /**
     * viewMode and displayMode come from DeviceInfo.activeSimCount and simState in onResume;
     * displayMode 2 switches the tap text to the network type.
     */
    int viewMode = 1;
    int displayMode = 0;
    public boolean extendedRange = false;

    /**
     * -99999 marks "not counted yet"; once set, later calls return the cached value without
     * running a process.
     */
    public static int cpuCount = -99999;
    /**
     * Counts matches of "cpu" plus one digit in the sysfs cpu directory listing, so entries such
     * as cpufreq or cpuidle are skipped. For example, cpu0 to cpu7 plus cpufreq gives 8. The
     * result is never below 1. An IOException returns 1 without caching it, so a later call tries
     * again.
     */
    public static int countCpuCores()
    {
        String line;
        String errors = "";
        if (cpuCount != -99999)
            return cpuCount;

        BufferedReader input = null;
        BufferedReader errInput = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ls /sys/devices/system/cpu");
            input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errInput = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            line = "";
            String result = "";

            while ((line = input.readLine()) != null)
                result += "\n" + line;

            // The error stream is read to its end before the process is destroyed; its text is not
            // used for the count.
            while ((line = errInput.readLine()) != null)
                errors += "\n" + line;

            process.destroy();
            line = result;
        } catch (IOException e) {
            if (process != null)
                process.destroy();
            return 1;
        }

        // Empty output is cached as a single core.
        if (line.length() == 0)
        {
            cpuCount = 1;
            return 1;
        }

        Pattern p = Pattern.compile("(cpu[0-9])");
        Matcher m = p.matcher(line);
        int matches = 0;
        while (m.find())
            matches++;

        if (matches <= 0)
            matches = 1;
        cpuCount = matches;
        return matches;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);

        try
        {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        catch (Exception e) {}

        // Only pro builds on SDK 23 and up with eight or more counted cores get extendedRange,
        // which lets plotHistory reach back six hours instead of three.
        if (MainActivity.isProBuild())
        {
            if (Build.VERSION.SDK_INT >= 23)
            {
                if (countCpuCores() >= 8)
                    extendedRange = true;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Requests sensor-driven portrait on SDK 27 and up as the activity is torn down; any
            // failure is ignored.
            if (Build.VERSION.SDK_INT >= 27)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        catch ( Exception e) {}
        super.onDestroy();
    }


    /**
     * series 0 is the primary line and 1 the secondary; any other value adds no point but can
     * still widen the signal bounds. Transition codes: 3 means cell ID and type both changed, 1
     * cell ID only, 2 type only, 0 none. For example, last cell 100 type 13 and then cell 200 type
     * 13 gives 1. Type 0 on either side never counts as a type change.
     */
    private void addSample(int series, CellInfo2 currentCell, long entryTime)
    {
        try {
            int transitionNumber = 0;
            if (series == 0) { //decide how to paint this series-based on if transport or cell ID changes
                if (lastCellId != Integer.MAX_VALUE && currentCell.cellId != Integer.MAX_VALUE &&
                        lastCellId != currentCell.cellId && lastType != Integer.MAX_VALUE &&
                        currentCell.type != Integer.MAX_VALUE && lastType != currentCell.type )
                    transitionNumber = 3;  //both data transport and cell id changed
                else if (lastCellId != Integer.MAX_VALUE && currentCell.cellId != Integer.MAX_VALUE &&
                        lastCellId != currentCell.cellId)
                    transitionNumber = 1; //only cell id changed
                else
                if (lastType != Integer.MAX_VALUE && currentCell.type != Integer.MAX_VALUE &&
                        lastType != 0 && currentCell.type != 0 && lastType != currentCell.type)
                    transitionNumber = 2; //only data transport type changed
                else
                    transitionNumber = 0;
            }
            else if (series == 1)
            {
                if (lastCellIdSecondary != Integer.MAX_VALUE && currentCell.cellId != Integer.MAX_VALUE &&
                        lastCellIdSecondary != currentCell.cellId && lastTypeSecondary != Integer.MAX_VALUE &&
                        currentCell.type != Integer.MAX_VALUE && lastTypeSecondary != currentCell.type )
                    transitionNumber = 3;  //both data transport and cell id changed
                else if (lastCellIdSecondary != Integer.MAX_VALUE && currentCell.cellId != Integer.MAX_VALUE &&
                        lastCellIdSecondary != currentCell.cellId)
                    transitionNumber = 1; //only cell id changed
                else
                if (lastTypeSecondary != Integer.MAX_VALUE && currentCell.type != Integer.MAX_VALUE &&
                        lastTypeSecondary != 0 && currentCell.type != 0 && lastTypeSecondary != currentCell.type)
                    transitionNumber = 2; //only data transport type changed
                else
                    transitionNumber = 0;
            }
            // The float division is rounded to whole seconds, so an entry 90,400 ms after
            // CellHistory.startTime is plotted at x = 90.
            long offSetTimeMillis = entryTime - CellHistory.startTime;
            double x = Math.round(offSetTimeMillis / 1000.0f);

            if (series == 0)
            {
                // The point carries the cell's colour and transition code along with x and dBm; a
                // series that is still null is skipped.
                if (primarySeries != null)
                    primarySeries.appendData(new DataPoint(x, currentCell.signalDbm, currentCell.colour, transitionNumber), true, 4800);
            }
            else if (series == 1)
            {
                if (secondarySeries != null)
                    secondarySeries.appendData(new DataPoint(x, currentCell.signalDbm, currentCell.colour, transitionNumber), true, 4800);
            }

            // The last values are stored only when known, so an unknown reading in between does
            // not hide a later change.
            if (series == 0)
            {
                if (currentCell.cellId != Integer.MAX_VALUE)
                    lastCellId = currentCell.cellId;
                if (currentCell.type != Integer.MAX_VALUE)
                    lastType = currentCell.type;
            }
            else if (series == 1)
            {
                if (currentCell.cellId != Integer.MAX_VALUE)
                    lastCellIdSecondary = currentCell.cellId;
                if (currentCell.type != Integer.MAX_VALUE)
                    lastTypeSecondary = currentCell.type;
            }
            if (currentCell.signalDbm > maxSignal && currentCell.signalDbm <= -34) //can never be > -34dBm
                maxSignal = currentCell.signalDbm;
            if (currentCell.signalDbm < minSignal && currentCell.signalDbm >= -150)//can never be < -150dBm
                minSignal = currentCell.signalDbm;

        }
        catch (Exception e) {}
    }

    private void plotHistory(LineGraphSeries<DataPoint> primarySeries)
    {
        long startTime = System.currentTimeMillis(); //then set start point
        long histStartTime = startTime - 3600000; //capture last hours worth of signal data
        long endTime = startTime; //set then endpoint

        // On pro builds the window becomes 3 hours, or 6 with extendedRange, replacing the 1-hour
        // default.
        if (MainActivity.isProBuild())
        {
            if (extendedRange)
                histStartTime = startTime - (3600000 * 6); //capture last 6 hours worth of signal data
            else
                histStartTime = startTime - (3600000 * 3); //capture last 3 hours worth of signal data
        }

        // With no cell monitor or an empty history the method returns early, and the viewport
        // keeps the bounds set in onResume.
        if (MainActivity.cellMonitor == null)
            return;

        if (SignalState.history.count <= 0)
            return;

        try {
            CellHistory history = SignalState.history;
            // The series is cleared first so that points from an earlier plot are not duplicated.
            primarySeries.resetData(new DataPoint[0]);
            graphView.getGridLabelRenderer().setStartTime(CellHistory.startTime);
            // Reads the first primary entry at or after the window start; a null result returns
            // before the viewport is updated.
            CellInfo2 thisCell = history.readNextSince(0, histStartTime);
            if (thisCell == null)
                return;
            histStartTime = thisCell.timestamp; //adjust graph plot start point to the history start point

            // A longer span gets a coarser filler interval so that fewer mid-point samples are
            // added. Without extendedRange, 45 minutes gives 20 s; with it, 2.5 hours also gives
            // 20 s.
            long intervalMS;
            if (extendedRange)
            {
                long duration = startTime - histStartTime;

                if (duration > (3600000 * 3))
                    intervalMS = 60000; //60 sec intervals, if we have more than 3 hours of values to plot
                else if (duration > (3600000 * 2))
                    intervalMS = 20000; //20 sec intervals, if we have up to 3 hours of values to plot
                else if (duration > (3600000 * 1))
                    intervalMS = 10000; //10 sec intervals, if we have up to 2 hours of values to plot
                else
                    intervalMS = 1000; //1 sec intervals, if we have up to 1 hour of values to plot
            }
            else
            {
                long duration = startTime - histStartTime;

                if (duration > (3600000 * 1))
                    intervalMS = 60000; //60 sec intervals, if we have more than 1 hour of values to plot
                else if (duration > (1800000 * 1))
                    intervalMS = 20000; //20 sec intervals, if we have up to 1 hour of values to plot
                else
                    intervalMS = 1000; //1 sec intervals, if we have up to 30 mins of values to plot
            }

            long thisCellStartTimeMillis;
            long thisCellEndTimeMillis;

            primaryText = "";
            CellInfo2 nextCell = null;
            // Each entry stands for the signal from its timestamp until the next entry's
            // timestamp, or until now for the last entry. For example, start 0, end 5000 and a
            // 1000 ms interval add fillers at 1000, 2000 and 3000, since 4000 fails the
            // end-minus-interval test.
            while (thisCell != null) {
                nextCell = history.readNext(0);
                if (nextCell == null)
                    thisCellEndTimeMillis = System.currentTimeMillis();
                else
                    thisCellEndTimeMillis = nextCell.timestamp;

                addSample(0, thisCell, thisCell.timestamp);  //add sample, set tick marker
                thisCellStartTimeMillis = thisCell.timestamp;
                //add mid-point samples if cell listed over this interval
                for (long thisMidPoint = thisCellStartTimeMillis + intervalMS; thisMidPoint < thisCellEndTimeMillis - intervalMS; thisMidPoint += intervalMS)
                    addSample(0, thisCell, thisMidPoint);

                // In network-type mode the tap text is the latest non-empty networkType. Otherwise
                // it becomes operatorKey when the cell has a known LAC and ID, when it replaces a
                // "cell unknown" text, or when it is the first non-empty key.
                if (displayMode == 2) { //pop text for data transport?
                    if (thisCell.networkType.length() != 0 && !primaryText.equals(thisCell.networkType))
                        primaryText = thisCell.networkType;
                } else if (((thisCell.lac != Integer.MAX_VALUE && thisCell.cellId != Integer.MAX_VALUE) && !primaryText.equals(thisCell.operatorKey)) ||
                        (primaryText.contains("cell unknown") && thisCell.operatorKey.length() > 0 && !primaryText.equals(thisCell.operatorKey)) ||
                        (primaryText.length() == 0 && thisCell.operatorKey.length() > 0)) //pop text for cell info?
                    primaryText = thisCell.operatorKey;
                // endTime ends as the last primary entry's timestamp and sets the right edge of
                // the x-axis below.
                endTime = thisCell.timestamp;
                thisCell = nextCell;
            }
            // The secondary history is read only when onResume created a secondary series; its tap
            // text changes only in network-type mode.
            secondaryText = "";
            if (secondarySeries != null)
            {
                thisCell = history.readNextSince(1, histStartTime); //plot secondary requested cell?
                while (thisCell != null) {
                    nextCell = history.readNext(1);
                    if (nextCell == null)
                        thisCellEndTimeMillis = System.currentTimeMillis();
                    else
                        thisCellEndTimeMillis = nextCell.timestamp;

                    addSample(1, thisCell, thisCell.timestamp);  //add sample, set tick marker
                    thisCellStartTimeMillis = thisCell.timestamp;
                    //add mid-point samples if cell listed over this interval
                    for (long thisMidPoint = thisCellStartTimeMillis + intervalMS; thisMidPoint < thisCellEndTimeMillis - intervalMS; thisMidPoint += intervalMS)
                        addSample(1, thisCell, thisMidPoint);

                    if (displayMode == 2) { //pop text for data transport?
                        if (thisCell.networkType.length() != 0 && !secondaryText.equals(thisCell.networkType))
                            secondaryText = thisCell.networkType;
                    }
                    thisCell = nextCell;
                }
            }
        } catch (Exception e)
        {
        }

        try
        {
            // Bounds in seconds, widened by one on each side. For example, history from 30 s to
            // 600 s gives minTime 29 and maxTime 601; minTime moves only when x is above its
            // current value.
            double x = Math.round((histStartTime - CellHistory.startTime) / 1000.0f);
            double y = Math.round((endTime - CellHistory.startTime) / 1000.0f);
            if (x > minTime)
                minTime = (int)x - 1;
            if (y > maxTime)
                maxTime = (int)y + 1;

            graphView.getViewport().setMinX(minTime);
            graphView.getViewport().setMaxX(maxTime);
            graphView.getViewport().setMinY(minSignal);
            graphView.getViewport().setMaxY(maxSignal);
            // Applies the new data and bounds to the view after all points are appended.
            graphView.onDataChanged(false, false);
        }
        catch (Exception e) {}
    }

    @Override
    public void onBackPressed()
    {
        resumed = false;
        super.onBackPressed();
    }
    @Override
    protected void onPause()
    {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;
        lastCellId = Integer.MAX_VALUE;
        lastCellIdSecondary = Integer.MAX_VALUE;
        lastType = Integer.MAX_VALUE;
        lastTypeSecondary = Integer.MAX_VALUE;
        // A narrower starting band than the field initialisers; addSample widens it from the
        // plotted readings.
        maxSignal = -64;
        minSignal = -120;
        minTime = 0;
        maxTime = 60;
        graphView = findViewById(R.id.graph1);
        graphView.removeAllSeries();
        graphView.setTitle("Signal strength (dBm) over time [not updating]");
        // X and Y bounds are manual, so the viewport shows only the ranges set here and in
        // plotHistory.
        graphView.getViewport().setXAxisBoundsManual(true);
        graphView.getViewport().setXAxisBoundsManual(true);
        graphView.getViewport().setMinX(minTime);
        graphView.getViewport().setMaxX(maxTime);
        graphView.getViewport().setMinY(minSignal);
        graphView.getViewport().setMaxY(maxSignal);
        graphView.getViewport().setYAxisBoundsManual(true);
        graphView.getViewport().setScrollable(true);
        graphView.getViewport().setScalable(true);
        graphView.getGridLabelRenderer().setPadding(25);

        hasSecondarySeries = false;
        viewMode = 1;
        displayMode = 0;
        try {
            // On any exception the defaults above stay: no second series, viewMode 1 and
            // displayMode 0.
            settings = new DeviceInfo(MainActivity.currentActivity, MainActivity.appContext);
            if (settings != null) {
                hasSecondarySeries = settings.dualSim;
                viewMode = settings.activeSimCount;
                displayMode = settings.simState;
            }
        } catch (Exception e) {}


        primarySeries = new LineGraphSeries<DataPoint>(new DataPoint[] {});
        primarySeries.setColor(Color.WHITE);
        primarySeries.drawDataPoints();
        // The primary tap toast is attached in network-type mode, or when there is one series or
        // only one active SIM.
        if (displayMode == 2)
        {
            primarySeries.setOnDataPointTapListener(new OnDataPointTapListener() {
                @Override
                public void onTap(Series series, DataPointInterface dataPoint) {
                    if (primaryText.length() > 0)
                        Toast.makeText(MainActivity.appContext, primaryText, Toast.LENGTH_SHORT).show();
                }
            });
        }
        else
        {
            if (!hasSecondarySeries || (hasSecondarySeries && viewMode == 1))
            {
                primarySeries.setOnDataPointTapListener(new OnDataPointTapListener() {
                    @Override
                    public void onTap(Series series, DataPointInterface dataPoint) {
                        if (primaryText.length() > 0)
                            Toast.makeText(MainActivity.appContext, primaryText, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        graphView.addSeries(primarySeries);

        // The secondary series is created for a second SIM or for network-type mode, in both cases
        // drawn as a thin green line.
        if (hasSecondarySeries || displayMode == 2)
        {
            secondarySeries = new LineGraphSeries<DataPoint>(new DataPoint[] {});
            if (secondarySeries != null)
            {
                secondarySeries.setColor(0xFF33FF33);
                secondarySeries.drawDataPoints();
                secondarySeries.setThickness(1);
                // This keeps the primary series at a thickness of at least 8 once a secondary
                // series is drawn 1 thick.
                if (primarySeries.getThickness() < 8)
                    primarySeries.setThickness(8);
                graphView.addSeries(secondarySeries);

                if (displayMode == 2) {
                    // The secondary toast needs both texts to be non-empty and then shows the
                    // secondary one.
                    secondarySeries.setOnDataPointTapListener(new OnDataPointTapListener() {
                        @Override
                        public void onTap(Series series, DataPointInterface dataPoint) {
                            if (primaryText.length() > 0 && secondaryText.length() > 0)
                                Toast.makeText(MainActivity.appContext, secondaryText, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
        // History is plotted once per resume; no code here adds later samples, which the title's
        // "not updating" reflects.
        plotHistory(primarySeries);
    }
}
