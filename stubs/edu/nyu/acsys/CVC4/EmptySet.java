/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

/**
 * The empty set of a set type, made a constant by ExprManager.mkConst.
 */
public class EmptySet {
  private final Type setType;

  public EmptySet(Type setType) {
    if (setType.getSetElementType() == null)
      throw new Exception("EmptySet: not a set type: " + setType);
    this.setType = setType;
  }

  public Type getType() {
    return setType;
  }
}
