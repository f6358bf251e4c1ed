/*
 * Shows a live list of signal readings. A background NetworkPoller thread builds a signal report
 * about once a second and flags changes. A main-thread Handler loop runs every 500 ms and rebuilds
 * the shared rows list from that report when a change is flagged. The two sides share
 * currentSignals and the refreshPending and refreshing flags: the poller waits while either flag
 * is set so it never swaps the report during a rebuild, and refreshRows clears both when done.
 * onResume starts both loops and onPause stops them by clearing running.
 */
package com.velrilia.andsignal;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class NetworkFragment extends androidx.fragment.app.Fragment
{
  /**
   * Static, so it holds the last hint given to any instance; the poller polls on every cycle while
   * it is true and only on every fifth cycle otherwise.
   */
  private static boolean visibleToUser = false;

  View rootView;

  static private SimpleAdapter adapter;
  /**
   * Static backing list of the adapter, each map holding the keys format, line1 and line2; it is
   * cleared and refilled only by refreshRows on the main thread.
   */
  static ArrayList<HashMap<String, String>> rows = new ArrayList();
  Handler handler;
  Runnable updateTask;

  volatile boolean running = false;
  /** The poller of the latest resume; an older one ends when it sees another here. */
  volatile NetworkPoller poller;

  private int updateCount = 0;
  private int pollCount = 0;
  private volatile boolean refreshPending = false;
  private volatile boolean refreshing = false;

  /**
   * Latest report from the poller; previousSignals holds a clone of the report before it and is
   * used only to detect changes.
   */
  private ReportRow[] currentSignals = new ReportRow[25];
  private ReportRow[] previousSignals = new ReportRow[25];


  /**
   * Appends one row map without notifying; refreshRows notifies once after the whole rebuild.
   */
  private static void addRow(String format, String line1, String line2)
  {
    try
    {
      HashMap item = new HashMap();
      item.put("format", format);
      item.put("line1", line1);
      item.put("line2", line2);

      rows.add(item);
    }
    catch (Exception ex)
    {
    }
  }


  /**
   * Runs on each 500 ms tick and does nothing unless the poller set refreshPending. refreshing
   * stays set during the rebuild to hold the poller back. Both flags are cleared on success and in
   * the catch, since leaving either one set would keep the poller waiting for as long as running
   * stays true.
   */
  private void refreshRows()
  {
      try
      {
        if (refreshPending)
        {
          refreshing = true;
          rows.clear();

          if (currentSignals != null)
          {
            for (int r = 0; r < currentSignals.length; r++)
            {
              // Null slots are skipped, so the list has one row per non-null signal, in array
              // order.
              if (currentSignals[r] != null)
              {
                addRow(currentSignals[r].style, currentSignals[r].label, currentSignals[r].value);
              }
            }

            // Notified even with no non-null signals, so the cleared list shows no old rows.
            adapter.notifyDataSetChanged();
          }

          refreshPending = false;
          refreshing = false;
        }
      }
      catch (Exception ex)
      {
        refreshPending = false;
        refreshing = false;
      }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(R.layout.fragment_network, container, false);
    return rootView;
  }


  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
    visibleToUser = isVisibleToUser;
  }


  /**
   * Sleeps in 100 ms steps so that clearing running ends the wait within about 100 ms; a timeout
   * of 1000 means at most ten sleeps.
   */
  void waitWhileRunning(int timeoutMs)
  {
    while (running && timeoutMs > 0)
    {
      SystemClock.sleep(100);
      timeoutMs -= 100;
    }
  }


  @Override
  public void onResume()
  {
    super.onResume();

    // Counters restart at zero on each resume, so the first poll always runs (0 % 5 == 0) and
    // forces a refresh (0 % 20 == 0) when the report has rows.
    updateCount = 0;
    pollCount = 0;
    refreshPending = false;
    refreshing = false;

    try
    {
      adapter = new SimpleAdapter(MainActivity.appContext, rows, R.layout.network_item_two_item_row,
        new String[]{"format", "line1", "line2"}, new int[]{R.id.format, R.id.text1, R.id.text2}) {

        // Always inflates a fresh view and ignores convertView. Rows with format Heading get the
        // header layout showing line1 only. Other rows show line1 and line2: line2 is white for
        // FullWidth and any unknown format, and orange or red for the two coloured formats.
        // matches() is a whole-string regex match, which for these plain words is the same as
        // equality. A null item or any exception falls back to SimpleAdapter's own binding through
        // the key-to-id mapping above.
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
          try
          {
            HashMap<String, String> item = rows.get(position);

            if (item != null)
            {
              if (item.get("format").matches("Heading"))
              {
                LayoutInflater inflater = (LayoutInflater) MainActivity.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.main_item_header, parent, false);
                TextView text1 = v.findViewById(R.id.text1);
                if (text1 != null)
                  text1.setText(item.get("line1"));
                return v;
              }

              LayoutInflater inflater = (LayoutInflater) MainActivity.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              View v = inflater.inflate(R.layout.network_item_two_item_row, parent, false);

              if (v != null)
              {
                TextView val1 = v.findViewById(R.id.val1);
                if (val1 != null)
                  val1.setText(item.get("line1"));

                TextView val2 = v.findViewById(R.id.val2);
                if (val2 != null)
                {
                  if (!item.get("format").matches("Heading"))
                  {
                    int color = Color.WHITE;

                    if (!item.get("format").matches("FullWidth"))
                    {
                      // Orange
                      if (item.get("format").matches("FullWidthOrangeValue"))
                        color = -1445619;
                      else if (item.get("format").matches("FullWidthRedValue"))
                        color = Color.RED;
                    }

                    val2.setTextColor(color);
                    val2.setText(item.get("line2"));
                  }
                  else
                  {
                    val2.setVisibility(View.GONE);
                  }
                }
              }

              return v;
            }

            return super.getView(position, convertView, parent);
          }
          catch (Exception ex)
          {
            return super.getView(position, convertView, parent);
          }
        }
      };

      final ListView list = rootView.findViewById(R.id.list);
      list.setAdapter(adapter);

      // Set before both loops start, because the first Handler tick and the poller each exit at
      // once while running is false.
      running = true;

      handler = new Handler();
      updateTask = new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            if (!running)
              return;

            refreshRows();
            updateCount++;
          }
          catch (Exception ex)
          {
          }

          // Reposted even after an exception, so one failed refresh does not end the loop; only
          // removeCallbacks in onPause does.
          handler.postDelayed(this, 500);
        }
      };

      handler.postDelayed(updateTask, 0);

      // Replacing poller makes any thread left from an earlier resume exit at its next check of
      // poller == this.
      poller = new NetworkPoller();
      new Thread(poller).start();
    }
    catch (Exception ex)
    {
    }
  }


  /**
   * Clearing running stops the poller thread within one cycle; the handler loop is removed at
   * once.
   */
  @Override public void onPause()
  {
    running = false;
    if (handler != null)
      handler.removeCallbacks(updateTask);
    super.onPause();
  }


  @Override public void onDestroy()
  {
    super.onDestroy();
  }


  public class NetworkPoller implements Runnable
  {
    @Override
    public void run()
    {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

      while (running && poller == this)
      {
        // Waits until the main thread has used the last flagged change, so currentSignals is not
        // replaced while refreshRows reads it.
        while ((refreshPending || refreshing) && running)
          SystemClock.sleep(100);

        // Rechecked after the wait because onPause or a newer resume may have happened during it.
        if (!running || poller != this)
          return;

        try
        {
          // While the fragment is hidden, only every fifth cycle polls, about once each five
          // seconds given the one-second wait.
          if (visibleToUser || (pollCount % 5) == 0)
          {
            if (MainActivity.isAndsignalBuild() || MainActivity.isProBuild())
            {
              if (currentSignals == null)
                previousSignals = null;
              else
                previousSignals = currentSignals.clone();

              currentSignals = SignalReport.buildPhoneReport(MainActivity.currentActivity, MainActivity.appContext, true);

              // If the counts differ, or any field has a different value, then set refresh pending

              if (currentSignals.length != previousSignals.length)
              {
                refreshPending = true;
              }
              else
              {
                for (int i = 0; i < currentSignals.length; i++)
                {
                  // Slots are compared by value only. A slot counts as changed if it becomes null,
                  // stops being null, or its value string differs, e.g. value "a" becoming "b"; a
                  // change in label or style alone does not set refreshPending.
                  if (currentSignals[i] == null ? previousSignals[i] != null :
                      (previousSignals[i] == null ||
                       !currentSignals[i].value.equals(previousSignals[i].value)))
                  {
                    refreshPending = true;
                    break;
                  }
                }
              }

              // Always refresh every now and then

              if ((pollCount % 20) == 0 && currentSignals.length > 0)
                refreshPending = true;
            }
          }

          // Counted on every cycle, polled or not. Cycles 0, 20, 40 and so on are multiples of 5,
          // so they poll even when hidden and force a rebuild in both states.
          pollCount++;
        }
        catch (Exception ex)
        {
        }

        waitWhileRunning(1000);
      }
    }
  }
}
