package com.calmenia.common.exception;

/**
 * Base of the unchecked exceptions of the calmenia libraries.
 */
public class CBaseRuntimeException extends RuntimeException {
  public CBaseRuntimeException(String message, Throwable t) {
    super(message, t);
  }
}
