/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

import java.math.BigInteger;

/**
 * An exact rational number, kept in lowest terms with a positive denominator. Like the other
 * value classes it is a handle into CVC4JNI's table, so the floating-point functions can take
 * and give rationals.
 */
public class Rational {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Rational(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Rational obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public Rational(int n) {
    this(CVC4JNI.newRational(BigInteger.valueOf(n), BigInteger.ONE), true);
  }

  /**
   * Reads "n", "n/d" or a decimal such as "-1.25".
   */
  public Rational(String s) {
    this(parse(s), true);
  }

  private static long parse(String s) {
    String t = s.trim();
    try {
      int slash = t.indexOf('/');
      if (slash >= 0)
        return CVC4JNI.newRational(new BigInteger(t.substring(0, slash).trim()), new BigInteger(t.substring(slash + 1).trim()));
      java.math.BigDecimal d = new java.math.BigDecimal(t);
      if (d.scale() <= 0)
        return CVC4JNI.newRational(d.toBigIntegerExact(), BigInteger.ONE);
      return CVC4JNI.newRational(d.unscaledValue(), BigInteger.TEN.pow(d.scale()));
    } catch (NumberFormatException | ArithmeticException e) {
      throw new Exception("not a rational number: " + s, e);
    }
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CVC4JNI.delete_Rational(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  BigInteger getNumerator() {
    return CVC4JNI.rationalValue(swigCPtr).num;
  }

  BigInteger getDenominator() {
    return CVC4JNI.rationalValue(swigCPtr).den;
  }

  public boolean equals(Object o) {
    if (!(o instanceof Rational)) return false;
    Rational r = (Rational) o;
    return getNumerator().equals(r.getNumerator()) && getDenominator().equals(r.getDenominator());
  }

  public int hashCode() {
    return getNumerator().hashCode() * 31 + getDenominator().hashCode();
  }

  public String toString() {
    BigInteger den = getDenominator();
    return den.equals(BigInteger.ONE) ? getNumerator().toString() : getNumerator() + "/" + den;
  }
}
