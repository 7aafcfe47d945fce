/*
 * Wraps a native object holding a FloatingPointSize, built from two longs or an existing size,
 * with getT and setT to read or replace that size. Subclasses keep their own address and chain
 * their delete() here, sharing this class's ownership flag.
 */
package edu.nyu.acsys.CVC4;

public class FloatingPointConvertSort {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected FloatingPointConvertSort(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FloatingPointConvertSort obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * When a subclass calls this, the shared flag is already false, so this only zeroes the base
   * address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CVC4JNI.delete_FloatingPointConvertSort(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setT(FloatingPointSize t) {
    CVC4JNI.FloatingPointConvertSort_t_set(swigCPtr, this, FloatingPointSize.getCPtr(t), t);
  }

  /**
   * Non-owning view; null when the native field address is 0.
   */
  public FloatingPointSize getT() {
    long cPtr = CVC4JNI.FloatingPointConvertSort_t_get(swigCPtr, this);
    return (cPtr == 0) ? null : new FloatingPointSize(cPtr, false);
  }

  public FloatingPointConvertSort(long exp, long sig) {
    this(CVC4JNI.new_FloatingPointConvertSort__SWIG_0(exp, sig), true);
  }

  public FloatingPointConvertSort(FloatingPointSize t) {
    this(CVC4JNI.new_FloatingPointConvertSort__SWIG_1(FloatingPointSize.getCPtr(t), t), true);
  }

}
