/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

/**
 * Handle to a bit-vector width kept in CVC4JNI's table. swigCMemOwn
 * says whether this wrapper frees it.
 */
public class BitVectorSize {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected BitVectorSize(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(BitVectorSize obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CVC4JNI.delete_BitVectorSize(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String toString() {
    return CVC4JNI.describe(swigCPtr);
  }
}
