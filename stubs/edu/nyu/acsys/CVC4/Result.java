/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

/**
 * Outcome of SmtEngine.checkSat.
 */
public class Result {
  public enum Sat {
    UNSAT,
    SAT,
    SAT_UNKNOWN
  }

  private final Sat sat;
  private final String reason;

  Result(Sat sat, String reason) {
    this.sat = sat;
    this.reason = reason;
  }

  public Sat isSat() {
    return sat;
  }

  /** Why the answer is unknown, as Z3 gives it; empty for a definite answer. */
  public String whyUnknown() {
    return reason;
  }

  public String toString() {
    switch (sat) {
      case SAT: return "sat";
      case UNSAT: return "unsat";
      default: return "unknown (" + reason + ")";
    }
  }
}
