package com.calmenia.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class CJsonUtil {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Writes the object as JSON text through its getters, for example a set of header names gives
   * ["Accept-Encoding","Accept-Language"].
   */
  public static String toString(Object object) {
    try {
      return MAPPER.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      throw new CJsonGenerationException("Cannot Convert object to json.", e);
    }
  }
}
