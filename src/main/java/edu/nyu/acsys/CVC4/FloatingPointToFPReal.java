/*
 * Wraps a native subtype of FloatingPointConvertSort, created from two longs or an existing
 * convert sort, with no extra methods.
 */
package edu.nyu.acsys.CVC4;

public class FloatingPointToFPReal extends FloatingPointConvertSort {
  private transient long swigCPtr;

  protected FloatingPointToFPReal(long cPtr, boolean cMemoryOwn) {
    super(CVC4JNI.FloatingPointToFPReal_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FloatingPointToFPReal obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the subtype address, then super.delete() only clears the base address since the shared
   * flag is already false.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CVC4JNI.delete_FloatingPointToFPReal(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public FloatingPointToFPReal(long exp, long sig) {
    this(CVC4JNI.new_FloatingPointToFPReal__SWIG_0(exp, sig), true);
  }

  /**
   * Any convert sort, including a subclass instance, works here because the base getCPtr passes
   * its upcast address.
   */
  public FloatingPointToFPReal(FloatingPointConvertSort t) {
    this(CVC4JNI.new_FloatingPointToFPReal__SWIG_1(FloatingPointConvertSort.getCPtr(t), t), true);
  }

}
