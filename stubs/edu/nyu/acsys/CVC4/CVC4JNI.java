/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BitVecNum;
import com.microsoft.z3.Context;
import com.microsoft.z3.FPExpr;
import com.microsoft.z3.FPNum;
import com.microsoft.z3.FPRMExpr;
import com.microsoft.z3.FPSort;
import com.microsoft.z3.RatNum;
import com.microsoft.z3.Z3Exception;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The functions that the binding's classes call with their handles. In the binding these are
 * native; here they are plain Java: each handle is a key into a table of Java values, and the
 * floating-point arithmetic is done by Z3, which evaluates the IEEE 754 operations on numerals.
 *
 * A value that contains another (the format of a floating-point number, the width of a
 * conversion) has it as a handle of its own, which getters hand out as a borrowed view; it is
 * freed with its container.
 */
public class CVC4JNI {
  /**
   * Each handle here is a key into this map, not a native address as in the binding. A value stays
   * reachable until its key is freed, and a freed key is never handed out again, because
   * nextHandle only counts up.
   */
  private static final Map<Long, Object> handles = new ConcurrentHashMap<>();
  private static final AtomicLong nextHandle = new AtomicLong(1);
  private static Context z3ctx;

  private CVC4JNI() {
  }

  /* ------------------------------------------------------------ handle table */

  private static long put(Object value) {
    long h = nextHandle.getAndIncrement();
    handles.put(h, value);
    return h;
  }

  /**
   * A handle that is unknown, already freed or of another type throws here. The binding's native
   * functions take the number as a raw pointer and check none of these cases.
   */
  private static <T> T get(long h, Class<T> c) {
    Object v = handles.get(h);
    if (v == null)
      throw new Exception("invalid or deleted handle " + h + " (" + c.getSimpleName() + ")");
    if (!c.isInstance(v))
      throw new Exception("handle " + h + " is no " + c.getSimpleName());
    return c.cast(v);
  }

  private static void free(long h) {
    handles.remove(h);
  }

  static String describe(long h) {
    Object v = handles.get(h);
    return v == null ? "(deleted)" : v.toString();
  }

  /** The Z3 context in which the floating-point numerals are evaluated. */
  private static synchronized Context z3() {
    if (z3ctx == null)
      z3ctx = new Context();
    return z3ctx;
  }

  /* ------------------------------------------------------------ value types */

  static final class RationalValue {
    final BigInteger num;
    final BigInteger den;

    RationalValue(BigInteger num, BigInteger den) {
      if (den.signum() == 0)
        throw new Exception("rational with denominator 0");
      if (den.signum() < 0) {
        num = num.negate();
        den = den.negate();
      }
      BigInteger g = num.gcd(den);
      if (g.signum() != 0 && !g.equals(BigInteger.ONE)) {
        num = num.divide(g);
        den = den.divide(g);
      }
      this.num = num;
      this.den = den;
    }

    public String toString() {
      return den.equals(BigInteger.ONE) ? num.toString() : num + "/" + den;
    }
  }

  private static final class FPSizeValue {
    long exp;
    long sig;

    FPSizeValue(long exp, long sig) {
      if (exp < 2 || sig < 2)
        throw new Exception("floating-point format needs exponent and significand widths of at least 2, not " + exp + " and " + sig);
      this.exp = exp;
      this.sig = sig;
    }

    public String toString() {
      return "(_ FloatingPoint " + exp + " " + sig + ")";
    }
  }

  /** A floating-point number: the handle of its format and its value as a Z3 numeral. */
  private static final class FPValue {
    final long t;
    FPNum value;

    FPValue(long t, FPNum value) {
      this.t = t;
      this.value = value;
    }

    public String toString() {
      return value.toString();
    }
  }

  /** A bit vector of a width, its value taken as unsigned. */
  private static final class BVValue {
    final int width;
    final BigInteger value;

    BVValue(long width, BigInteger value) {
      if (width < 1 || width > Integer.MAX_VALUE)
        throw new Exception("bit-vector width " + width);
      this.width = (int) width;
      this.value = value.mod(BigInteger.ONE.shiftLeft(this.width));
    }

    public String toString() {
      return "(_ bv" + value + " " + width + ")";
    }
  }

  private static final class BVSizeValue {
    long size;

