/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

/**
 * The IEEE 754 rounding modes; swigValue is the number that the CVC4JNI functions take.
 */
public enum RoundingMode {
  roundNearestTiesToEven(0),
  roundTowardPositive(1),
  roundTowardNegative(2),
  roundTowardZero(3),
  roundNearestTiesToAway(4);

  private final int swigValue;

  RoundingMode(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static RoundingMode swigToEnum(int swigValue) {
    for (RoundingMode rm : values())
      if (rm.swigValue == swigValue)
        return rm;
    throw new IllegalArgumentException("No enum " + RoundingMode.class + " with value " + swigValue);
  }
}
