/*
 * Shows signal-history statistics: how long statistics have been collected, handover and cell-type
 * change counts, a bar graph of time spent at poor, fair and good signal, and the recent history
 * log. Every 10 seconds a main-thread Handler calls updateLabels, which fills the text views and
 * then calls updateGraphs and updateRecentList. All data comes from the static SignalState.history
 * and CellHistory fields. onCreateView reads the SIM setup into dualMode and displayMode, and
 * either dualMode or displayMode 2 switches to a two-bar layout that adds the second SIM's counts.
 * onResume must run before the first update, since it looks up the views, graph and adapter that
 * these methods use.
 */
package com.velrilia.andsignal;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velrilia.graphview.GraphView;
import com.velrilia.graphview.ValueDependentColor;
import com.velrilia.graphview.series.BarGraphSeries;
import com.velrilia.graphview.series.DataPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class StatisticsFragment extends androidx.fragment.app.Fragment
{
  static private SimpleAdapter statsAdapter;
  /**
   * Static list behind statsAdapter, with one line1 map per log entry; it is rebuilt in full on
   * each update.
   */
  static ArrayList<HashMap<String, String>> statsRows = new ArrayList();

  TextView startTimeView;
  TextView handoverView;
  TextView changesView;
  TextView typeView;
  TextView leftBarLabel;
  TextView rightBarLabel;
  View rootView;

  GraphView graph;
  BarGraphSeries<DataPoint> leftSeries;
  BarGraphSeries<DataPoint> rightSeries;

  Handler handler;
  Runnable updateTask;
  boolean running = false;

  /**
   * Share of time per network type in percent, recomputed by updateGraphs and reset to zero on
   * each resume.
   */
  float pct5g = 0;
  float pct4g = 0;
  float pct3g = 0;
  float pctCdma = 0;
  float pct2g = 0;

  /**
   * Both come from DeviceInfo in onCreateView; displayMode 2 is treated like dual SIM throughout.
   */
  boolean dualMode = false;
  int displayMode = 0;


  private void updateLabels()
  {
    try
    {
      // With no history, or with CellHistory.startTime at 0 below, the method returns outright, so
      // updateGraphs and updateRecentList are skipped and the screen keeps its previous content.
      if (SignalState.history == null)
        return;

      try
      {
        long timeMs = CellHistory.startTime;

        if (timeMs == 0)
          return;

        long now = System.currentTimeMillis();
        long duration = now - timeMs;

        startTimeView.setText(formatDuration(duration));

        // In single layout only the primary SIM's counts are shown, and a zero count clears the
        // label instead of showing 0.
        if ((dualMode == false) && (displayMode != 2))
        {
          if (CellHistory.primaryHandovers > 0)
          {
            String label = getString(R.string.cell_handovers) + CellHistory.primaryHandovers;
            handoverView.setText(label);
          }
          else
          {
            handoverView.setText("");
          }

          if (CellHistory.primaryTypeChanges > 0)
          {
            String label = getString(R.string.cell_type_changes) + CellHistory.primaryTypeChanges;
            changesView.setText(label);
          }
          else
          {
            changesView.setText("");
          }
        }
        else
        {
          // Totals carry the per-SIM split, e.g. 3 primary and 2 secondary handovers give the
          // handover string, then 5, then "   ([1]:3, [2]:2)".
          int totalHandovers = CellHistory.primaryHandovers + CellHistory.secondaryHandovers;

          if (totalHandovers > 0)
          {
            String label = getString(R.string.cell_handovers) + totalHandovers;

            if (totalHandovers > 0)
              label += "   ([1]:" + CellHistory.primaryHandovers + ", [2]:" + CellHistory.secondaryHandovers + ")";

            handoverView.setText(label);
          }
          else
          {
            handoverView.setText("");
          }

          int totalChanges = CellHistory.primaryTypeChanges + CellHistory.secondaryTypeChanges;

          if (totalChanges > 0)
          {
            String label = getString(R.string.cell_type_changes) + totalChanges;

            if (totalChanges > 0)
              label += "   ([1]:" + CellHistory.primaryTypeChanges + ", [2]:" + CellHistory.secondaryTypeChanges + ")";

            changesView.setText(label);
          }
          else
          {
            changesView.setText("");
          }
        }
      }
      catch (Exception ex)
      {
      }

      // Reached even if the label code threw, because the inner block catches its exception.
      updateGraphs();
      updateRecentList();
    }
    catch (Exception ex)
    {
    }
  }


  /**
   * Rebuilds the graph on each call: it removes all series, adds a left bar series for history
   * index 0 and, in dual layout with recorded time, a right series for index 1. Each bar is a
   * percentage of total time; e.g. good 600, fair 300 and poor 100 give bars of 10, 30 and 60 at x
   * 1, 2 and 3.
   */
  private void updateGraphs()
  {
    try
    {
      graph.removeAllSeries();
    }
    catch (Exception ex)
    {
    }

    long dualTotalCount = 0;
    SignalCounts dualSignalCounts = null;

    try
    {
      if ((dualMode == true) || (displayMode == 2))
      {
        // dualTotalCount stays 0 outside the dual layout or if this call throws, and that keeps
        // the right bar and its label from being drawn.
        dualSignalCounts = SignalState.history.getColorTotals(1);

        SignalState.history.getTypeTotals(1);

        dualTotalCount = dualSignalCounts.goodTime + dualSignalCounts.fairTime + dualSignalCounts.poorTime;
      }
    }
    catch (Exception ex)
    {
    }

    try
    {
      SignalCounts signalCounts = SignalState.history.getColorTotals(0);
      SignalLevels signalLevels = SignalState.history.getTypeTotals(0);

      long totalCount = signalCounts.goodTime + signalCounts.fairTime + signalCounts.poorTime;

      // With no recorded time the left bar is left out, which also avoids dividing by zero.
      if (totalCount > 0)
      {
        float goodPct = (signalCounts.goodTime * 100.0F) / totalCount;
        float fairPct = (signalCounts.fairTime * 100.0F) / totalCount;
        float poorPct = (signalCounts.poorTime * 100.0F) / totalCount;

        // The x=0 point of height 0 lies outside the 0.5 to 3.5 x range set on the viewport, so
        // only the three level bars fall in view.
        DataPoint[] graphData = new DataPoint[]{
          new DataPoint(0, 0),
          new DataPoint(1, poorPct),
          new DataPoint(2, fairPct),
          new DataPoint(3, goodPct)
        };

        leftSeries = new BarGraphSeries<DataPoint>(graphData);
        leftSeries.setValueDependentColor(new ValueDependentColor<DataPoint>()
        {
          // Bar colour by signal level: poor, fair, good
          @Override
          public int get(DataPoint data)
          {
            if (data.getX() == 1)
              return Color.RED;
            else if (data.getX() == 2)
              return -1445619;
            else if (data.getX() == 3)
              return Color.GREEN;
            else
              return Color.LTGRAY;
          }
        });

        leftSeries.setSpacing(50);
        graph.addSeries(leftSeries);

        CellInfo2 cell = SignalState.history.getPreviousPrimaryCell();

        // The label starts with "Cell:" in single layout or when the second SIM has no time;
        // otherwise it marks the left bar as SIM [1].
        if (((dualMode == false) && (displayMode != 2)) || (dualTotalCount <= 0))
          leftBarLabel.setText(String.format("Cell: %s", cell.operatorKey));
        else
        {
          leftBarLabel.setVisibility(View.VISIBLE);
          leftBarLabel.setText(String.format("Left bar: %s [1]", cell.operatorKey));
        }
      }

      // The network-type line is computed only when dualMode is false and no right bar will be
      // drawn; otherwise typeView keeps its previous text.
      if ((dualMode == false) && ((displayMode != 2) || (dualTotalCount <= 0)))
      {
        if (signalLevels != null)
        {
          // type5Time and type0Time count toward the total but get no percentage of their own.
          long totalLevelCount = signalLevels.type1Time + signalLevels.type4Time + signalLevels.type2Time + signalLevels.type3Time + signalLevels.type5Time;

          totalLevelCount += signalLevels.type6Time + signalLevels.type0Time;

          if (totalLevelCount > 0)
          {
            pct5g = (signalLevels.type6Time * 100.0F) / totalLevelCount;
            pct4g = (signalLevels.type1Time * 100.0F) / totalLevelCount;
            pct3g = (signalLevels.type4Time * 100.0F) / totalLevelCount;
            pctCdma = (signalLevels.type3Time * 100.0F) / totalLevelCount;
            pct2g = (signalLevels.type2Time * 100.0F) / totalLevelCount;

            typeView.setVisibility(View.VISIBLE);

            // At most one type can be above 50%, so at most one branch matches; e.g. 4G at 70%
            // shows "Percentage of time on 4G: 70.0%". If no type is above half, the text is
            // cleared.
            if ((pct5g > 50.0) && (pct5g <= 100.0))
              typeView.setText(String.format("Percentage of time on 5G: %.1f%%", pct5g));
            else if ((pct4g > 50.0) && (pct4g <= 100.0))
              typeView.setText(String.format("Percentage of time on 4G: %.1f%%", pct4g));
            else if ((pct3g > 50.0) && (pct3g <= 100.0))
              typeView.setText(String.format("Percentage of time on 3G: %.1f%%", pct3g));
            else if ((pct2g > 50.0) && (pct2g <= 100.0))
              typeView.setText(String.format("Percentage of time on 2G: %.1f%%", pct2g));
            else if ((pctCdma > 50.0) && (pctCdma <= 100.0))
              typeView.setText(String.format("Percentage of time on CDMA: %.1f%%", pctCdma));
            else
              typeView.setText("");
          }
        }
      }
    }
    catch (Exception ex)
    {
    }

    try
    {
      // The right bar follows the same percentage scheme but takes its colours from resources, and
      // its label names the second SIM's previous cell.
      if (((dualMode == true) || (displayMode == 2)) && dualTotalCount > 0)
      {
        float dualGoodPct = (dualSignalCounts.goodTime * 100.0F) / dualTotalCount;
        float dualFairPct = (dualSignalCounts.fairTime * 100.0F) / dualTotalCount;
        float dualPoorPct = (dualSignalCounts.poorTime * 100.0F) / dualTotalCount;

        DataPoint[] graphData = new DataPoint[]{
          new DataPoint(0, 0),
          new DataPoint(1, dualPoorPct),
          new DataPoint(2, dualFairPct),
          new DataPoint(3, dualGoodPct)
        };

        rightSeries = new BarGraphSeries<DataPoint>(graphData);
        rightSeries.setValueDependentColor(new ValueDependentColor<DataPoint>()
        {
          @Override
          public int get(DataPoint data)
          {
            if (data.getX() == 1)
              return ContextCompat.getColor(MainActivity.appContext, R.color.red2);
            else if (data.getX() == 2)
              return ContextCompat.getColor(MainActivity.appContext, R.color.yellow2);
            else if (data.getX() == 3)
              return ContextCompat.getColor(MainActivity.appContext, R.color.green2);
            else
              return Color.LTGRAY;
          }
        });

        rightSeries.setSpacing(50);
        graph.addSeries(rightSeries);

        CellInfo2 dualCell = SignalState.history.getPreviousSecondaryCell();

        rightBarLabel.setVisibility(View.VISIBLE);
        rightBarLabel.setText(String.format("Right bar: %s [2]", dualCell.operatorKey));
      }
    }
    catch (Exception ex)
    {
    }

    try
    {
      // Bounds are set again after the series change so the graph keeps the fixed 0.5 to 3.5 by 0
      // to 100 window set up in onResume.
      graph.getViewport().setMinX(0.5d);
      graph.getViewport().setMaxX(3.5d);

      graph.getViewport().setMinY(0d);
      graph.getViewport().setMaxY(100d);
    }
    catch (Exception ex)
    {
    }
  }


  /**
   * Rebuilds the list newest first from the 250-slot CellHistory log, where logWriteIndex is the
   * next slot to be written. Below 250 entries only the slots before the write index are listed.
   * Once the log is full it wraps, e.g. with logWriteIndex 10 the rows come from slots 9 down to 0
   * and then 249 down to 15.
   */
  private void updateRecentList()
  {
    try
    {
      statsRows.clear();

      // An empty log shows a single "None" row.
      if (CellHistory.logCount == 0)
      {
        addRecentRow("None");
      }
      else if (CellHistory.logCount < 250)
      {
        for (int line = CellHistory.logWriteIndex - 1; line >= 0; line--)
        {
          addRecentRow(CellHistory.logLines[line]);
        }
      }
      else
      {
        // The log has wrapped: list newest to oldest, skipping the slots just after the write index

        for (int line = CellHistory.logWriteIndex - 1; line >= 0; line--)
        {
          addRecentRow(CellHistory.logLines[line]);
        }

        for (int line = 249; line >= CellHistory.logWriteIndex + 5; line--)
        {
          addRecentRow(CellHistory.logLines[line]);
        }
      }
    }
    catch (Exception ex)
    {
    }
  }


  /**
   * Notifies after every row, so the list redraws once per added line. The row is added before the
   * notify, so it stays in the list even when statsAdapter is still null and the notify throws.
   */
  private static void addRecentRow(String line)
  {
    try
    {
      HashMap item = new HashMap();
      item.put("line1", line);
      statsRows.add(item);
      statsAdapter.notifyDataSetChanged();
    }
    catch (Exception ex)
    {
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(R.layout.fragment_statistics, container, false);

    try
    {
      // If DeviceInfo throws, both fields keep their defaults of false and 0, which gives the
      // single layout.
      DeviceInfo deviceInfo = new DeviceInfo(MainActivity.currentActivity, MainActivity.appContext);
      dualMode = deviceInfo.dualSim;
      displayMode = deviceInfo.simState;
    }
    catch (Exception ex)
    {
    }

    return rootView;
  }


  @Override
  public void onResume()
  {
    super.onResume();

    pct5g = 0;
    pct4g = 0;
    pct3g = 0;
    pctCdma = 0;
    pct2g = 0;

    try
    {
      startTimeView = rootView.findViewById(R.id.starttime);
      handoverView = rootView.findViewById(R.id.cell_handovers);
      changesView = rootView.findViewById(R.id.cell_changes);
      typeView = rootView.findViewById(R.id.cell_type);
      leftBarLabel = rootView.findViewById(R.id.series1);
      rightBarLabel = rootView.findViewById(R.id.series2);
    }
    catch (Exception ex)
    {
    }

    try
    {
      // In single-SIM mode the bar labels start hidden; updateGraphs makes them visible only when
      // it draws the dual layout.
      if (dualMode == false)
      {
        leftBarLabel.setVisibility(View.GONE);
        rightBarLabel.setVisibility(View.GONE);
      }
    }
    catch (Exception ex)
    {
    }

    try
    {
      graph = rootView.findViewById(R.id.graph_statistics);

      graph.getGridLabelRenderer().setNumVerticalLabels(3);
      graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);

      // Manual bounds fix the x window to the three bars and the y window to 0 to 100 percent,
      // instead of scaling to the data.
      graph.getViewport().setXAxisBoundsManual(true);
      graph.getViewport().setYAxisBoundsManual(true);

      graph.getViewport().setMinX(0.5d);
      graph.getViewport().setMaxX(3.5d);

      graph.getViewport().setMinY(0d);
      graph.getViewport().setMaxY(100d);

      graph.setTitle("Percentage of time vs signal strength level");
    }
    catch (Exception ex)
    {
    }

    try
    {
      statsAdapter = new SimpleAdapter(MainActivity.appContext, statsRows, R.layout.main_item_one_line_row,
        new String[]{"line1"}, new int[]{R.id.text1});

      final ListView list = rootView.findViewById(R.id.list);
      list.setAdapter(statsAdapter);
    }
    catch (Exception ex)
    {
    }

    // The loop runs on the main thread because updateLabels changes views. It updates once right
    // away and then every 10 seconds until onPause removes it.
    handler = new Handler();

    updateTask = new Runnable()
    {
      @Override
      public void run()
      {
        if (!running)
          return;

        try
        {
          updateLabels();
        }
        catch (Exception ex)
        {
        }

        handler.postDelayed(this, 10000);
      }
    };

    // running must be true before the first post, or the task returns without rescheduling and the
    // loop never starts.
    running = true;
    handler.postDelayed(updateTask, 0);
  }


  @Override public void onPause()
  {
    running = false;
    if (handler != null)
      handler.removeCallbacks(updateTask);
    super.onPause();
  }


  /**
   * Splits milliseconds into days, hours, minutes and seconds, each step subtracting what the
   * larger unit used. Days appear only when nonzero, hours only when there are days or hours, and
   * minutes and seconds always appear. E.g. 90061000 gives "Duration of statistics: ", a new line
   * and "  1 day 1 hour 1 min 1 sec", while 0 gives "Duration of statistics: 0 min 0 sec".
   */
  public static String formatDuration(long duration)
  {
    // Negative input is rejected before the try block, so this exception reaches the caller;
    // updateLabels catches it.
    if (duration < 0)
      throw new IllegalArgumentException("Duration must be greater than zero!");

    StringBuilder sb = new StringBuilder(64);

    try
    {
      long days = TimeUnit.MILLISECONDS.toDays(duration);
      duration -= TimeUnit.DAYS.toMillis(days);

      long hours = TimeUnit.MILLISECONDS.toHours(duration);
      duration -= TimeUnit.HOURS.toMillis(hours);

      long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
      duration -= TimeUnit.MINUTES.toMillis(minutes);

      long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);

      sb.append("Duration of statistics: ");

      if (days > 0)
        sb.append("\n  ").append(days).append(days == 1 ? " day " : " days ");

      if (days != 0 || hours > 0)
      {
        sb.append(hours).append(hours == 1 ? " hour " : " hours ");
      }

      sb.append(minutes).append(" min ");
      sb.append(seconds).append(" sec");
    }
    catch (Exception ex)
    {
    }

    return (sb.toString());
  }
}
