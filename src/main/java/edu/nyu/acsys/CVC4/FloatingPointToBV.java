/*
 * Wraps a native object holding a BitVectorSize, built from a long, a BitVectorSize or another
 * instance, with getBvs and setBvs to read or replace it. FloatingPointToSBV and
 * FloatingPointToUBV extend it and share its ownership flag.
 */
package edu.nyu.acsys.CVC4;

public class FloatingPointToBV {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected FloatingPointToBV(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FloatingPointToBV obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CVC4JNI.delete_FloatingPointToBV(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setBvs(BitVectorSize bvs) {
    CVC4JNI.FloatingPointToBV_bvs_set(swigCPtr, this, BitVectorSize.getCPtr(bvs), bvs);
  }

  /**
   * Non-owning view; deleting it does not free the field, and a native null yields Java null.
   */
  public BitVectorSize getBvs() {
    long cPtr = CVC4JNI.FloatingPointToBV_bvs_get(swigCPtr, this);
    return (cPtr == 0) ? null : new BitVectorSize(cPtr, false);
  }

  /**
   * The long is passed as-is to the native constructor.
   */
  public FloatingPointToBV(long bvs) {
    this(CVC4JNI.new_FloatingPointToBV__SWIG_0(bvs), true);
  }

  public FloatingPointToBV(FloatingPointToBV fp) {
    this(CVC4JNI.new_FloatingPointToBV__SWIG_1(FloatingPointToBV.getCPtr(fp), fp), true);
  }

  public FloatingPointToBV(BitVectorSize bvs) {
    this(CVC4JNI.new_FloatingPointToBV__SWIG_2(BitVectorSize.getCPtr(bvs), bvs), true);
  }

}
