/*
 * Gathers the runtime permissions still missing and writes a rationale text for each. These are
 * fine location, background location on API 29 and later, and READ_PHONE_STATE for two builds
 * chosen by MainActivity checks. The list and text are shown in a dialog, and OK hands the list to
 * the system request with code 12. The list, the text and the cancel flag are static, so the
 * dialog listeners read whatever the latest requestPermissions call left. The request result
 * arrives in the activity's own callback, where isPermissionRequestResult recognises the code.
 * checkLocationPermission separately reports and caches whether fine location is held.
 */
package com.velrilia.andsignal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;

public class PermissionHandler {

    public boolean locationGranted = false;
    /**
     * Set true only by the dialog's Cancel button, and reset to false each time a dialog is about
     * to be shown.
     */
    public static boolean permissionDenied = false;
    /**
     * Filled by requestPermissions and read later by the OK listener, after the method has
     * returned.
     */
    private static String[] requestedPermissions;
    private static String rationaleMessage = "";
    /**
     * Kept so the OK listener can pass it to the system request.
     */
    private Activity activity;

    public void requestPermissions(Activity activity, boolean prompt) {
        int permissionCount = 0;
        // Four slots hold the at most three permissions added below. Slots left unused are cut
        // off before the dialog, as the system request takes no empty names.
        requestedPermissions = new String[4];
        requestedPermissions[0] = "";
        requestedPermissions[1] = "";
        requestedPermissions[2] = "";
        requestedPermissions[3] = "";

        // With prompt false, the array is left as four empty strings and no dialog is shown.
        if (!prompt) return;

        // Below API 23 nothing is requested, since permissions are granted at install.
        if (Build.VERSION.SDK_INT >= 23) {

            rationaleMessage = "";

            // Location
            if (ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {

                requestedPermissions[permissionCount] = "android.permission.ACCESS_FINE_LOCATION";
                permissionCount ++;

                if (Build.VERSION.SDK_INT >= 29) {
                    rationaleMessage += "\n- The \"Location\" permission is needed to access cell signal information.";
                }
                else {
                    rationaleMessage += "\n- The \"Location\" permission is needed to access cell signal information.\n\n";
                }


                // Background location is considered only when fine location is also missing. On 29
                // and later the text always ends with a blank line (added below), whether or not
                // background location was added.
                if (Build.VERSION.SDK_INT >= 29) {
                    if (ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {

                        requestedPermissions[permissionCount] = "android.permission.ACCESS_BACKGROUND_LOCATION";
                        permissionCount ++;

                        if (Build.VERSION.SDK_INT >= 30) {
                            rationaleMessage += " Options:";
                            rationaleMessage += "\n    - \"While using the app\"";
                            rationaleMessage += "\n    - \"Only this time\" (temporarily)";
                            rationaleMessage += "\nTo get signal statistics while the app is also in the background, \"Allow all the time\" can be selected in Android settings (Apps - Phone Signal - Permissions - Location).";
                        }
                        else {
                            rationaleMessage += "\n    \"Allow all the time\" enables cell signal information statistics to be collected (and later graphed) while the app is being used and while it is in the background.";
                            rationaleMessage += "\n    \"Allow only while using the app\" enables cell signal information statistics to only be collected while the app is being used.";
                        }
                    }
                    rationaleMessage += "\n\n";
                }
            }

            // READ_PHONE_STATE
            if (MainActivity.isAndsignalBuild() || MainActivity.isProBuild()) {
                if (ActivityCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {

                    requestedPermissions[permissionCount] = "android.permission.READ_PHONE_STATE";
                    permissionCount ++;

                    if (Build.VERSION.SDK_INT <= 28) {
                        rationaleMessage += "- The \"Manage phone\" permission allows additional network connection and phone identity information to be displayed (optional).\n";
                    }
                    else {
                        rationaleMessage += "- The \"Manage phone\" permission allows additional network connection information to be displayed (optional).\n";
                    }
                }
            }

            // For example, if only READ_PHONE_STATE is missing, permissionCount is 1 and the array
            // becomes just that one name.
            requestedPermissions = Arrays.copyOf(requestedPermissions, permissionCount);

            // Show dialog
            if (permissionCount > 0) {
                try {
                    // Stored before the dialog opens, because the OK listener reads it later.
                    this.activity = activity;
                    permissionDenied = false;

                    new AlertDialog.Builder(activity)
                            .setMessage("Permissions will be requested:\n" + rationaleMessage)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Request code 12 identifies this permission request
                                        ActivityCompat.requestPermissions(PermissionHandler.this.activity, PermissionHandler.requestedPermissions, 12);
                                    } catch (Exception e) {
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    permissionDenied = true;
                                }
                            })
                            .create().show();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Caches the answer in locationGranted as well as returning it. Below API 23 the result is
     * always true.
     */
    public boolean checkLocationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) {
            // Permissions are granted at install on API < 23
            locationGranted = true;
            return true;
        }
        else if (ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            locationGranted = true;
            return true;
        }
        locationGranted = false;
        return false;
    }

    /**
     * Decides by request code alone. The permission names and grant results are not examined, so a
     * fully denied request still returns true.
     */
    public static boolean isPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 12) {
            return true;
        }
        return false;
    }
}
