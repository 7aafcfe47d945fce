/*
 * Wraps a native floating-point value behind a Java handle. Each constructor and factory asks
 * CVC4JNI to build a native object and stores its address. Each query, arithmetic or conversion
 * method forwards that address, plus the addresses of its arguments, to a matching CVC4JNI call.
 * Every non-boolean result comes back as a fresh address wrapped in a new owning object. Rounding
 * modes cross as the integer from swigValue(). delete(), called directly or from finalize(),
 * releases native memory; after that every method passes address 0.
 */
package edu.nyu.acsys.CVC4;

public class FloatingPoint {
  /**
   * Native address of the wrapped object; 0 means none was given or delete() has already released
   * it.
   */
  private transient long swigCPtr;
  /**
   * True when this wrapper must free the native object; public constructors and factories create
   * owners, while views such as getT()'s result do not.
   */
  protected transient boolean swigCMemOwn;

  protected FloatingPoint(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Unwraps an argument for a native call; a null wrapper becomes address 0 rather than throwing,
   * so the native side decides what happens with it.
   */
  protected static long getCPtr(FloatingPoint obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Releases native memory for owners never deleted explicitly, relying on delete() being harmless
   * when repeated.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so an explicit call and the finalizer cannot both free the same address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is cleared before the native free, so any later call sees a non-owner and does
        // not free again.
        swigCMemOwn = false;
        CVC4JNI.delete_FloatingPoint(swigCPtr);
      }
      // Non-owners drop their address here too, without freeing anything.
      swigCPtr = 0;
    }
  }

  /**
   * Passing the Java object beside its address keeps it reachable for the whole native call, so
   * its finalizer cannot run mid-call.
   */
  public void setT(FloatingPointSize arg0) {
    CVC4JNI.FloatingPoint_t_set(swigCPtr, this, FloatingPointSize.getCPtr(arg0), arg0);
  }

  /**
   * Returns a non-owning view onto the native field; deleting it frees nothing, and it holds no
   * reference to this object, so keep this object reachable while using it.
   */
  public FloatingPointSize getT() {
    long cPtr = CVC4JNI.FloatingPoint_t_get(swigCPtr, this);
    // A native null address maps to Java null instead of a wrapper around 0.
    return (cPtr == 0) ? null : new FloatingPointSize(cPtr, false);
  }

  /**
   * The native allocation happens inside the this(...) argument, and the new address is taken with
   * ownership.
   */
  public FloatingPoint(long exp, long sig, BitVector t) {
    this(CVC4JNI.new_FloatingPoint__SWIG_0(exp, sig, BitVector.getCPtr(t), t), true);
  }

  public FloatingPoint(FloatingPoint fp) {
    this(CVC4JNI.new_FloatingPoint__SWIG_1(FloatingPoint.getCPtr(fp), fp), true);
  }

  /**
   * rm.swigValue() is evaluated in Java, so a null rounding mode throws NullPointerException
   * before the native allocation.
   */
  public FloatingPoint(FloatingPointSize fps, RoundingMode rm, BitVector t, boolean signedness) {
    this(CVC4JNI.new_FloatingPoint__SWIG_2(FloatingPointSize.getCPtr(fps), fps, rm.swigValue(), BitVector.getCPtr(t), t, signedness), true);
  }

  public FloatingPoint(FloatingPointSize fps, RoundingMode rm, Rational r) {
    this(CVC4JNI.new_FloatingPoint__SWIG_3(FloatingPointSize.getCPtr(fps), fps, rm.swigValue(), Rational.getCPtr(r), r), true);
  }

  /**
   * Factories wrap the returned address as an owner, just like the constructors.
   */
  public static FloatingPoint makeNaN(FloatingPointSize fps) {
    return new FloatingPoint(CVC4JNI.FloatingPoint_makeNaN(FloatingPointSize.getCPtr(fps), fps), true);
  }

  public static FloatingPoint makeInf(FloatingPointSize fps, boolean sign) {
    return new FloatingPoint(CVC4JNI.FloatingPoint_makeInf(FloatingPointSize.getCPtr(fps), fps, sign), true);
  }

  public static FloatingPoint makeZero(FloatingPointSize fps, boolean sign) {
    return new FloatingPoint(CVC4JNI.FloatingPoint_makeZero(FloatingPointSize.getCPtr(fps), fps, sign), true);
  }

  /**
   * The returned BitVector owns its address and must be deleted or finalized separately from this
   * object.
   */
  public BitVector pack() {
    return new BitVector(CVC4JNI.FloatingPoint_pack(swigCPtr, this), true);
  }

  public FloatingPoint absolute() {
    return new FloatingPoint(CVC4JNI.FloatingPoint_absolute(swigCPtr, this), true);
  }

  public FloatingPoint negate() {
    return new FloatingPoint(CVC4JNI.FloatingPoint_negate(swigCPtr, this), true);
  }

  /**
   * Binary operations pass this object's address first and arg1's after the rounding mode; the
   * result is a new owner.
   */
  public FloatingPoint plus(RoundingMode rm, FloatingPoint arg1) {
    return new FloatingPoint(CVC4JNI.FloatingPoint_plus(swigCPtr, this, rm.swigValue(), FloatingPoint.getCPtr(arg1), arg1), true);
  }

  public FloatingPoint sub(RoundingMode rm, FloatingPoint arg1) {
    return new FloatingPoint(CVC4JNI.FloatingPoint_sub(swigCPtr, this, rm.swigValue(), FloatingPoint.getCPtr(arg1), arg1), true);
  }

  public FloatingPoint mult(RoundingMode rm, FloatingPoint arg1) {
    return new FloatingPoint(CVC4JNI.FloatingPoint_mult(swigCPtr, this, rm.swigValue(), FloatingPoint.getCPtr(arg1), arg1), true);
  }

  public FloatingPoint div(RoundingMode rm, FloatingPoint arg1) {
    return new FloatingPoint(CVC4JNI.FloatingPoint_div(swigCPtr, this, rm.swigValue(), FloatingPoint.getCPtr(arg1), arg1), true);
  }

  /**
   * Three operands in the order this, arg1, arg2, all under the one rounding mode.
   */
  public FloatingPoint fma(RoundingMode rm, FloatingPoint arg1, FloatingPoint arg2) {
    return new FloatingPoint(CVC4JNI.FloatingPoint_fma(swigCPtr, this, rm.swigValue(), FloatingPoint.getCPtr(arg1), arg1, FloatingPoint.getCPtr(arg2), arg2), true);
  }

  public FloatingPoint sqrt(RoundingMode rm) {
    return new FloatingPoint(CVC4JNI.FloatingPoint_sqrt(swigCPtr, this, rm.swigValue()), true);
  }

  public FloatingPoint rti(RoundingMode rm) {
    return new FloatingPoint(CVC4JNI.FloatingPoint_rti(swigCPtr, this, rm.swigValue()), true);
  }

  /**
   * Unlike the other binary operations, no rounding mode is passed.
   */
  public FloatingPoint rem(FloatingPoint arg1) {
    return new FloatingPoint(CVC4JNI.FloatingPoint_rem(swigCPtr, this, FloatingPoint.getCPtr(arg1), arg1), true);
  }

  /**
   * zero_sign is forwarded unchanged to the native call; minTotal does the same.
   */
  public FloatingPoint maxTotal(FloatingPoint arg1, boolean zero_sign) {
    return new FloatingPoint(CVC4JNI.FloatingPoint_maxTotal(swigCPtr, this, FloatingPoint.getCPtr(arg1), arg1, zero_sign), true);
  }

  public FloatingPoint minTotal(FloatingPoint arg1, boolean zero_sign) {
    return new FloatingPoint(CVC4JNI.FloatingPoint_minTotal(swigCPtr, this, FloatingPoint.getCPtr(arg1), arg1, zero_sign), true);
  }

  /**
   * Predicates return the native boolean directly and create no wrapper, so nothing needs freeing.
   */
  public boolean isNormal() {
    return CVC4JNI.FloatingPoint_isNormal(swigCPtr, this);
  }

  public boolean isSubnormal() {
    return CVC4JNI.FloatingPoint_isSubnormal(swigCPtr, this);
  }

  public boolean isZero() {
    return CVC4JNI.FloatingPoint_isZero(swigCPtr, this);
  }

  public boolean isInfinite() {
    return CVC4JNI.FloatingPoint_isInfinite(swigCPtr, this);
  }

  public boolean isNaN() {
    return CVC4JNI.FloatingPoint_isNaN(swigCPtr, this);
  }

  public boolean isNegative() {
    return CVC4JNI.FloatingPoint_isNegative(swigCPtr, this);
  }

  public boolean isPositive() {
    return CVC4JNI.FloatingPoint_isPositive(swigCPtr, this);
  }

  /**
   * The target size is passed by address; the result is a new owner.
   */
  public FloatingPoint convert(FloatingPointSize target, RoundingMode rm) {
    return new FloatingPoint(CVC4JNI.FloatingPoint_convert(swigCPtr, this, FloatingPointSize.getCPtr(target), target, rm.swigValue()), true);
  }

  /**
   * indefinite goes by address along with size, rounding mode and signedness; the result is a new
   * owning BitVector.
   */
  public BitVector convertToBVTotal(BitVectorSize size, RoundingMode rm, boolean signedness, BitVector indefinite) {
    return new BitVector(CVC4JNI.FloatingPoint_convertToBVTotal(swigCPtr, this, BitVectorSize.getCPtr(size), size, rm.swigValue(), signedness, BitVector.getCPtr(indefinite), indefinite), true);
  }

  /**
   * Returns a new owning Rational; a null indefinite is passed as address 0.
   */
  public Rational convertToRationalTotal(Rational indefinite) {
    return new Rational(CVC4JNI.FloatingPoint_convertToRationalTotal(swigCPtr, this, Rational.getCPtr(indefinite), indefinite), true);
  }

}
