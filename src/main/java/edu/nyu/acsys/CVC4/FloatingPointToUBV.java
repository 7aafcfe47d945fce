/*
 * Wraps a native subtype of FloatingPointToBV, created from a long or another FloatingPointToBV;
 * size access goes through the inherited getBvs and setBvs.
 */
package edu.nyu.acsys.CVC4;

public class FloatingPointToUBV extends FloatingPointToBV {
  private transient long swigCPtr;

  protected FloatingPointToUBV(long cPtr, boolean cMemoryOwn) {
    super(CVC4JNI.FloatingPointToUBV_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FloatingPointToUBV obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the subtype address once; super.delete() then only zeroes the base address, because
   * ownership is already false.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CVC4JNI.delete_FloatingPointToUBV(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public FloatingPointToUBV(long bvs) {
    this(CVC4JNI.new_FloatingPointToUBV__SWIG_0(bvs), true);
  }

  /**
   * A null fp is passed as address 0; subclass instances contribute their base address.
   */
  public FloatingPointToUBV(FloatingPointToBV fp) {
    this(CVC4JNI.new_FloatingPointToUBV__SWIG_1(FloatingPointToBV.getCPtr(fp), fp), true);
  }

}
