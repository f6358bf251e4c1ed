/*
 * Collects the phone type, network operator name, network type name and airplane-mode state from
 * the system TelephonyManager. The constructor gets the manager and reads everything. refresh
 * repeats the same reads with the stored manager, so it does nothing if the constructor found no
 * manager or no phone. Operator and network type are read only for a GSM phone on a single SIM or
 * on SIM 1; otherwise both stay empty.
 */
package com.velrilia.andsignal;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyInfo
{
  TelephonyManager telephony = null;

  public int phoneType = 0;
  public String operatorName = "";
  public String networkType = "";
  public boolean airplaneModeOn = false;


  /**
   * An exception leaves each field with whatever value it held before, starting from 0, empty
   * strings and false.
   */
  public TelephonyInfo(Context context, boolean isDualSim, int simSelect)
  {
    try
    {
      telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

      if (telephony == null)
        return;

      phoneType = telephony.getPhoneType();

      if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
        return;

      operatorName = "";
      String text = "";

      if ((phoneType == TelephonyManager.PHONE_TYPE_GSM) &&
        ((isDualSim == false) || ((isDualSim == true) && (simSelect == 1))))
      {
        // An empty operator name becomes "Not connected", and because text stays empty,
        // networkType is cleared as well.
        text = telephony.getNetworkOperatorName();

        if (SignalReport.hasText(text))
          operatorName = text;
        else
          operatorName = "Not connected";
      }

      // For non-GSM phones or SIM 2, text stays empty, so networkType is set to an empty string.
      if (SignalReport.hasText(text))
      {
        if ((isDualSim == false) || ((isDualSim == true) && (simSelect == 1)))
          networkType = SignalReport.getNetworkTypeName(telephony.getNetworkType(), false);
      }
      else
      {
        networkType = "";
      }

      airplaneModeOn = SignalReport.isAirplaneModeOn(context);
    }
    catch (Exception ex)
    {
    }
  }


  /**
   * phoneType is not read again here; only the operator name, network type and airplane mode are
   * updated.
   */
  public void refresh(Context context, boolean isDualSim, int simSelect)
  {
    try
    {
      if (telephony == null)
        return;

      if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
        return;

      operatorName = "";
      String text = "";

      if ((phoneType == TelephonyManager.PHONE_TYPE_GSM) &&
        ((isDualSim == false) || ((isDualSim == true) && (simSelect == 1))))
      {
        text = telephony.getNetworkOperatorName();

        if (SignalReport.hasText(text))
          operatorName = text;
        else
          operatorName = "Not connected";
      }

      if (SignalReport.hasText(text))
      {
        if ((isDualSim == false) || ((isDualSim == true) && (simSelect == 1)))
          networkType = SignalReport.getNetworkTypeName(telephony.getNetworkType(), false);
      }
      else
      {
        networkType = "";
      }

      airplaneModeOn = SignalReport.isAirplaneModeOn(context);
    }
    catch (Exception ex)
    {
    }
  }
}
