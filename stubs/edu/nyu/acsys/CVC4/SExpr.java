/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

/**
 * An option value for SmtEngine.setOption: a boolean, an integer or a string.
 */
public class SExpr {
  private final Object value;

  public SExpr(boolean value) {
    this.value = value;
  }

  public SExpr(int value) {
    this.value = (long) value;
  }

  public SExpr(String value) {
    this.value = value;
  }

  boolean isBoolean() {
    return value instanceof Boolean;
  }

  boolean isInteger() {
    return value instanceof Long;
  }

  boolean getBooleanValue() {
    if (value instanceof Boolean) return (Boolean) value;
    if (value instanceof Long) return ((Long) value) != 0;
    return Boolean.parseBoolean((String) value);
  }

  long getIntegerValue() {
    if (value instanceof Long) return (Long) value;
    if (value instanceof Boolean) return ((Boolean) value) ? 1 : 0;
    return Long.parseLong(((String) value).trim());
  }

  public String toString() {
    return value.toString();
  }
}
