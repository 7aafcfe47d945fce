/*
 * Wraps a native subtype of FloatingPointConvertSort, built from two longs or an existing convert
 * sort; it inherits getT and setT and adds nothing else.
 */
package edu.nyu.acsys.CVC4;

public class FloatingPointToFPUnsignedBitVector extends FloatingPointConvertSort {
  private transient long swigCPtr;

  protected FloatingPointToFPUnsignedBitVector(long cPtr, boolean cMemoryOwn) {
    // The upcast address goes to the base, so inherited methods act on the base view of the same
    // native object.
    super(CVC4JNI.FloatingPointToFPUnsignedBitVector_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FloatingPointToFPUnsignedBitVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees once through the subtype call; super.delete() then sees ownership false and only zeroes
   * the base address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CVC4JNI.delete_FloatingPointToFPUnsignedBitVector(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public FloatingPointToFPUnsignedBitVector(long exp, long sig) {
    this(CVC4JNI.new_FloatingPointToFPUnsignedBitVector__SWIG_0(exp, sig), true);
  }

  public FloatingPointToFPUnsignedBitVector(FloatingPointConvertSort t) {
    this(CVC4JNI.new_FloatingPointToFPUnsignedBitVector__SWIG_1(FloatingPointConvertSort.getCPtr(t), t), true);
  }

}
