/*
 * Wraps a native subtype of FloatingPointConvertSort, built from two longs or another convert
 * sort, and otherwise relies on inherited getT and setT.
 */
package edu.nyu.acsys.CVC4;

public class FloatingPointToFPIEEEBitVector extends FloatingPointConvertSort {
  /**
   * Subtype address; the base keeps its own upcast address separately.
   */
  private transient long swigCPtr;

  protected FloatingPointToFPIEEEBitVector(long cPtr, boolean cMemoryOwn) {
    super(CVC4JNI.FloatingPointToFPIEEEBitVector_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FloatingPointToFPIEEEBitVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared here before super.delete(), which therefore zeroes its address without a
   * second native free.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CVC4JNI.delete_FloatingPointToFPIEEEBitVector(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public FloatingPointToFPIEEEBitVector(long exp, long sig) {
    this(CVC4JNI.new_FloatingPointToFPIEEEBitVector__SWIG_0(exp, sig), true);
  }

  public FloatingPointToFPIEEEBitVector(FloatingPointConvertSort t) {
    this(CVC4JNI.new_FloatingPointToFPIEEEBitVector__SWIG_1(FloatingPointConvertSort.getCPtr(t), t), true);
  }

}
