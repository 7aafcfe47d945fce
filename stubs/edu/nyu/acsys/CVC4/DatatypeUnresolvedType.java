/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

/**
 * A placeholder for a datatype sort by its name, resolved by ExprManager.mkMutualDatatypeTypes
 * among the datatypes made together.
 */
public class DatatypeUnresolvedType {
  private final String name;

  public DatatypeUnresolvedType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
