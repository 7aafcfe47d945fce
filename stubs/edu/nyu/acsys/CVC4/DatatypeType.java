/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

import com.microsoft.z3.DatatypeSort;

/**
 * The type of a datatype made by ExprManager.mkMutualDatatypeTypes.
 */
public class DatatypeType extends Type {
  private final Datatype datatype;

  DatatypeType(DatatypeSort<?> sort, Datatype datatype) {
    super(sort);
    this.datatype = datatype;
  }

  /** The datatype, its constructors and selectors now bound to Z3's. */
  public Datatype getDatatype() {
    return datatype;
  }
}
