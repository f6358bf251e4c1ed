/*
 * Counts app launches in SharedPreferences and sets shouldShowPrompt once enough launches and
 * enough days since the first launch have passed. startAsyncCheck runs that update on a new
 * background thread through RateTask, so shouldShowPrompt becomes true later, on another thread.
 * setDontShowAgain stores a flag that stops all further counting. The preference file depends on
 * the build MainActivity reports, and other builds leave the preferences untouched.
 */
package com.velrilia.andsignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;

public class RatingHelper {

    public int launchThreshold = 3;
    public long daysUntilPrompt = 2L;
    public boolean shouldShowPrompt = false;
    /**
     * Stays -1 until a launch has been counted. It is static, so it is shared by every instance.
     */
    public static int lastLaunchCount = -1;

    public void startAsyncCheck(Context context) {
        new Thread(new RateTask(context)).start();
    }

    public void updateLaunchState(Context context) {
        try {
            String preferenceName = "";
            SharedPreferences rrPref = null;
            if (MainActivity.isProBuild()) preferenceName = "apprater_andsignalpro";
            else if (MainActivity.isAndsignalBuild()) preferenceName = "apprate_andsignal";
            else return;

            rrPref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            // After the flag is set, launches are no longer counted and the prompt is never
            // flagged.
            if (rrPref.getBoolean("dontshowagain", false)) {
                return;
            }

            SharedPreferences.Editor editor = rrPref.edit();

            long launch_count = rrPref.getLong("launch_count", 0);
            launch_count = launch_count + 1;
            editor.putLong("launch_count", launch_count);
            // For example, a stored count of 2 becomes 3 and is saved and mirrored here.
            lastLaunchCount = (int) launch_count;

            Long date_firstLaunch = rrPref.getLong("date_firstlaunch", 0);
            // The first-launch time is written only once, when no time has been stored yet (0).
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            // Wait at least launchThreshold launches to give the user a chance to try the app
            if (launch_count >= launchThreshold) {
                // Wait for at least daysUntilPrompt before prompting
                if (System.currentTimeMillis() >= date_firstLaunch + (daysUntilPrompt * 24 * 60 * 60 * 1000)) {
                    // daysUntilPrompt is long, so the millisecond product is computed as long: 2
                    // days gives 172,800,000. A third launch made three days after the first sets
                    // the flag. Nothing here sets it back to false.
                    shouldShowPrompt = true;
                }
            }

            // apply() saves the count and first-launch time together, in the background.
            editor.apply();
        }
        catch (Exception ex){
        }
    }

    public void setDontShowAgain(Context context){
        try {
            String preferenceName = "";
            if (MainActivity.isProBuild()) preferenceName = "apprater_andsignalpro";
            else if (MainActivity.isAndsignalBuild()) preferenceName = "apprate_andsignal";
            else return;

            SharedPreferences.Editor editor = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
            if (editor != null) {
                editor.putBoolean("dontshowagain", true);
                editor.apply();
            }
        }
        catch (Exception ex) {}
    }


    /**
     * A non-static inner class, so run() can call the outer instance's updateLaunchState.
     */
    public class RateTask implements Runnable {

        Context context;

        public RateTask(Context context) {
            this.context = context;
        }

        public void run() {
            try {
                // Lowers the thread's priority before touching preferences. Failures are only
                // logged.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                updateLaunchState(context);
            }
            catch (Exception ex) {
                Log.d("RateApp", Log.getStackTraceString(ex));
            }
        }
    }
}
