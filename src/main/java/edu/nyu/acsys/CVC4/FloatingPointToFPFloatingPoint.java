/*
 * Wraps a native subtype of FloatingPointConvertSort, built from two longs or from an existing
 * convert sort, and adds no methods of its own.
 */
package edu.nyu.acsys.CVC4;

public class FloatingPointToFPFloatingPoint extends FloatingPointConvertSort {
  /**
   * Shadows the base's private address: this holds the subtype address, while the base holds the
   * upcast address used by getT and setT.
   */
  private transient long swigCPtr;

  protected FloatingPointToFPFloatingPoint(long cPtr, boolean cMemoryOwn) {
    super(CVC4JNI.FloatingPointToFPFloatingPoint_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FloatingPointToFPFloatingPoint obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees through the subtype call first; super.delete() then finds ownership cleared and only
   * zeroes the base address, so the native object is freed once.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CVC4JNI.delete_FloatingPointToFPFloatingPoint(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public FloatingPointToFPFloatingPoint(long exp, long sig) {
    this(CVC4JNI.new_FloatingPointToFPFloatingPoint__SWIG_0(exp, sig), true);
  }

  public FloatingPointToFPFloatingPoint(FloatingPointConvertSort t) {
    this(CVC4JNI.new_FloatingPointToFPFloatingPoint__SWIG_1(FloatingPointConvertSort.getCPtr(t), t), true);
  }

}
