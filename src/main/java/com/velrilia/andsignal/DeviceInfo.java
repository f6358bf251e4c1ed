/*
 * Collects the telephony details of the device in one pass when the object is built, and stores
 * them in public fields that callers read directly: phone type, whether READ_PHONE_STATE is held,
 * IMEI or MEID and subscriber id, slot count, per-slot SIM states, and operator and country for a
 * single GSM SIM. The constructor picks its path by API level. On 23 and later it uses the
 * platform slot calls, reading identity only up to 28. Earlier releases go through vendor methods
 * found by reflection via invokeStringMethod and invokeIntMethod. refreshSimState later repeats
 * only the SIM-state part and reuses the TelephonyManager, phoneType, phoneCount, dualSim and ids
 * the constructor left behind.
 */
package com.velrilia.andsignal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;

final public class DeviceInfo {
    /**
     * Kept for refreshSimState. It stays null when the service is missing, and phoneType then
     * stays at its default, so refreshSimState returns before using it.
     */
    TelephonyManager telephonyManager = null;

    /**
     * Default 0 is TelephonyManager.PHONE_TYPE_NONE. Any early return in the constructor therefore
     * also makes refreshSimState a no-op.
     */
    public int phoneType = 0;
    public boolean hasPhoneStatePermission = false;
    public String deviceIdLabel = "";  // IMEI or MEID based on phone type
    public String subscriberIdLabel = "";
    public boolean dualSim = false;     // If device supports more than one SIM
    public int phoneCount = 0;          // Number of SIM slots according to OS
    public int activeSimCount = 0;      // How many SIMs are present
    public String deviceId = "";
    public String subscriberId = "";    // IMSI for GSM SIMs
    public int simState = 0;    // Of first SIM if dualSim
    public String simStateLabel = "";
    public String simOperatorName = "";
    public String simCountryCode = "";
    public String simCountryName = "";
    public String secondDeviceId = "";
    /**
     * Reset to 0, which is SIM_STATE_UNKNOWN. That value is what sends the SIM-state logic to the
     * reflective fallback and into the dual SIM demotion checks.
     */
    public int secondSimState = 0;
    public String secondSimStateLabel = "";
    public String secondaryDeviceLabel = "";
    public String secondarySubscriberId = "";
    public String secondarySimOperator = "";

    /**
     * activity is only used for the permission check. context supplies the telephony service and
     * the reflective lookups.
     */
    public DeviceInfo(Activity activity, Context context){
        telephonyManager = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
        // No telephony service: every field keeps its default.
        if (telephonyManager == null) return;

        phoneType = telephonyManager.getPhoneType();
        // No radio: nothing else is read, and phoneType NONE also stops refreshSimState.
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) return;

