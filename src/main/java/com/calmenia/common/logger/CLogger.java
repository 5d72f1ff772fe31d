package com.calmenia.common.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging under the name of the given class.
 */
public class CLogger {

  private final Logger logger;

  public CLogger(Class<?> clazz) {
    this.logger = Logger.getLogger(clazz.getName());
  }

  public void trace(String message) {
    logger.log(Level.FINEST, message);
  }
}
