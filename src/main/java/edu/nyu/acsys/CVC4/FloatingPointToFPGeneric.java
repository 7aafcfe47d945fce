/*
 * Wraps a native subtype of FloatingPointConvertSort, created from two longs or an existing
 * convert sort; getT and setT are inherited.
 */
package edu.nyu.acsys.CVC4;

public class FloatingPointToFPGeneric extends FloatingPointConvertSort {
  private transient long swigCPtr;

  protected FloatingPointToFPGeneric(long cPtr, boolean cMemoryOwn) {
    // The base gets the upcast address, and both levels share one ownership flag.
    super(CVC4JNI.FloatingPointToFPGeneric_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FloatingPointToFPGeneric obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the subtype address once, then super.delete() just clears the base address because
   * ownership is already false.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CVC4JNI.delete_FloatingPointToFPGeneric(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public FloatingPointToFPGeneric(long exp, long sig) {
    this(CVC4JNI.new_FloatingPointToFPGeneric__SWIG_0(exp, sig), true);
  }

  public FloatingPointToFPGeneric(FloatingPointConvertSort t) {
    this(CVC4JNI.new_FloatingPointToFPGeneric__SWIG_1(FloatingPointConvertSort.getCPtr(t), t), true);
  }

}