        // On API 23+ READ_PHONE_STATE has to be granted at runtime before phone identity can be read
        boolean canReadPhoneState;
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                hasPhoneStatePermission = false;
                canReadPhoneState = false;
            }
            else {
                canReadPhoneState = true;
            }
        }
        else{
            canReadPhoneState = true;
        }
        // Both branches above end with the two flags equal, so this single assignment is the value
        // that matters.
        hasPhoneStatePermission = canReadPhoneState;
        deviceIdLabel = "IMEI";
        // CDMA handsets report an MEID. GSM and every other phone type use the IMEI label.
        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) deviceIdLabel = "MEID";
        subscriberIdLabel = "Subscriber id";
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) subscriberIdLabel = "IMSI";
        deviceId = "";
        if (canReadPhoneState) {
            try {
                // API 26 to 28 uses getMeid or getImei by phone type, and below 26 uses
                // getDeviceId. On 29 and later no call is made and deviceId stays "". For example,
                // SDK 30 skips both branches.
                if (Build.VERSION.SDK_INT >= 26) {
                    if (Build.VERSION.SDK_INT <= 28) {
                        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                            deviceId = telephonyManager.getMeid();
                        }
                        else {
                            deviceId = telephonyManager.getImei();
                        }
                    }
                }
                else {
                    deviceId = telephonyManager.getDeviceId();
                }
            }
            catch (Exception ex) {
                // Any failure, including a missing permission, leaves the id empty rather than
                // aborting construction.
                deviceId = "";
            }

            try {
                // Only attempted up to API 28. On later releases subscriberId keeps its field
                // default "".
                if (Build.VERSION.SDK_INT <= 28) {
                    subscriberId = telephonyManager.getSubscriberId();
                }
            }
            catch (Exception ex) {
                subscriberId = "";
            }
        }

        // Set default values
        secondDeviceId = "";
        // deviceId from the single-slot read above is kept. Only the second-slot and count values
        // are reset.
        phoneCount = 0;
        dualSim = false;

        // Try and get a second IMEI or dual sim info
        if (Build.VERSION.SDK_INT >= 23){
            // Only a count of exactly 2 marks dualSim. A count above 2 leaves dualSim false, but
            // phoneCount >= 2 still triggers the per-slot state reads below.
            phoneCount = telephonyManager.getPhoneCount();
            if (phoneCount == 2){
                dualSim = true;
                // With two slots, the subscriber id read once above is dropped.
                subscriberId = "";
                if (canReadPhoneState) {
                    try {
                        // Same version split as the single-slot read, now by slot index 0 and 1.
                        // On 29 and later both ids stay as they were ("" from above).
                        if (Build.VERSION.SDK_INT >= 26) {
                            if (Build.VERSION.SDK_INT <= 28) {
                                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                                    deviceId = telephonyManager.getMeid(0);
                                    secondDeviceId = telephonyManager.getMeid(1);
                                }
                                else {
                                    deviceId = telephonyManager.getImei(0);
                                    secondDeviceId = telephonyManager.getImei(1);
                                }
                            }
                        }
                        else if (Build.VERSION.SDK_INT >= 23) {
                            deviceId = telephonyManager.getDeviceId(0);
                            secondDeviceId = telephonyManager.getDeviceId(1);
                        }
                        // A slot without an id reads as null, which is kept as empty.
                        if (deviceId == null) deviceId = "";
                        if (secondDeviceId == null) secondDeviceId = "";
                    } catch (Exception ex) {
                        deviceId = "";
                        secondDeviceId = "";
                    }
                }
            }
        }
        else if (canReadPhoneState) {  // Before API 23: try vendor specific methods via reflection
            try {
                // The "Gemini" name is tried first. If either index fails, both ids are re-read
                // with getDeviceId(int). invokeStringMethod gives "" for a null result and throws
                // for any failure.
                deviceId = invokeStringMethod(context, "getDeviceIdGemini", 0);
                secondDeviceId = invokeStringMethod(context, "getDeviceIdGemini", 1);
                subscriberId = "";
            } catch (ReflectiveLookupException e1) {
                secondDeviceId = "";
                try {
                    deviceId = invokeStringMethod(context, "getDeviceId", 0);
                    secondDeviceId = invokeStringMethod(context, "getDeviceId", 1);
                    // An empty first id, or a second id equal to the first, means the second
                    // lookup did not find a separate slot, so it is discarded.
                    if (deviceId.length() == 0 || deviceId.equals(secondDeviceId)) { // Same Device id number for both
                        secondDeviceId = "";
                    }

                } catch (ReflectiveLookupException e2) {
                    deviceId = "";
                    secondDeviceId = "";
                    e2.printStackTrace();
                }
            }

            // The slot count comes from which ids were found. A non-empty second id gives 2 and
            // dual SIM. Only a first id gives 1. Neither leaves phoneCount at 0.
            if (secondDeviceId != null && secondDeviceId.length() > 0) {
                phoneCount = 2;
                dualSim = true;
            }
            else if (deviceId != null && deviceId.length() > 0) {
                phoneCount = 1;
                dualSim = false;
            }
        }

        // Default
        simState = telephonyManager.getSimState();
        // This whole-device state is the default. The per-slot reads below may overwrite it.
        simStateLabel = simStateToString(simState);
        secondSimState = 0;
        secondSimStateLabel = "";

        if (phoneCount >= 2) {
            // Second SIM info
            try {
                // getSimState(int) is used only on 26 and later. If it throws, the trace is
                // printed and secondSimState stays 0 (UNKNOWN), which lets the next block retry.
                if (Build.VERSION.SDK_INT >= 26){
                    simState = telephonyManager.getSimState(0);
                    simStateLabel = simStateToString(simState);
                    secondSimState = telephonyManager.getSimState(1);
                    secondSimStateLabel = simStateToString(secondSimState);
                }
            }
            catch(Exception ex){ ex.printStackTrace(); }

            try {
                // The reflective route runs below 26, or whenever slot 1 still reads UNKNOWN. If
                // getSimStateGemini fails part way, simState may already be overwritten, and the
                // plain getSimState(int) retry then assigns all four values again. If both fail,
                // the values above stand.
                if (Build.VERSION.SDK_INT < 26 || secondSimState == TelephonyManager.SIM_STATE_UNKNOWN) {
                    simState = invokeIntMethod(context, "getSimStateGemini", 0);
                    simStateLabel = simStateToString(simState);
                    secondSimState = invokeIntMethod(context, "getSimStateGemini", 1);
                    secondSimStateLabel = simStateToString(secondSimState);
                }
            } catch (ReflectiveLookupException e1) {
                try {
                    simState = invokeIntMethod(context, "getSimState", 0);
                    simStateLabel = simStateToString(simState);
                    secondSimState = invokeIntMethod(context, "getSimState", 1);
                    secondSimStateLabel = simStateToString(secondSimState);
                } catch (ReflectiveLookupException e2) {
                    e2.printStackTrace();
                }
            }
        }

        // Reset SIM and secondary SIM info
        simOperatorName = "";
        simCountryCode = "";
        simCountryName = "";
        secondaryDeviceLabel = "";
        secondarySubscriberId = "";
        secondarySimOperator = "";

        // Sim info
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM && !dualSim) {
            simOperatorName = telephonyManager.getSimOperatorName();
            // The ISO code is upper-cased before the country name lookup, so "us" becomes "US".
            simCountryCode = telephonyManager.getSimCountryIso().toUpperCase();
            simCountryName = CellKeyFactory.getCountryName(simCountryCode);
        }

        // A slot counts unless it is ABSENT, so UNKNOWN or locked states count as present. For
        // example, dual SIM with slot 0 READY and slot 1 ABSENT gives 1.
        activeSimCount = 0;
        if (simState != TelephonyManager.SIM_STATE_ABSENT) ++activeSimCount;
        if (dualSim && secondSimState != TelephonyManager.SIM_STATE_ABSENT) ++activeSimCount;

        // Don't show subscriber id for Dual SIM first sim if second is available
        if (dualSim && activeSimCount >= 2) {
            subscriberIdLabel = "";
            subscriberId = "";
        }

        if (dualSim) {
            // Same or missing second device id with unknown second SIM state: treat as single SIM
            if ((secondSimState == TelephonyManager.SIM_STATE_UNKNOWN && deviceId.equals(secondDeviceId)) || (secondSimState == TelephonyManager.SIM_STATE_UNKNOWN && secondDeviceId.length() == 0)) {
                dualSim = false;
                // Only one SIM can remain counted once dual SIM is dropped.
                if (activeSimCount >= 2) activeSimCount = 1;
                // secondSimState keeps its value; only its label and the second-slot strings are
                // cleared. The secondary* fields are only ever set to "" in this class.
                secondDeviceId = "";
                secondSimStateLabel = "";
                secondarySubscriberId = "";
                secondaryDeviceLabel = "";
                secondarySimOperator = "";
            }
            // Handle single SIM devices reported as dual SIM
            if (Build.VERSION.SDK_INT >= 23 && telephonyManager.getPhoneCount() < 2) {
                // This check runs even when the first check already demoted the device. It repeats
                // the same reset when the OS reports fewer than two slots on API 23 and later.
                dualSim = false;
                if (activeSimCount >= 2) activeSimCount = 1;
                secondDeviceId = "";
                secondSimStateLabel = "";
                secondarySubscriberId = "";
                secondaryDeviceLabel = "";
                secondarySimOperator = "";
            }
        }
    }

    /**
     * Maps a SIM state to a display label. Any value not listed gives an empty string.
     */
    private static String simStateToString(int simState) {
        // For example, SIM_STATE_READY gives "Ready", and a state not listed here falls through to
        // "".
        String result = "";
        if (simState == TelephonyManager.SIM_STATE_UNKNOWN) result = "Unknown";
        else if (simState == TelephonyManager.SIM_STATE_ABSENT) result = "No SIM card";
        else if (simState == TelephonyManager.SIM_STATE_PIN_REQUIRED) result = "Locked: requires user's SIM PIN";
        else if (simState == TelephonyManager.SIM_STATE_PUK_REQUIRED) result = "Locked: requires user's SIM PUK";
        else if (simState == TelephonyManager.SIM_STATE_NETWORK_LOCKED) result = "Locked: requires a network PIN";
        else if (simState == TelephonyManager.SIM_STATE_READY) result = "Ready";
        else if (simState == TelephonyManager.SIM_STATE_NOT_READY) result = "Disabled";
        else if (simState == TelephonyManager.SIM_STATE_PERM_DISABLED) result = "Present but faulty";
        else if (simState == TelephonyManager.SIM_STATE_CARD_IO_ERROR) result = "Card IO error";

        return result;
    }


    /**
     * Thrown when a reflective call cannot be made or its result cannot be used. The message is
     * the method name, and callers catch it to try the next name.
     */
    private static class ReflectiveLookupException extends Exception {
        public ReflectiveLookupException(String message) {
            super(message);
        }
    }

    /**
     * Looks up a public methodName(int) on the runtime class of the TelephonyManager, which may be
     * a vendor subclass, and calls it with index. A null result gives "", any other result its
     * toString(). Every exception is turned into ReflectiveLookupException, so callers see one
     * failure type.
     */
    private static String invokeStringMethod(Context context, String methodName, int index) throws ReflectiveLookupException {
        String result = "";
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Object ob_phone = null;
            // getMethod also finds public methods inherited from TelephonyManager itself, so a
            // name present in either class resolves.
            Class<?> c = Class.forName(telephony.getClass().getName());
            Method m = c.getMethod(methodName, int.class);
            ob_phone = m.invoke(telephony, index);
            if (ob_phone != null) {
                result = ob_phone.toString();
            }
        } catch (Exception e) {
            throw new ReflectiveLookupException(methodName);
        }

        return result;
    }

    /**
     * Same lookup as invokeStringMethod, but the result text is parsed as an int. A null result
     * gives 0, which equals SIM_STATE_UNKNOWN when used for SIM states. Non-numeric text throws
     * NumberFormatException, which is wrapped like any other failure.
     */
    private static int invokeIntMethod(Context context, String methodName, int index) throws ReflectiveLookupException {
        int result = 0;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Object ob_phone = null;
            Class<?> c = Class.forName(telephony.getClass().getName());
            Method m = c.getMethod(methodName, int.class);
            ob_phone = m.invoke(telephony, index);
            if (ob_phone != null) {
                result = Integer.parseInt(ob_phone.toString());
            }
        } catch (Exception e) {
            throw new ReflectiveLookupException(methodName);
        }

        return result;
    }


    /**
     * Re-reads SIM states, operator, country and active count only. Ids, phoneCount and phoneType
     * are not refreshed. telephonyManager is non-null whenever phoneType is not NONE, because
     * phoneType is set only after the null check.
     */
    public void refreshSimState(Activity activity, Context context) {
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) return;

        simState = telephonyManager.getSimState();
        simStateLabel = simStateToString(simState);
        secondSimState = 0;
        secondSimStateLabel = "";

        if (phoneCount >= 2) {
            // Second SIM info
            try {
                if (Build.VERSION.SDK_INT >= 26){
                    simState = telephonyManager.getSimState(0);
                    simStateLabel = simStateToString(simState);
                    secondSimState = telephonyManager.getSimState(1);
                    secondSimStateLabel = simStateToString(secondSimState);
                }
            }
            catch(Exception ex){ ex.printStackTrace(); }

            try {
                if (Build.VERSION.SDK_INT < 26 || secondSimState == TelephonyManager.SIM_STATE_UNKNOWN) {
                    simState = invokeIntMethod(context, "getSimStateGemini", 0);
                    simStateLabel = simStateToString(simState);
                    secondSimState = invokeIntMethod(context, "getSimStateGemini", 1);
                    secondSimStateLabel = simStateToString(secondSimState);
                }
            } catch (ReflectiveLookupException e1) {
                try {
                    simState = invokeIntMethod(context, "getSimState", 0);
                    simStateLabel = simStateToString(simState);
                    secondSimState = invokeIntMethod(context, "getSimState", 1);
                    secondSimStateLabel = simStateToString(secondSimState);
                } catch (ReflectiveLookupException e2) {
                    e2.printStackTrace();
                }
            }
        }

        // Sim info
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM && !dualSim) {
            simOperatorName = telephonyManager.getSimOperatorName();
            simCountryCode = telephonyManager.getSimCountryIso().toUpperCase();
            simCountryName = CellKeyFactory.getCountryName(simCountryCode);
        }
        else {
            // No reset precedes this block here, unlike the constructor, so stale operator data
            // from an earlier call is cleared in this branch.
            simOperatorName = "";
            simCountryCode = "";
            simCountryName = "";
        }

        activeSimCount = 0;
        if (simState != TelephonyManager.SIM_STATE_ABSENT) ++activeSimCount;
        if (dualSim && secondSimState != TelephonyManager.SIM_STATE_ABSENT) ++activeSimCount;

        // Don't show subscriber id for Dual SIM first sim if second is available
        if (dualSim && activeSimCount >= 2) {
            subscriberIdLabel = "";
            // Once cleared, subscriberIdLabel and subscriberId are not restored by this method,
            // even if a later refresh finds only one SIM.
            subscriberId = "";
        }

        // Further handle Dual SIM
        if (dualSim){
            // Same or missing second device id with unknown second SIM state: treat as single SIM
            if ((secondSimState == TelephonyManager.SIM_STATE_UNKNOWN && deviceId.equals(secondDeviceId)) || (secondSimState == TelephonyManager.SIM_STATE_UNKNOWN && secondDeviceId.length() == 0)) {
                // Nothing in this method sets dualSim back to true, so a demotion lasts for every
                // later refresh.
                dualSim = false;
                if (activeSimCount >= 2) activeSimCount = 1;
                secondDeviceId = "";
                secondSimStateLabel = "";
                secondarySubscriberId = "";
                secondaryDeviceLabel = "";
                secondarySimOperator = "";
            }
            // Handle single SIM devices reported as dual SIM
            if (Build.VERSION.SDK_INT >= 23 && telephonyManager.getPhoneCount() < 2) {
                dualSim = false;
                if (activeSimCount >= 2) activeSimCount = 1;
                secondDeviceId = "";
                secondSimStateLabel = "";
                secondarySubscriberId = "";
                secondaryDeviceLabel = "";
                secondarySimOperator = "";
            }
        }
    }
}
