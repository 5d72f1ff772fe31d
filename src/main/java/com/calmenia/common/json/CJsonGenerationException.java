package com.calmenia.common.json;

import com.calmenia.common.exception.CBaseRuntimeException;

/**
 * Unchecked wrapper for failures while text is read as JSON or an object is written as JSON.
 */
public class CJsonGenerationException extends CBaseRuntimeException {
  public CJsonGenerationException(String message, Throwable t) {
    super(message, t);
  }
}
