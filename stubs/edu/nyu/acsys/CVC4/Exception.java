/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

/**
 * The exception thrown by the binding; Z3's exceptions are handed on as this one.
 */
public class Exception extends RuntimeException {
  public Exception(String message) {
    super(message);
  }

  Exception(String message, Throwable cause) {
    super(message, cause);
  }
}
