package com.velrilia.andsignal;

/**
 * Time at each signal quality, in milliseconds; a long avoids overflow on long histories.
 */
class SignalCounts
{
  long poorTime = 0;
  long fairTime = 0;
  long goodTime = 0;
}
