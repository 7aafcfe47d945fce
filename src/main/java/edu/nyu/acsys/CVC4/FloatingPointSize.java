/*
 * Wraps a native floating-point size, built from two longs or copied from another size. Each
 * accessor forwards this object's address to a CVC4JNI call and returns the native long unchanged.
 * FloatingPoint and the convert-sort classes take it by address, and the views their getT()
 * returns do not own memory.
 */
package edu.nyu.acsys.CVC4;

public class FloatingPointSize {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected FloatingPointSize(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FloatingPointSize obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Same pattern as FloatingPoint: ownership is dropped before the native free, so repeated calls
   * do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CVC4JNI.delete_FloatingPointSize(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public FloatingPointSize(long exp, long sig) {
    this(CVC4JNI.new_FloatingPointSize__SWIG_0(exp, sig), true);
  }

  public FloatingPointSize(FloatingPointSize fps) {
    this(CVC4JNI.new_FloatingPointSize__SWIG_1(FloatingPointSize.getCPtr(fps), fps), true);
  }

  public long exponent() {
    return CVC4JNI.FloatingPointSize_exponent(swigCPtr, this);
  }

  public long significand() {
    return CVC4JNI.FloatingPointSize_significand(swigCPtr, this);
  }

  public long exponentWidth() {
    return CVC4JNI.FloatingPointSize_exponentWidth(swigCPtr, this);
  }

  public long significandWidth() {
    return CVC4JNI.FloatingPointSize_significandWidth(swigCPtr, this);
  }

  /**
   * Packed widths come straight from the native side; Java does no arithmetic on them.
   */
  public long packedWidth() {
    return CVC4JNI.FloatingPointSize_packedWidth(swigCPtr, this);
  }

  public long packedExponentWidth() {
    return CVC4JNI.FloatingPointSize_packedExponentWidth(swigCPtr, this);
  }

  public long packedSignificandWidth() {
    return CVC4JNI.FloatingPointSize_packedSignificandWidth(swigCPtr, this);
  }

}