    BVSizeValue(long size) {
      this.size = size;
    }

    public String toString() {
      return Long.toString(size);
    }
  }

  /** The target format of a conversion to floating point: the handle of its size. */
  private static final class ConvertSortValue {
    final long t;

    ConvertSortValue(long t) {
      this.t = t;
    }

    public String toString() {
      return describe(t);
    }
  }

  /** The target width of a conversion to a bit vector: the handle of its size. */
  private static final class ToBVValue {
    final long bvs;

    ToBVValue(long bvs) {
      this.bvs = bvs;
    }

    public String toString() {
      return describe(bvs);
    }
  }

  /* ------------------------------------------------------------ rationals and bit vectors */

  static long newRational(BigInteger num, BigInteger den) {
    return put(new RationalValue(num, den));
  }

  static RationalValue rationalValue(long cPtr) {
    return get(cPtr, RationalValue.class);
  }

  public static void delete_Rational(long cPtr) {
    free(cPtr);
  }

  public static void delete_BitVector(long cPtr) {
    free(cPtr);
  }

  public static void delete_BitVectorSize(long cPtr) {
    free(cPtr);
  }

  /* ------------------------------------------------------------ sizes */

  public static long new_FloatingPointSize__SWIG_0(long exp, long sig) {
    return put(new FPSizeValue(exp, sig));
  }

  public static long new_FloatingPointSize__SWIG_1(long fps, FloatingPointSize fps_) {
    FPSizeValue s = get(fps, FPSizeValue.class);
    return put(new FPSizeValue(s.exp, s.sig));
  }

  public static void delete_FloatingPointSize(long cPtr) {
    free(cPtr);
  }

  private static FPSort sort(long fps) {
    FPSizeValue s = get(fps, FPSizeValue.class);
    return z3().mkFPSort((int) s.exp, (int) s.sig);
  }

  /* ------------------------------------------------------------ floating-point numbers */

  private static FPValue fp(long cPtr) {
    return get(cPtr, FPValue.class);
  }

  private static FPRMExpr rm(int rm) {
    Context ctx = z3();
    switch (RoundingMode.swigToEnum(rm)) {
      case roundNearestTiesToEven: return ctx.mkFPRoundNearestTiesToEven();
      case roundNearestTiesToAway: return ctx.mkFPRoundNearestTiesToAway();
      case roundTowardPositive: return ctx.mkFPRoundTowardPositive();
      case roundTowardNegative: return ctx.mkFPRoundTowardNegative();
      default: return ctx.mkFPRoundTowardZero();
    }
  }

  /** Z3 evaluates the operation on numerals to a numeral. */
  private static FPNum eval(com.microsoft.z3.Expr<?> e) {
    try {
      com.microsoft.z3.Expr<?> v = e.simplify();
      if (!(v instanceof FPNum))
        throw new Exception("Z3 gave no floating-point numeral for " + e + ": " + v);
      return (FPNum) v;
    } catch (Z3Exception ex) {
      throw new Exception(e + ": " + ex.getMessage(), ex);
    }
  }

  private static long newFP(long exp, long sig, com.microsoft.z3.Expr<?> e) {
    return put(new FPValue(put(new FPSizeValue(exp, sig)), eval(e)));
  }

  /** A new number of the format of a. */
  private static long newFP(FPValue a, com.microsoft.z3.Expr<?> e) {
    FPSizeValue s = get(a.t, FPSizeValue.class);
    return newFP(s.exp, s.sig, e);
  }

  /** A new number of the format with handle fps. */
  private static long newFPOfSize(long fps, com.microsoft.z3.Expr<?> e) {
    FPSizeValue s = get(fps, FPSizeValue.class);
    return newFP(s.exp, s.sig, e);
  }

  private static void sameFormat(FPValue a, FPValue b) {
    FPSizeValue s = get(a.t, FPSizeValue.class), t = get(b.t, FPSizeValue.class);
    if (s.exp != t.exp || s.sig != t.sig)
      throw new Exception("floating-point numbers of different formats " + s + " and " + t);
  }

  private static BitVecNum bv(BVValue b) {
    return z3().mkBV(b.value.toString(), b.width);
  }

