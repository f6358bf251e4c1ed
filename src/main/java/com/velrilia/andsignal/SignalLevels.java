package com.velrilia.andsignal;

/**
 * Time on each technology, in milliseconds; the number is the technology code: 1 LTE (4G), 2 GSM
 * (2G), 3 CDMA, 4 UMTS (3G), 5 TDSCDMA (other), 6 NR (5G), 0 unknown (no service).
 */
class SignalLevels
{
  /**
   * The field number is the technology code, not the generation: type6 is NR (5G) and type1 is
   * LTE.
   */
  long type6Time = 0;
  long type5Time = 0;
  long type1Time = 0;
  long type4Time = 0;
  long type2Time = 0;
  long type3Time = 0;
  long type0Time = 0;
}
