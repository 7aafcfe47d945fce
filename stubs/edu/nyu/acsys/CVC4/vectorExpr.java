/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

import java.util.ArrayList;
import java.util.List;

/**
 * A growable list of Expr, as the binding's std::vector wrapper.
 */
public class vectorExpr {
  private final List<Expr> elems = new ArrayList<>();

  public vectorExpr() {
  }

  public void add(Expr x) {
    elems.add(x);
  }

  public Expr get(int i) {
    return elems.get(i);
  }

  public long size() {
    return elems.size();
  }

  List<Expr> toList() {
    return elems;
  }
}
