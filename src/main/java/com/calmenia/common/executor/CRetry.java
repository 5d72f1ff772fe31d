package com.calmenia.common.executor;

import com.calmenia.common.logger.CLogger;

import java.util.function.Function;

public class CRetry {

  /**
   * Calls attempt with the try's number, from 1, until a call returns without throwing, and waits
   * waitMillis between tries. When the last try fails, its exception is thrown. A null logger logs
   * nothing.
   */
  public static <T> T retryOnError(Function<Integer, T> attempt, int attempts, long waitMillis, CLogger logger) {
    for (int i = 1; ; i++) {
      try {
        return attempt.apply(i);
      } catch (RuntimeException e) {
        if (logger != null) {
          logger.trace("Try " + i + " of " + attempts + " failed: " + e);
        }
        if (i >= attempts) {
          throw e;
        }
      }
      try {
        Thread.sleep(waitMillis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
    }
  }
}
