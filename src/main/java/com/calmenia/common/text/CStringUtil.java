package com.calmenia.common.text;

public class CStringUtil {

  /**
   * Two nulls are equal; a null and a string are not.
   */
  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  /**
   * False for null, "" and strings of whitespace only.
   */
  public static boolean isNotBlank(String string) {
    return string != null && !string.trim().isEmpty();
  }
}
