/*
 * Wraps a native subtype of FloatingPointConvertSort, constructed from two longs or another
 * convert sort; size access goes through the inherited getT and setT.
 */
package edu.nyu.acsys.CVC4;

public class FloatingPointToFPSignedBitVector extends FloatingPointConvertSort {
  /**
   * Separate from the base's private address, which holds the upcast form.
   */
  private transient long swigCPtr;

  protected FloatingPointToFPSignedBitVector(long cPtr, boolean cMemoryOwn) {
    super(CVC4JNI.FloatingPointToFPSignedBitVector_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FloatingPointToFPSignedBitVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * The subtype free runs first and clears the shared ownership flag, so super.delete() cannot
   * free the object a second time.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CVC4JNI.delete_FloatingPointToFPSignedBitVector(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public FloatingPointToFPSignedBitVector(long exp, long sig) {
    this(CVC4JNI.new_FloatingPointToFPSignedBitVector__SWIG_0(exp, sig), true);
  }

  public FloatingPointToFPSignedBitVector(FloatingPointConvertSort t) {
    this(CVC4JNI.new_FloatingPointToFPSignedBitVector__SWIG_1(FloatingPointConvertSort.getCPtr(t), t), true);
  }

}
