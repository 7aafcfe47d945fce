/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

import java.util.ArrayList;
import java.util.List;

/**
 * The description of a datatype: its name and constructors. ExprManager.mkMutualDatatypeTypes
 * makes Z3 datatypes of it.
 */
public class Datatype {
  private final String name;
  final List<DatatypeConstructor> constructors = new ArrayList<>();

  public Datatype(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void addConstructor(DatatypeConstructor c) {
    constructors.add(c);
  }

  /** The constructor of the given name, with its selectors. */
  public DatatypeConstructor get(String constructorName) {
    for (DatatypeConstructor c : constructors)
      if (c.getName().equals(constructorName))
        return c;
    throw new Exception("datatype " + name + " has no constructor " + constructorName);
  }

  /** The constructor symbol of the given name, for APPLY_CONSTRUCTOR. */
  public Expr getConstructor(String constructorName) {
    return get(constructorName).getConstructor();
  }
}
