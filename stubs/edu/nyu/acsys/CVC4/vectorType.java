/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

import java.util.ArrayList;
import java.util.List;

/**
 * A growable list of Type, as the binding's std::vector wrapper.
 */
public class vectorType {
  private final List<Type> elems = new ArrayList<>();

  public vectorType() {
  }

  public void add(Type x) {
    elems.add(x);
  }

  public Type get(int i) {
    return elems.get(i);
  }

  public long size() {
    return elems.size();
  }

  List<Type> toList() {
    return elems;
  }
}
