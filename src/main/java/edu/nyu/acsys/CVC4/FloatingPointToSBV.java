/*
 * Wraps a native subtype of FloatingPointToBV, built from a long or an existing FloatingPointToBV;
 * getBvs and setBvs are inherited and act on the base's upcast address.
 */
package edu.nyu.acsys.CVC4;

public class FloatingPointToSBV extends FloatingPointToBV {
  private transient long swigCPtr;

  protected FloatingPointToSBV(long cPtr, boolean cMemoryOwn) {
    super(CVC4JNI.FloatingPointToSBV_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FloatingPointToSBV obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Runs before super.delete(); clearing the shared flag here stops the base from freeing the
   * object again.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CVC4JNI.delete_FloatingPointToSBV(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public FloatingPointToSBV(long bvs) {
    this(CVC4JNI.new_FloatingPointToSBV__SWIG_0(bvs), true);
  }

  /**
   * Any FloatingPointToBV, subclasses included, is accepted because only its base address is
   * passed.
   */
  public FloatingPointToSBV(FloatingPointToBV fp) {
    this(CVC4JNI.new_FloatingPointToSBV__SWIG_1(FloatingPointToBV.getCPtr(fp), fp), true);
  }

}
