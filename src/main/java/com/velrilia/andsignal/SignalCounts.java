package com.velrilia.andsignal;

/**
 * Counts of samples by signal quality; a long avoids overflow on long histories.
 */
class SignalCounts
{
  long poorCount = 0;
  long fairCount = 0;
  long goodCount = 0;
}
