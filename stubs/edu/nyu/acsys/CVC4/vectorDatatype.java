/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

import java.util.ArrayList;
import java.util.List;

/**
 * A growable list of Datatype, as the binding's std::vector wrapper.
 */
public class vectorDatatype {
  private final List<Datatype> elems = new ArrayList<>();

  public vectorDatatype() {
  }

  public void add(Datatype x) {
    elems.add(x);
  }

  public Datatype get(int i) {
    return elems.get(i);
  }

  public long size() {
    return elems.size();
  }

  List<Datatype> toList() {
    return elems;
  }
}
