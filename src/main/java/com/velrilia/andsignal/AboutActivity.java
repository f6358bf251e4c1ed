/*
 * Shows the about screen with the app title and adds notes for the current build and device, with
 * buttons that close it or open pages in a browser. onCreate colours the status bar, writes
 * MainActivity.getAppTitle into the version label and shows the phone-explainer link only on
 * non-pro builds. On SDK 29 and up it appends one location note to the overview text. The click
 * handlers are bound by name from the layout and start ACTION_VIEW intents or delegate to
 * MainActivity.openWebsite.
 */
package com.velrilia.andsignal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AboutActivity extends AppCompatActivity {
    /**
     * Holds the application context once onCreate has run and is null before that; the location
     * checks below read it.
     */
    static public Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        appContext = getApplicationContext();

        // Any exception from the window styling is ignored, so the text setup below still runs.
        try
        {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        catch (Exception e) {}

        // One catch covers all the text changes, so a failure part way, such as a missing view,
        // skips the remaining notes.
        try
        {
            ((TextView)findViewById(R.id.about_version)).setText(MainActivity.getAppTitle(getApplicationContext()));

            if (!MainActivity.isProBuild())
                findViewById(R.id.how_a_phone_works).setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= 29) //Android 10 needs Location turned on and the location permission granted
            {
                boolean hasLocationPermission = (ActivityCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED);
                // Location being off is tested first, so when Location is off and the permission
                // is also missing only the settings note is shown.
                if (!MainActivity.isLocationEnabled(appContext))
                    ((TextView)findViewById(R.id.about_overview)).append("\nPlease note that due to a change in Android 10, Location needs to be turned on in settings to display some signal information.");
                else if (!hasLocationPermission)
                    ((TextView)findViewById(R.id.about_overview)).append("\nPlease note that due to a change in Android 10, the Location permission needs to be granted to display signal information.");
            }
        }
        catch (Exception e) {}
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public void clickedBack(View view)
    {
        finish();
    }

    /**
     * Any exception thrown while opening the site is ignored and the screen stays open.
     */
    public void ButtonOnlineInstructions(View view) {
        try {
            MainActivity.openWebsite(this);
        }
        catch (Exception e) {}
    }

    /**
     * If no installed app can handle the view intent, the exception is swallowed and nothing
     * happens.
     */
    public void ButtonOnlineLicense(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://signalapp.example/phone-signal-license/")));
        }
        catch (Exception e) {}
    }

    /**
     * This button is only visible on non-pro builds, since onCreate reveals it only there.
     */
    public void howAPhoneWorksView(View view) {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://signalapp.example/android-phone-information/how-a-cell-phone-works/")));
        }
        catch (Exception e) {}
    }
}