  public static void delete_FloatingPoint(long cPtr) {
    synchronized (CVC4JNI.class) {
      Object v = handles.get(cPtr);
      if (v instanceof FPValue)
        free(((FPValue) v).t);
      free(cPtr);
    }
  }

  /** Gives the number the new format, rounding its value to nearest, ties to even. */
  public static void FloatingPoint_t_set(long cPtr, FloatingPoint self, long fps, FloatingPointSize fps_) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr);
      FPSizeValue s = get(fps, FPSizeValue.class), t = get(a.t, FPSizeValue.class);
      a.value = eval(z3().mkFPToFP(z3().mkFPRoundNearestTiesToEven(), a.value, sort(fps)));
      t.exp = s.exp;
      t.sig = s.sig;
    }
  }

  public static long FloatingPoint_t_get(long cPtr, FloatingPoint self) {
    return fp(cPtr).t;
  }

  /** From the IEEE 754 bit pattern t, of width exp + sig. */
  public static long new_FloatingPoint__SWIG_0(long exp, long sig, long t, BitVector t_) {
    synchronized (CVC4JNI.class) {
      BVValue b = get(t, BVValue.class);
      if (b.width != exp + sig)
        throw new Exception("bit vector of width " + b.width + " for a floating-point number of width " + (exp + sig));
      FPSizeValue s = new FPSizeValue(exp, sig);
      return newFP(exp, sig, z3().mkFPToFP(bv(b), z3().mkFPSort((int) s.exp, (int) s.sig)));
    }
  }

  public static long new_FloatingPoint__SWIG_1(long fp, FloatingPoint fp_) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(fp);
      return newFP(a, a.value);
    }
  }

  /** The integer in t, signed or unsigned, rounded to the format fps. */
  public static long new_FloatingPoint__SWIG_2(long fps, FloatingPointSize fps_, int rm, long t, BitVector t_, boolean signedness) {
    synchronized (CVC4JNI.class) {
      BVValue b = get(t, BVValue.class);
      return newFPOfSize(fps, z3().mkFPToFP(rm(rm), bv(b), sort(fps), signedness));
    }
  }

  /** The rational r rounded to the format fps. */
  public static long new_FloatingPoint__SWIG_3(long fps, FloatingPointSize fps_, int rm, long r, Rational r_) {
    synchronized (CVC4JNI.class) {
      RationalValue q = rationalValue(r);
      return newFPOfSize(fps, z3().mkFPToFP(rm(rm), z3().mkReal(q.num + "/" + q.den), sort(fps)));
    }
  }

  public static long FloatingPoint_makeNaN(long fps, FloatingPointSize fps_) {
    synchronized (CVC4JNI.class) {
      return newFPOfSize(fps, z3().mkFPNaN(sort(fps)));
    }
  }

  public static long FloatingPoint_makeInf(long fps, FloatingPointSize fps_, boolean sign) {
    synchronized (CVC4JNI.class) {
      return newFPOfSize(fps, z3().mkFPInf(sort(fps), sign));
    }
  }

  public static long FloatingPoint_makeZero(long fps, FloatingPointSize fps_, boolean sign) {
    synchronized (CVC4JNI.class) {
      return newFPOfSize(fps, z3().mkFPZero(sort(fps), sign));
    }
  }

  /**
   * The IEEE 754 bit pattern, of width exponent + significand. NaN packs to the quiet NaN with
   * sign 0 and only the top significand bit set, since IEEE 754 leaves NaN patterns open.
   */
  public static long FloatingPoint_pack(long cPtr, FloatingPoint self) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr);
      FPSizeValue s = get(a.t, FPSizeValue.class);
      int width = (int) (s.exp + s.sig);
      BigInteger bits;
      if (a.value.isNaN()) {
        BigInteger expOnes = BigInteger.ONE.shiftLeft((int) s.exp).subtract(BigInteger.ONE);
        bits = expOnes.shiftLeft((int) s.sig - 1).or(BigInteger.ONE.shiftLeft((int) s.sig - 2));
      } else {
        try {
          com.microsoft.z3.Expr<?> v = z3().mkFPToIEEEBV(a.value).simplify();
          if (!(v instanceof BitVecNum))
            throw new Exception("Z3 gave no bit-vector numeral for the bits of " + a.value);
          bits = ((BitVecNum) v).getBigInteger();
        } catch (Z3Exception ex) {
          throw new Exception("pack " + a.value + ": " + ex.getMessage(), ex);
        }
      }
      return put(new BVValue(width, bits));
    }
  }

  public static long FloatingPoint_absolute(long cPtr, FloatingPoint self) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr);
      return newFP(a, z3().mkFPAbs(a.value));
    }
  }

  public static long FloatingPoint_negate(long cPtr, FloatingPoint self) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr);
      return newFP(a, z3().mkFPNeg(a.value));
    }
  }

  public static long FloatingPoint_plus(long cPtr, FloatingPoint self, int rm, long arg1, FloatingPoint arg1_) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr), b = fp(arg1);
      sameFormat(a, b);
      return newFP(a, z3().mkFPAdd(rm(rm), a.value, b.value));
    }
  }

  public static long FloatingPoint_sub(long cPtr, FloatingPoint self, int rm, long arg1, FloatingPoint arg1_) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr), b = fp(arg1);
      sameFormat(a, b);
      return newFP(a, z3().mkFPSub(rm(rm), a.value, b.value));
    }
  }

  public static long FloatingPoint_mult(long cPtr, FloatingPoint self, int rm, long arg1, FloatingPoint arg1_) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr), b = fp(arg1);
      sameFormat(a, b);
      return newFP(a, z3().mkFPMul(rm(rm), a.value, b.value));
    }
  }

  public static long FloatingPoint_div(long cPtr, FloatingPoint self, int rm, long arg1, FloatingPoint arg1_) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr), b = fp(arg1);
      sameFormat(a, b);
      return newFP(a, z3().mkFPDiv(rm(rm), a.value, b.value));
    }
  }

  public static long FloatingPoint_fma(long cPtr, FloatingPoint self, int rm, long arg1, FloatingPoint arg1_, long arg2, FloatingPoint arg2_) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr), b = fp(arg1), c = fp(arg2);
      sameFormat(a, b);
      sameFormat(a, c);
      return newFP(a, z3().mkFPFMA(rm(rm), a.value, b.value, c.value));
    }
  }

  public static long FloatingPoint_sqrt(long cPtr, FloatingPoint self, int rm) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr);
      return newFP(a, z3().mkFPSqrt(rm(rm), a.value));
    }
  }

  /** Rounds to an integral value. */
  public static long FloatingPoint_rti(long cPtr, FloatingPoint self, int rm) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr);
      return newFP(a, z3().mkFPRoundToIntegral(rm(rm), a.value));
    }
  }

  /** The IEEE 754 remainder. */
  public static long FloatingPoint_rem(long cPtr, FloatingPoint self, long arg1, FloatingPoint arg1_) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr), b = fp(arg1);
      sameFormat(a, b);
      return newFP(a, z3().mkFPRem(a.value, b.value));
    }
  }

  /**
   * Maximum or minimum, made total: for +0 and -0, which IEEE 754 leaves open, the result is the
   * zero whose sign is zero_sign (true: -0).
   */
  private static long maxMin(long cPtr, long arg1, boolean zero_sign, boolean max) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr), b = fp(arg1);
      sameFormat(a, b);
      if (a.value.isZero() && b.value.isZero() && a.value.isNegative() != b.value.isNegative()) {
        FPSizeValue s = get(a.t, FPSizeValue.class);
        return newFP(a, z3().mkFPZero(z3().mkFPSort((int) s.exp, (int) s.sig), zero_sign));
      }
      return newFP(a, max ? z3().mkFPMax(a.value, b.value) : z3().mkFPMin(a.value, b.value));
    }
  }

  public static long FloatingPoint_maxTotal(long cPtr, FloatingPoint self, long arg1, FloatingPoint arg1_, boolean zero_sign) {
    return maxMin(cPtr, arg1, zero_sign, true);
  }

  public static long FloatingPoint_minTotal(long cPtr, FloatingPoint self, long arg1, FloatingPoint arg1_, boolean zero_sign) {
    return maxMin(cPtr, arg1, zero_sign, false);
  }

  public static boolean FloatingPoint_isNormal(long cPtr, FloatingPoint self) {
    synchronized (CVC4JNI.class) {
      return fp(cPtr).value.isNormal();
    }
  }

  public static boolean FloatingPoint_isSubnormal(long cPtr, FloatingPoint self) {
    synchronized (CVC4JNI.class) {
      return fp(cPtr).value.isSubnormal();
    }
  }

  public static boolean FloatingPoint_isZero(long cPtr, FloatingPoint self) {
    synchronized (CVC4JNI.class) {
      return fp(cPtr).value.isZero();
    }
  }

  public static boolean FloatingPoint_isInfinite(long cPtr, FloatingPoint self) {
    synchronized (CVC4JNI.class) {
      return fp(cPtr).value.isInf();
    }
  }

  public static boolean FloatingPoint_isNaN(long cPtr, FloatingPoint self) {
    synchronized (CVC4JNI.class) {
      return fp(cPtr).value.isNaN();
    }
  }

  public static boolean FloatingPoint_isNegative(long cPtr, FloatingPoint self) {
    synchronized (CVC4JNI.class) {
      return fp(cPtr).value.isNegative();
    }
  }

  public static boolean FloatingPoint_isPositive(long cPtr, FloatingPoint self) {
    synchronized (CVC4JNI.class) {
      return fp(cPtr).value.isPositive();
    }
  }

  public static long FloatingPoint_convert(long cPtr, FloatingPoint self, long target, FloatingPointSize target_, int rm) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr);
      return newFPOfSize(target, z3().mkFPToFP(rm(rm), a.value, sort(target)));
    }
  }

  /** The exact value of a finite number; NaN and infinities have none. */
  private static RationalValue exactValue(FPValue a) {
    try {
      com.microsoft.z3.Expr<?> v = z3().mkFPToReal(a.value).simplify();
      if (!(v instanceof RatNum))
        throw new Exception("Z3 gave no rational numeral for " + a.value + ": " + v);
      RatNum q = (RatNum) v;
      return new RationalValue(q.getBigIntNumerator(), q.getBigIntDenominator());
    } catch (Z3Exception ex) {
      throw new Exception("value of " + a.value + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * The number rounded to an integer and taken as a bit vector of the given width, signed or
   * unsigned; NaN, infinities and integers out of range give the indefinite bit vector.
   */
  public static long FloatingPoint_convertToBVTotal(long cPtr, FloatingPoint self, long size, BitVectorSize size_, int rm,
                                                    boolean signedness, long indefinite, BitVector indefinite_) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr);
      BVValue undef = get(indefinite, BVValue.class);
      long width = get(size, BVSizeValue.class).size;
      if (a.value.isNaN() || a.value.isInf())
        return put(new BVValue(undef.width, undef.value));
      BigInteger n = exactValue(new FPValue(a.t, eval(z3().mkFPRoundToIntegral(rm(rm), a.value)))).num;
      BigInteger lo, hi;
      if (signedness) {
        lo = BigInteger.ONE.shiftLeft((int) width - 1).negate();
        hi = BigInteger.ONE.shiftLeft((int) width - 1);
      } else {
        lo = BigInteger.ZERO;
        hi = BigInteger.ONE.shiftLeft((int) width);
      }
      if (n.compareTo(lo) < 0 || n.compareTo(hi) >= 0)
        return put(new BVValue(undef.width, undef.value));
      return put(new BVValue(width, n));
    }
  }

  /** The exact value as a rational; NaN and infinities give indefinite. */
  public static long FloatingPoint_convertToRationalTotal(long cPtr, FloatingPoint self, long indefinite, Rational indefinite_) {
    synchronized (CVC4JNI.class) {
      FPValue a = fp(cPtr);
      if (a.value.isNaN() || a.value.isInf()) {
        RationalValue q = rationalValue(indefinite);
        return put(new RationalValue(q.num, q.den));
      }
      return put(exactValue(a));
    }
  }

  public static long FloatingPointSize_exponent(long cPtr, FloatingPointSize self) {
    FPSizeValue s = get(cPtr, FPSizeValue.class);
    return s.exp;
  }

  public static long FloatingPointSize_significand(long cPtr, FloatingPointSize self) {
    FPSizeValue s = get(cPtr, FPSizeValue.class);
    return s.sig;
  }

  public static long FloatingPointSize_exponentWidth(long cPtr, FloatingPointSize self) {
    FPSizeValue s = get(cPtr, FPSizeValue.class);
    return s.exp;
  }

  public static long FloatingPointSize_significandWidth(long cPtr, FloatingPointSize self) {
    FPSizeValue s = get(cPtr, FPSizeValue.class);
    return s.sig;
  }

  public static long FloatingPointSize_packedWidth(long cPtr, FloatingPointSize self) {
    FPSizeValue s = get(cPtr, FPSizeValue.class);
    return s.exp + s.sig;
  }

  public static long FloatingPointSize_packedExponentWidth(long cPtr, FloatingPointSize self) {
    FPSizeValue s = get(cPtr, FPSizeValue.class);
    return s.exp;
  }

  public static long FloatingPointSize_packedSignificandWidth(long cPtr, FloatingPointSize self) {
    FPSizeValue s = get(cPtr, FPSizeValue.class);
    return s.sig - 1;
  }

  /* ------------------------------------------------------------ conversion targets */

  private static long newConvertSort(long fps) {
    FPSizeValue s = get(fps, FPSizeValue.class);
    return put(new ConvertSortValue(put(new FPSizeValue(s.exp, s.sig))));
  }

  public static long new_FloatingPointConvertSort__SWIG_0(long exp, long sig) {
    return put(new ConvertSortValue(put(new FPSizeValue(exp, sig))));
  }

  public static long new_FloatingPointConvertSort__SWIG_1(long t, FloatingPointSize t_) {
    return newConvertSort(t);
  }

  public static void delete_FloatingPointConvertSort(long cPtr) {
    Object v = handles.get(cPtr);
    if (v instanceof ConvertSortValue)
      free(((ConvertSortValue) v).t);
    free(cPtr);
  }

  public static void FloatingPointConvertSort_t_set(long cPtr, FloatingPointConvertSort self, long t, FloatingPointSize t_) {
    FPSizeValue s = get(t, FPSizeValue.class);
    FPSizeValue own = get(get(cPtr, ConvertSortValue.class).t, FPSizeValue.class);
    own.exp = s.exp;
    own.sig = s.sig;
  }

  public static long FloatingPointConvertSort_t_get(long cPtr, FloatingPointConvertSort self) {
    return get(cPtr, ConvertSortValue.class).t;
  }

  public static long FloatingPointToFPFloatingPoint_SWIGUpcast(long cPtr) {
    return cPtr;
  }

  public static long new_FloatingPointToFPFloatingPoint__SWIG_0(long exp, long sig) {
    return new_FloatingPointConvertSort__SWIG_0(exp, sig);
  }

  public static long new_FloatingPointToFPFloatingPoint__SWIG_1(long t, FloatingPointConvertSort t_) {
    return newConvertSort(get(t, ConvertSortValue.class).t);
  }

  public static void delete_FloatingPointToFPFloatingPoint(long cPtr) {
    delete_FloatingPointConvertSort(cPtr);
  }

  public static long FloatingPointToFPGeneric_SWIGUpcast(long cPtr) {
    return cPtr;
  }

  public static long new_FloatingPointToFPGeneric__SWIG_0(long exp, long sig) {
    return new_FloatingPointConvertSort__SWIG_0(exp, sig);
  }

  public static long new_FloatingPointToFPGeneric__SWIG_1(long t, FloatingPointConvertSort t_) {
    return newConvertSort(get(t, ConvertSortValue.class).t);
  }

  public static void delete_FloatingPointToFPGeneric(long cPtr) {
    delete_FloatingPointConvertSort(cPtr);
  }

  public static long FloatingPointToFPIEEEBitVector_SWIGUpcast(long cPtr) {
    return cPtr;
  }

  public static long new_FloatingPointToFPIEEEBitVector__SWIG_0(long exp, long sig) {
    return new_FloatingPointConvertSort__SWIG_0(exp, sig);
  }

  public static long new_FloatingPointToFPIEEEBitVector__SWIG_1(long t, FloatingPointConvertSort t_) {
    return newConvertSort(get(t, ConvertSortValue.class).t);
  }

  public static void delete_FloatingPointToFPIEEEBitVector(long cPtr) {
    delete_FloatingPointConvertSort(cPtr);
  }

  public static long FloatingPointToFPReal_SWIGUpcast(long cPtr) {
    return cPtr;
  }

  public static long new_FloatingPointToFPReal__SWIG_0(long exp, long sig) {
    return new_FloatingPointConvertSort__SWIG_0(exp, sig);
  }

  public static long new_FloatingPointToFPReal__SWIG_1(long t, FloatingPointConvertSort t_) {
    return newConvertSort(get(t, ConvertSortValue.class).t);
  }

  public static void delete_FloatingPointToFPReal(long cPtr) {
    delete_FloatingPointConvertSort(cPtr);
  }

  public static long FloatingPointToFPSignedBitVector_SWIGUpcast(long cPtr) {
    return cPtr;
  }

  public static long new_FloatingPointToFPSignedBitVector__SWIG_0(long exp, long sig) {
    return new_FloatingPointConvertSort__SWIG_0(exp, sig);
  }

  public static long new_FloatingPointToFPSignedBitVector__SWIG_1(long t, FloatingPointConvertSort t_) {
    return newConvertSort(get(t, ConvertSortValue.class).t);
  }

  public static void delete_FloatingPointToFPSignedBitVector(long cPtr) {
    delete_FloatingPointConvertSort(cPtr);
  }

  public static long FloatingPointToFPUnsignedBitVector_SWIGUpcast(long cPtr) {
    return cPtr;
  }

  public static long new_FloatingPointToFPUnsignedBitVector__SWIG_0(long exp, long sig) {
    return new_FloatingPointConvertSort__SWIG_0(exp, sig);
  }

  public static long new_FloatingPointToFPUnsignedBitVector__SWIG_1(long t, FloatingPointConvertSort t_) {
    return newConvertSort(get(t, ConvertSortValue.class).t);
  }

  public static void delete_FloatingPointToFPUnsignedBitVector(long cPtr) {
    delete_FloatingPointConvertSort(cPtr);
  }

  /* ------------------------------------------------------------ conversions to bit vectors */

  public static long new_FloatingPointToBV__SWIG_0(long bvs) {
    return put(new ToBVValue(put(new BVSizeValue(bvs))));
  }

  public static long new_FloatingPointToBV__SWIG_1(long fp, FloatingPointToBV fp_) {
    long size = get(get(fp, ToBVValue.class).bvs, BVSizeValue.class).size;
    return new_FloatingPointToBV__SWIG_0(size);
  }

  public static long new_FloatingPointToBV__SWIG_2(long bvs, BitVectorSize bvs_) {
    return new_FloatingPointToBV__SWIG_0(get(bvs, BVSizeValue.class).size);
  }

  public static void delete_FloatingPointToBV(long cPtr) {
    Object v = handles.get(cPtr);
    if (v instanceof ToBVValue)
      free(((ToBVValue) v).bvs);
    free(cPtr);
  }

  public static void FloatingPointToBV_bvs_set(long cPtr, FloatingPointToBV self, long bvs, BitVectorSize bvs_) {
    get(get(cPtr, ToBVValue.class).bvs, BVSizeValue.class).size = get(bvs, BVSizeValue.class).size;
  }

  public static long FloatingPointToBV_bvs_get(long cPtr, FloatingPointToBV self) {
    return get(cPtr, ToBVValue.class).bvs;
  }

  public static long FloatingPointToSBV_SWIGUpcast(long cPtr) {
    return cPtr;
  }

  public static long new_FloatingPointToSBV__SWIG_0(long bvs) {
    return new_FloatingPointToBV__SWIG_0(bvs);
  }

  public static long new_FloatingPointToSBV__SWIG_1(long fp, FloatingPointToBV fp_) {
    return new_FloatingPointToBV__SWIG_1(fp, fp_);
  }

  public static void delete_FloatingPointToSBV(long cPtr) {
    delete_FloatingPointToBV(cPtr);
  }

  public static long FloatingPointToUBV_SWIGUpcast(long cPtr) {
    return cPtr;
  }

  public static long new_FloatingPointToUBV__SWIG_0(long bvs) {
    return new_FloatingPointToBV__SWIG_0(bvs);
  }

  public static long new_FloatingPointToUBV__SWIG_1(long fp, FloatingPointToBV fp_) {
    return new_FloatingPointToBV__SWIG_1(fp, fp_);
  }

  public static void delete_FloatingPointToUBV(long cPtr) {
    delete_FloatingPointToBV(cPtr);
  }
}
