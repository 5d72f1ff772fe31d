/*
 * Unchecked exception raised when a TLS socket factory or its context cannot be built.
 */
package com.calmenia.https;

import com.calmenia.common.exception.CBaseRuntimeException;

public class CSSLContextBuilderException extends CBaseRuntimeException {
  public CSSLContextBuilderException(String message, Throwable t) {
    super(message, t);
  }
}
